/*
 * Looks up elements by id, accessibility id, XPath and text in saved page sources for Android and
 * iOS, and checks that MobileOS.None is refused. The same lookup methods must work for both
 * platforms, and wasFound or wasNotFound reports the outcome.
 */
package com.peldaria.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldaria.ds.util.FileUtils;
import com.peldaria.mobile.client.MobileOS;
import org.junit.Test;

public class XMLExtractorTest {

    @Test
    public void looksUpElementsInAnAndroidPageSource() throws Exception {
        // The Android page source is read from test resources, relative to the working directory.
        XMLExtractor extractor = new XMLExtractor(MobileOS.Android, FileUtils.readFile("src/test/resources/android-page.xml"));
        assertTrue(extractor.byId("com.demo:id/go").wasFound());
        assertTrue(extractor.byAccessibilityId("go button").wasFound());
        assertTrue(extractor.byXPath("//android.widget.Button").wasFound());
        assertTrue(extractor.byText("Go").wasFound());
        // The full resource id "com.demo:id/go" matches, but the short form "go" does not.
        assertFalse(extractor.byId("go").wasFound());
        assertTrue(extractor.byText("Stop").wasNotFound());
    }

    @Test
    public void looksUpElementsInAnIOSPageSource() throws Exception {
        XMLExtractor extractor = new XMLExtractor(MobileOS.iOS, FileUtils.readFile("src/test/resources/ios-page.xml"));
        assertTrue(extractor.byId("Cancel").wasFound());
        assertTrue(extractor.byAccessibilityId("loginButton").wasFound());
        // On iOS, "loginButton" works as an accessibility id, but "Login" does not.
        assertFalse(extractor.byAccessibilityId("Login").wasFound());
        assertTrue(extractor.byXPath("//XCUIElementTypeButton[@name=\"Help\"]").wasFound());
        assertFalse(extractor.byText("Welcome").wasFound());
    }

    @Test
    public void refusesNone() throws Exception {
        // No lookup is possible for None; byId must throw and name the type.
        XMLExtractor extractor = new XMLExtractor(MobileOS.None, "<hierarchy/>");
        try {
            extractor.byId("x");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().equals("Unknown mobile type None"));
        }
    }
}
