/*
 * Tests ImageManager's template search and its image conversions, using grey noise images that are
 * the same for the same seed. screenshotWith pastes a target onto an 800x600 noise background at a
 * known corner, so the expected result is that corner plus half the target's size. getXY takes a
 * plain image, a NativeObject holding a target and a "where" region, or an Object array of
 * targets. It returns a NativeObject with x and y, null when nothing matches, or a NativeArray
 * with one slot per target.
 */
package com.peldaria.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.junit.Test;

public class ImageManagerTest {

    /** A grey noise image, the same for the same seed. */
    public static BufferedImage noise(int w, int h, long seed) {
        // A fixed seed gives the same pixels each run. Writing one random value v into red, green
        // and blue makes grey; for example, v = 0x10 gives 0x101010.
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int v = random.nextInt(256);
                image.setRGB(x, y, (v << 16) | (v << 8) | v);
            }
        }
        return image;
    }

    static BufferedImage screenshotWith(BufferedImage target, int x, int y) {
        // The background uses seed 1, so targets drawn from other seeds do not occur in it by
        // chance. drawImage puts the target's top-left corner at (x, y).
        BufferedImage screenshot = noise(800, 600, 1);
        screenshot.createGraphics().drawImage(target, x, y, null);
        return screenshot;
    }

    /**
     * Builds the object form of a target, with the image under "target" and the region name under
     * "where".
     */
    static NativeObject where(BufferedImage target, String where) {
        NativeObject obj = new NativeObject();
        obj.put("target", obj, target);
        obj.put("where", obj, where);
        return obj;
    }

    @Test
    public void findsOneTargetAtItsCentre() throws Exception {
        BufferedImage target = noise(60, 40, 2);
        // A 60x40 target pasted at (100, 50) is reported at its centre: 100 + 60/2 = 130 and 50 +
        // 40/2 = 70.
        NativeObject xy = ImageManager.getXY(target, screenshotWith(target, 100, 50), 0.9);
        assertEquals(130, xy.get("x"));
        assertEquals(70, xy.get("y"));
        // A target from another seed does not reach the 0.9 threshold anywhere, so the result is
        // null.
        assertNull(ImageManager.getXY(noise(60, 40, 3), screenshotWith(target, 100, 50), 0.9));
    }

    @Test
    public void findsExactCopiesAtAnyOffsetAndSize() throws Exception {
        BufferedImage target = noise(48, 48, 7);
        // A 48x48 target at (211, 138) gives (235, 162). At threshold 1.0, only an exact copy
        // passes: at x = 200 it gives 200 + 24 = 224, and a 16x16 icon at 300 gives 308.
        NativeObject xy = ImageManager.getXY(target, screenshotWith(target, 211, 138), 0.9);
        assertEquals(Arrays.asList(235, 162), Arrays.asList(xy.get("x"), xy.get("y")));
        assertEquals(224, ImageManager.getXY(target, screenshotWith(target, 200, 136), 1.0).get("x"));
        BufferedImage icon = noise(16, 16, 8);
        assertEquals(308, ImageManager.getXY(icon, screenshotWith(icon, 300, 301), 1.0).get("x"));
    }

    @Test
    public void searchesOnlyWhereItIsTold() throws Exception {
        BufferedImage target = noise(60, 40, 2);
        // At (600, 480), the target lies in the lower right of the 800x600 screenshot. Region
        // "right bottom" finds it at (630, 500), while "left" and "center" must miss it.
        BufferedImage screenshot = screenshotWith(target, 600, 480);
        NativeObject xy = ImageManager.getXY(where(target, "right bottom"), screenshot, 0.9);
        assertEquals(630, xy.get("x"));
        assertEquals(500, xy.get("y"));
        assertNull(ImageManager.getXY(where(target, "left"), screenshot, 0.9));
        assertNull(ImageManager.getXY(where(target, "center"), screenshot, 0.9));
    }

    @Test
    public void theFirstMatchingTargetWins() throws Exception {
        BufferedImage first = noise(60, 40, 2);
        BufferedImage second = noise(60, 40, 4);
        BufferedImage screenshot = screenshotWith(first, 100, 50);
        screenshot.createGraphics().drawImage(second, 400, 300, null);
        // Slot 0 is null because seed 5 is not on screen. Slot 1 is found at 400 + 30 = 430. Slot
        // 2 stays null even though that image is present at (100, 50), so no target after the
        // first hit is reported.
        NativeArray found = ImageManager.getXY(new Object[] {noise(60, 40, 5), second, first}, screenshot, 0.9);
        assertNull(found.get(0));
        assertEquals(430, ((NativeObject) found.get(1)).get("x"));
        assertNull(found.get(2));
        // A target whose search throws counts as not found, and the next one is still searched.
        found = ImageManager.getXY(new Object[] {where(second, null), first}, screenshot, 0.9);
        assertEquals(130, ((NativeObject) found.get(1)).get("x"));
        // With no hit, the result still has one slot per target, and that slot holds no
        // NativeObject.
        NativeArray none = ImageManager.getXY(new Object[] {noise(60, 40, 5)}, screenshot, 0.9);
        assertEquals(1, none.getLength());
        assertTrue(!(none.get(0) instanceof NativeObject));
    }

    @Test
    public void scalesAndConvertsImages() throws Exception {
        // The grey copy is set to 1, 2, 2, 2 in its top-left 2x2 block. After halving, that block
        // becomes the single pixel (0, 0), and its expected value is 1.
        BufferedImage grey = ImageManager.makeGrayscale(noise(105, 10, 6));
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, grey.getType());
        grey.getRaster().setPixels(0, 0, 2, 2, new int[] {1, 2, 2, 2});
        BufferedImage scaled = ImageManager.scaleDown(grey, 2);
        // Halving 105 by 10 gives 52 by 5, because the odd width is rounded down.
        assertEquals(52, scaled.getWidth());
        assertEquals(5, scaled.getHeight());
        assertEquals(1, scaled.getRaster().getSample(0, 0, 0));
        BufferedImage rgb = ImageManager.makeColorModel(grey, BufferedImage.TYPE_INT_RGB);
        assertEquals(BufferedImage.TYPE_INT_RGB, rgb.getType());
        // Grey value 1 converts to RGB 0x010101, the same value in each channel. The mask drops
        // the alpha byte that getRGB returns.
        assertEquals(0x010101, rgb.getRGB(0, 0) & 0xffffff);
    }
}
