/*
 * Runs script files through MobileFileClient, which wraps a MobileXMLClient around an
 * IOSPlaybackClient connected to an AppiumStandIn on the sample page. setUp builds a fresh device
 * and client chain before each test, and tearDown stops the device after it. Results are checked
 * in the device's command log, in the page source, or in the text gathered by an
 * AppenderMobileEventListener. A failing step must stop its script, and an unknown script type is
 * refused.
 */
package com.peldaria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appium.AppiumStandIn;
import com.peldaria.mobile.client.IOSPlaybackClient;
import com.peldaria.mobile.client.IOSPlaybackClientTest;
import com.peldaria.mobile.xml.MobileXMLClient;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MobileFileClientTest {
    AppiumStandIn device;
    IOSPlaybackClient client;
    MobileFileClient files;

    @Before
    public void setUp() throws Exception {
        device = IOSPlaybackClientTest.startDevice();
        client = IOSPlaybackClientTest.connect(device);
        files = new MobileFileClient(new MobileXMLClient(client));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Writes the script text to a temporary file whose suffix is the given extension, and returns
     * its path.
     */
    static String script(String suffix, String text) throws Exception {
        File file = File.createTempFile("script", suffix);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void runsAJSFile() throws Exception {
        // The path is relative to the working directory. The JS sample must click OK, fill Name
        // with "Bob" and leave a "Found 10 elements" value in the page source.
        files.processJSFile("example/sample.js");
        assertTrue(device.log.contains("click XCUIElementTypeButton[name=OK]"));
        assertTrue(client.getSource().contains("value=\"Bob\""));
        assertTrue(client.getSource().contains("value=\"Found 10 elements\""));
    }

    @Test
    public void runsAnXMLFileStepByStep() throws Exception {
        AppenderMobileEventListener listener = new AppenderMobileEventListener();
        // The listener must be added before processing so that every step is recorded. Each step
        // appears as its description or its step and target, then any result (such as "Bob" or the
        // picker list), then the time taken.
        files.addMobileEventListener(listener);
        files.processXMLFile("example/sample.xml");
        assertEquals("Step starting: Tap OKDone in 0 msStep starting: setValue textField(\"Name\")BobDone in 0 ms"
                + "Step starting: getSelectValues byXPath(\"//XCUIElementTypePickerWheel\")[\"Red\",\"Green\",\"Blue\"]Done in 0 ms"
                + "Step starting: scrollDown Done in 0 ms", listener.toString().replaceAll("Done in \\d+ ms", "Done in 0 ms"));
        assertTrue(client.getSource().contains("value=\"Bob\""));
        assertTrue(device.log.contains("swipe up"));
    }

    @Test
    public void aFailingStepStopsTheScript() throws Exception {
        // The first step clicks a button absent from the page; the second would scroll.
        String file = script(".xml", "<script><step step=\"click\" target='button(\"Missing\")'/><step step=\"scrollUp\"/></script>");
        try {
            files.processScript(file, "xml");
            fail();
        } catch (Exception e) {
            // The error names the locator without its quotes.
            assertEquals("Element not found button(Missing)", e.getMessage());
        }
        assertFalse(device.log.contains("keyboard shown: false"));
        // scrollUp is logged as "swipe down" (see drivesTheDevice), so the missing entry shows the
        // second step never ran.
        assertTrue(!device.log.contains("swipe down"));
        try {
            // Same file, but the type "py" is refused before anything runs.
            files.processScript(file, "py");
            fail();
        } catch (Exception e) {
            assertEquals("Unsupported script type py", e.getMessage());
        }
    }
}
