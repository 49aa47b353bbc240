/*
 * Sends one fixed sequence of events to the two MobileEventListener implementations and compares
 * the text each produces. AppenderMobileEventListener collects its messages without separators and
 * returns them from toString. ConsoleMobileEventListener prints one line per event to System.out
 * and sends the warning alone to System.err. Step durations vary, so "Done in N ms" is normalised
 * to 0 ms before comparing.
 */
package com.peldaria.mobile;

import static org.junit.Assert.assertEquals;

import com.peldaria.ds.config.HttpRequestResponse;
import com.peldaria.mobile.MobileEventListener.StepData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import okhttp3.Request;
import org.junit.Test;

public class EventListenersTest {

    /**
     * The order here fixes the expected text. The second stepStarted reuses the same StepData with
     * a description added, and the listeners then print "Tap OK" instead of the step and target.
     */
    static void sendEvents(MobileEventListener listener) {
        listener.log("hello");
        listener.warning("careful");
        StepData data = new StepData();
        data.step = "click";
        data.target = "button(\"OK\")";
        listener.stepStarted(data);
        listener.stepCompleted();
        data.description = "Tap OK";
        listener.stepStarted(data);
        listener.snapshotTaken(new byte[3]);
        listener.requestProcessed(new HttpRequestResponse(new Request.Builder().url("http://localhost/api").build()));
        listener.videoTaken(new byte[5], "mp4");
    }

    @Test
    public void theAppenderReportsEachEvent() {
        AppenderMobileEventListener listener = new AppenderMobileEventListener();
        sendEvents(listener);
        // The appender writes the warning with a "Warning: " prefix and a trailing newline, and
        // the video message includes the format and the byte count (5).
        assertEquals("helloWarning: careful\nStep starting: click button(\"OK\")Done in 0 msStep starting: Tap OK"
                + "Snapshot takenRequest processed http://localhost/apiVide taken mp4: 5", listener.toString().replaceAll("Done in \\d+ ms", "Done in 0 ms"));
    }

    @Test
    public void theConsoleReportsEachEvent() {
        // Both standard streams are swapped, and they are restored in finally so that later tests
        // print to the real console even if a listener throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            // Autoflush is on, so each println lands in the buffer before it is read.
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            sendEvents(new ConsoleMobileEventListener());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("hello\nStep starting: click button(\"OK\")\nDone in 0 ms\nStep starting: Tap OK\nSnapshot taken\n"
                + "Request processed http://localhost/api\nVide taken mp4: 5\n", outBytes.toString().replaceAll("Done in \\d+ ms", "Done in 0 ms"));
        // Only the warning reaches System.err, without the "Warning: " prefix the appender adds.
        assertEquals("careful\n", errBytes.toString());
    }
}
