/*
 * An element result that holds only a fixed found flag, with no underlying element; wasNotFound
 * returns its negation.
 */
package com.peldaria.mobile.client;

public class DummyMobileElement implements MobileElementInterface {
    private final boolean wasFound;

    public DummyMobileElement(boolean wasFound) {
        this.wasFound = wasFound;
    }

    @Override
    public boolean wasFound() {
        return wasFound;
    }

    @Override
    public boolean wasNotFound() {
        return !wasFound;
    }
    
}
