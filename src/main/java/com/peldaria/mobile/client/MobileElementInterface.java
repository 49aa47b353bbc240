/*
 * Lets callers test whether a lookup found its element.
 */
package com.peldaria.mobile.client;

public interface MobileElementInterface {
    boolean wasFound();
    boolean wasNotFound();
}
