/*
 * Tests the screen and image-search features of IOSPlaybackClient, with an AppiumStandIn device
 * set up and stopped around each test. drivesTheScreen needs a real display: it compares
 * screenshots with the Toolkit screen size and clicks an AWT button on screen, and startUX must be
 * called before any screenshot. findsImagesAndTextInTheThreeModes switches the comparison type
 * between bitmap, ocr and openImage, and searches generated images whose expected positions are
 * known.
 */
package com.peldaria.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appium.AppiumStandIn;
import com.peldaria.image.ImageManagerTest;
import com.peldaria.mobile.AppenderMobileEventListener;
import com.peldaria.mobile.client.IOSPlaybackClient;
import com.peldaria.mobile.client.IOSPlaybackClientTest;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RobotClientTest {
    AppiumStandIn device;
    IOSPlaybackClient client;

    @Before
    public void setUp() throws Exception {
        device = IOSPlaybackClientTest.startDevice();
        client = IOSPlaybackClientTest.connect(device);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void drivesTheScreen() throws Exception {
        // Before startUX, a screenshot must fail with this message.
        try {
            client.takeScreenshot();
            fail();
        } catch (Exception e) {
            assertEquals("Please start ux support with startUX();", e.getMessage());
        }
        client.startUX();
        AppenderMobileEventListener listener = new AppenderMobileEventListener();
        // The listener is added after startUX, so it records only the screenshot below, as
        // "Snapshot taken".
        client.eventListeners.add(listener);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        BufferedImage shot = client.takeScreenshot();
        assertEquals(screen.width, shot.getWidth());
        assertEquals(screen.height, shot.getHeight());
        assertEquals("Snapshot taken", listener.toString());

        // The latch drops to zero when the button's action fires, which is how the test tells that
        // the real click landed.
        CountDownLatch fired = new CountDownLatch(1);
        Frame frame = new Frame("robot");
        Button button = new Button("Press");
        button.addActionListener(e -> fired.countDown());
        frame.add(button);
        frame.setBounds(100, 100, 200, 120);
        frame.setVisible(true);
        try {
            // Waits up to 50 x 100 ms = 5 s for the button to show, then half a second more before
            // reading its position on screen.
            for (int i = 0; i < 50 && !button.isShowing(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            Point at = button.getLocationOnScreen();
            // The click targets the button's centre in screen coordinates.
            client.clickXY(at.x + button.getWidth() / 2, at.y + button.getHeight() / 2);
            assertTrue(fired.await(5, TimeUnit.SECONDS));
        } finally {
            // The window is disposed even if the click assertion fails.
            frame.dispose();
        }

        File full = File.createTempFile("screen", ".png");
        File scaled = File.createTempFile("scaled", ".png");
        File circle = File.createTempFile("circle", ".png");
        client.saveScreenshot(full.getPath());
        // Factor 4 divides the size; the height must equal screen.height / 4 with integer
        // division.
        client.saveScreenshot(scaled.getPath(), 4);
        assertEquals(screen.width, ImageIO.read(full).getWidth());
        assertEquals(screen.height / 4, ImageIO.read(scaled).getHeight());
        NativeObject xy = new NativeObject();
        xy.put("x", xy, 50);
        xy.put("y", xy, 40);
        // A circle drawn at (50, 40) on a black 100x80 image must leave that pixel red in the
        // saved PNG.
        client.drawCircle(xy, new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), circle.getPath());
        assertEquals(Color.RED.getRGB(), ImageIO.read(circle).getRGB(50, 40));
    }

    /**
     * The same font both draws the text and measures it below, so the expected word bounds match
     * the drawn pixels.
     */
    static final Font FONT = new Font("DejaVu Sans", Font.PLAIN, 64);

    static BufferedImage text(String... lines) {
        // The image is 900 wide and 120 px per line plus 40 high, with baselines at y = 100, 220
        // and so on; two lines give a height of 280.
        BufferedImage image = new BufferedImage(900, 120 * lines.length + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(FONT);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 100 + 120 * i);
        }
        return image;
    }

    static BufferedImage shapes(int w, int h) {
        // Seed 7 fixes the layout. There are 400 shapes in random colours, ovals on even i and
        // rectangles on odd i, each 10 to 49 px per side, which gives the openImage search a
        // textured image.
        Random random = new Random(7);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 400; i++) {
            g.setColor(new Color(random.nextInt(0xffffff)));
            int x = random.nextInt(w);
            int y = random.nextInt(h);
            if (i % 2 == 0) {
                g.fillOval(x, y, 10 + random.nextInt(40), 10 + random.nextInt(40));
            } else {
                g.fillRect(x, y, 10 + random.nextInt(40), 10 + random.nextInt(40));
            }
        }
        return image;
    }

    @Test
    public void findsImagesAndTextInTheThreeModes() throws Exception {
        // These are the three types, in this order, and openImage is the default.
        assertEquals(Arrays.asList("bitmap", "ocr", "openImage"), client.getAllImageComparisonTypes());
        assertEquals("openImage", client.getImageComparisonType());
        try {
            // An unknown type throws IllegalArgumentException and leaves the current type
            // unchanged.
            client.setImgComparisonType("x");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("openImage", client.getImageComparisonType());
        }

        client.setImgComparisonType("bitmap");
        client.setImgComparisonThreshold(0.9);
        BufferedImage target = ImageManagerTest.noise(60, 40, 2);
        BufferedImage screenshot = ImageManagerTest.noise(800, 600, 1);
        screenshot.createGraphics().drawImage(target, 200, 100, null);
        NativeObject xy = client.findImageXY(target, screenshot);
        // As in ImageManager, a 60x40 target at (200, 100) is reported at its centre, (230, 120).
        assertEquals(Arrays.asList(230, 120), Arrays.asList(xy.get("x"), xy.get("y")));

        client.setImgComparisonType("ocr");
        client.setImgComparisonThreshold(0.95);
        BufferedImage page = text("HELLO WORLD", "Second line");
        FontMetrics metrics = page.createGraphics().getFontMetrics(FONT);
        // left is where "WORLD" starts and right is where it ends, both measured from the x = 40
        // start. The reported centre must fall between them, and between the top of the capitals
        // (100 minus the ascent) and the baseline at 100.
        int left = 40 + metrics.stringWidth("HELLO ");
        int right = 40 + metrics.stringWidth("HELLO WORLD");
        xy = client.findImageXY("WORLD", page);
        int x = (Integer) xy.get("x");
        int y = (Integer) xy.get("y");
        assertTrue(x + "," + y, x > left && x < right && y > 100 - metrics.getAscent() && y < 100);
        assertNull(client.findImageXY("PELICAN", page));
        // "Second" is on the line whose baseline is 220, so its y must be past 120.
        assertTrue((Integer) client.findImageXY("Second", page).get("y") > 120);
        // Strings and images can be mixed in one array. "PELICAN" is not found, the "HELLO" image
        // is found left of where WORLD starts, and "WORLD" after that hit is left null.
        NativeArray found = client.findImageXY(new Object[] {"PELICAN", text("HELLO"), "WORLD"}, page);
        assertNull(found.get(0));
        assertTrue((Integer) ((NativeObject) found.get(1)).get("x") < left);
        assertNull(found.get(2));

        client.setImgComparisonType("openImage");
        BufferedImage texture = shapes(640, 480);
        // The 200x150 crop starts at (300, 200), so its reported centre must lie inside 300 to 500
        // and 200 to 350.
        xy = client.findImageXY(texture.getSubimage(300, 200, 200, 150), texture);
        x = (Integer) xy.get("x");
        y = (Integer) xy.get("y");
        assertTrue(x + "," + y, x > 300 && x < 500 && y > 200 && y < 350);
        // A plain target has no keypoints.
        assertNull(client.findImageXY(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), texture));
    }
}
