package com.peldaria.mobile.client;

import com.peldaria.ds.client.smarttags.SmartTagElement;

import org.openqa.selenium.WebElement;

/**
 * Found state depends only on element; smartTag is set separately and does not affect wasFound.
 */
public class MobileDesignerElement implements MobileElementInterface {
    /**
     * name used to identify the element
     */
    public String name;
    /**
     * not null if was found
     */
    public WebElement element;
    /**
     * not null if the element is a smart tag
     */
    public SmartTagElement smartTag;
    
    /**
     * A null element means the lookup failed; name is kept for error messages.
     */
    public MobileDesignerElement(String name, WebElement element) {
        super();
        this.name = name;
        this.element = element;
    }
        

    @Override
    public boolean wasNotFound() {
       return element == null;
    }

    @Override
    public boolean wasFound() {
        return element != null;
    }

    public boolean isSmartTag() {
        return (smartTag != null);
    }
    
    /**
     * Keeps the name so callers such as setValue can report which element was missing.
     */
    public static MobileDesignerElement notFound(String name) {
        return new MobileDesignerElement(name, null);
    }
}
