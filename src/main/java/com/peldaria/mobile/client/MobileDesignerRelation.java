/*
 * Pairs a relation string with a MobileDesignerElement in package-private fields.
 */
package com.peldaria.mobile.client;

public class MobileDesignerRelation {
    String relation;
    MobileDesignerElement element;
}
