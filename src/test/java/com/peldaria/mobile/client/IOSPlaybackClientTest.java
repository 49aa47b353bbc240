/*
 * Tests IOSPlaybackClient against an AppiumStandIn serving stubs/appium/sample-page.xml.
 * startDevice and connect are public and static because other test classes reuse them. A new
 * device and client are made before each test and the device is stopped after it. Results are read
 * from device.log, the list of commands the client sent, and from the page source. The tests cover
 * recording the screen as locators, finding and acting on elements, picker wheels, and
 * device-level gestures and app control.
 */
package com.peldaria.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appium.AppiumStandIn;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IOSPlaybackClientTest {
    AppiumStandIn device;
    IOSPlaybackClient client;

    /** Starts the stand-in on the sample page at a free port and connects a client to it. */
    public static AppiumStandIn startDevice() throws Exception {
        // The page file is resolved against the working directory.
        return new AppiumStandIn(new File("stubs/appium/sample-page.xml"), 0);
    }

    /**
     * pixelRatio "2" is read into client.pixelRatio as 2.0. bundleId is the app that openApp
     * activates. The client reaches the device on localhost at the port it was actually given.
     */
    public static IOSPlaybackClient connect(AppiumStandIn device) throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("platformName", "iOS");
        properties.put("pixelRatio", "2");
        properties.put("bundleId", "com.example.demo");
        return new IOSPlaybackClient(new URL("http://127.0.0.1:" + device.getPort() + "/wd/hub"), properties);
    }

    @Before
    public void setUp() throws Exception {
        device = startDevice();
        client = connect(device);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Exact match against a whole log entry, not a substring.
     */
    boolean saw(String line) {
        return device.log.contains(line);
    }

    @Test
    public void connectsAndRecordsTheScreenAsLocators() throws Exception {
        assertEquals(2.0, client.pixelRatio, 0);
        assertEquals(44, client.statusBarHeight);
        // Each entry is named by the locator call that finds it, such as byId("Search"), and
        // carries a type, a nodeName and a position and size. The map keys the entries by that
        // locator.
        JSONArray elements = client.getElements();
        HashMap<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < elements.length(); i++) {
            byName.put(elements.getJSONObject(i).getString("name"), elements.getJSONObject(i));
        }
        assertEquals("Action", byName.get("byAccessibilityId(\"okButton\")").getString("type"));
        assertEquals("XCUIElementTypeButton", byName.get("byId(\"Search\")").getString("nodeName"));
        assertEquals("Action", byName.get("byXPath(\"//XCUIElementTypeApplication/XCUIElementTypeWindow/XCUIElementTypeCell\")").getString("type"));
        JSONObject toggle = byName.get("byId(\"Subscribe\")");
        assertEquals("Check", toggle.getString("type"));
        // A switch is typed Check and lists its two values, "0" and "1".
        assertEquals("[\"0\",\"1\"]", toggle.getJSONArray("values").toString());
        assertEquals("Text", byName.get("byId(\"Name\")").getString("type"));
        JSONObject notes = byName.get("byId(\"Notes\")");
        assertEquals("Text", notes.getString("type"));
        assertEquals(359, notes.getInt("w"));
        // Static text is kept inside a cell, but not with an empty value or inside a button.
        assertEquals(510, byName.get("byId(\"Settings\")").getInt("y"));
        assertNull(byName.get("byId(\"Your profile\")"));
        // The order of the array is fixed: entry 1 must be the navigation bar button.
        assertEquals("byXPath(\"//XCUIElementTypeApplication/XCUIElementTypeWindow/XCUIElementTypeNavigationBar/XCUIElementTypeButton\")",
                elements.getJSONObject(1).getString("name"));
        // A text field can be recorded by its value, with the inner quotes escaped as \" inside
        // the locator text.
        assertEquals("Text", byName.get("byXPath(\"//XCUIElementTypeTextField[@value=\\\"Don't rock the boat\\\"]\")").getString("type"));
        assertEquals(10, elements.length());
        // Each recorded locator finds its element on the device.
        for (String name : byName.keySet()) {
            // Takes the text between the opening (" and the closing "), then unescapes \" to ".
            // For example, byId("Search") gives Search, and the XPath above gets its plain quotes
            // back.
            String value = name.substring(name.indexOf("(\"") + 2, name.length() - 2).replace("\\\"", "\"");
            // The prefix chooses the lookup; any name that is neither byId nor byXPath is looked
            // up as an accessibility id.
            MobileDesignerElement element = name.startsWith("byId") ? client.byId(value)
                    : name.startsWith("byXPath") ? client.byXPath(value) : client.byAccessibilityId(value);
            assertTrue(name, element.wasFound());
        }
    }

    @Test
    public void findsAndActsOnElements() throws Exception {
        client.click(client.button("OK"));
        assertTrue(saw("click XCUIElementTypeButton[name=OK]"));
        client.setValue(client.textField("Name"), "Bob");
        assertTrue(client.getSource().contains("value=\"Bob\""));
        // Acting on a missing element throws, and the message shows the locator in short form,
        // without quotes.
        try {
            client.click(client.button("Missing"));
            fail();
        } catch (Exception e) {
            assertEquals("Element not found button(Missing)", e.getMessage());
        }
        try {
            client.setValue(client.byId("Missing"), "x");
            fail();
        } catch (Exception e) {
            assertEquals("Element not found byId(Missing)", e.getMessage());
        }
        assertTrue(client.staticText("Settings").wasFound());
        assertTrue(client.cell("x").wasNotFound());
        assertTrue(client.navigationBar("Profile").wasFound());
        assertTrue(client.toggleSwitch("Subscribe").wasFound());
        assertTrue(client.linkButton("Home").wasNotFound());

        // press is logged as a touch press, separately from click.
        client.press(client.byAccessibilityId("okButton"));
        assertTrue(saw("touch press on XCUIElementTypeButton[name=OK]"));
        // No text element has been clicked yet, and keySearch logs no click on Search here. After
        // Notes is clicked below, the text is typed into it, "Done" becomes its value, and
        // keySearch does click Search.
        client.setText("ignored");
        client.keySearch();
        assertFalse(saw("click XCUIElementTypeButton[name=Search]"));

        client.click(client.textView("Notes"));
        client.setText("Hi");
        client.pressKeyCodes("Done");
        assertTrue(saw("type \"Hi\" into XCUIElementTypeTextView[name=Notes]"));
        assertTrue(client.getSource().contains("value=\"Done\""));
        client.keySearch();
        assertTrue(saw("click XCUIElementTypeButton[name=Search]"));
    }

    @Test
    public void selectsPickerOptions() throws Exception {
        MobileDesignerElement wheel = client.byXPath("//XCUIElementTypePickerWheel");
        // The second wheel is stepped by itself, an option already shown is selected at once,
        // and the options above the current one are listed too.
        MobileDesignerElement size = client.byXPath("(//XCUIElementTypePickerWheel)[2]");
        client.setSelected(size, "M");
        client.setSelected(size, "M");
        assertEquals("[\"S\",\"M\",\"L\"]", client.getSelectValues(size).toString());
        // Stepping the second wheel leaves the first wheel at "Red".
        assertEquals("Red", wheel.element.getAttribute("value"));
        assertEquals("[\"Red\",\"Green\",\"Blue\"]", client.getSelectValues(wheel).toString());
        // pickerScrollUp is given no element. Selecting "Blue" and then going back to "Red" must
        // still land on each value.
        client.pickerScrollUp(null);
        client.setSelected(wheel, "Blue");
        assertEquals("Blue", wheel.element.getAttribute("value"));
        client.setSelected(wheel, "Red");
        assertEquals("Red", wheel.element.getAttribute("value"));
        try {
            client.setSelected(wheel, "Pink");
            fail();
        } catch (Exception e) {
            assertEquals("Option \"Pink\" was not found", e.getMessage());
        }
        try {
            // The element lookup fails first, so the error is "Element not found", not a missing
            // option.
            client.setSelected(client.byId("Colour"), "Red");
            fail();
        } catch (Exception e) {
            assertEquals("Element not found byId(Colour)", e.getMessage());
        }
    }

    @Test
    public void drivesTheDevice() throws Exception {
        // scrollUp is logged as "swipe down" and scrollDown as "swipe up". The indexes size-4 and
        // size-3 hold only if scrollLeft and scrollRight each log exactly one entry.
        client.scrollUp();
        client.scrollDown();
        client.scrollLeft();
        client.scrollRight();
        assertEquals("swipe down", device.log.get(device.log.size() - 4));
        assertEquals("swipe up", device.log.get(device.log.size() - 3));
        assertTrue(saw("swipe left") && saw("swipe right"));
        // The press coordinates are twice the tap ones, rounded down for the tap: 375 / 2 = 187
        // and 406 / 2 = 203. 375 is 50% of 750, and 406 is 25% of 1624.
        client.tapByPercentages(50, 25);
        assertTrue(saw("touch tap at 187,203"));
        client.pressByPercentages(50, 25);
        assertTrue(saw("touch press at 375,406"));
        // openApp activates the bundleId from connect; openSettings activates
        // com.apple.Preferences.
        client.openApp();
        assertTrue(saw("activate app com.example.demo"));
        client.openSettings();
        assertTrue(saw("activate app com.apple.Preferences"));
        File file = File.createTempFile("push", ".txt");
        Files.writeString(file.toPath(), "hello");
        // The device path comes first and the local file second; the device must receive the
        // file's bytes.
        client.pushFile("/Documents/hello.txt", file.getPath());
        assertEquals("hello", new String(device.pushedFiles.get("/Documents/hello.txt")));
        // The keyboard counts as shown only after a text field is clicked.
        assertFalse(client.isKeyboardShown());
        client.click(client.textField("Name"));
        assertTrue(client.isKeyboardShown());
        assertTrue(client.checkForPermissionAndAllow("<Alert name=\"permission\"/>"));
        assertTrue(client.getAllMetrics().isEmpty());
        try {
            // This scroll variant always throws UnsupportedOperationException with this message.
            client.scrollUpXY(0, 0, 1, 1);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("Not supported yet.", e.getMessage());
        }
    }
}
