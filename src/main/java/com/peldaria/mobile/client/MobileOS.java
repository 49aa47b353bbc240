/*
 * Names the mobile platforms, plus None for no platform.
 */
package com.peldaria.mobile.client;

public enum MobileOS {
 Android,iOS,None
}
