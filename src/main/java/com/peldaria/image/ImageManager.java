package com.peldaria.image;

import com.peldaria.enterprise.util.Pair;
import com.peldaria.enterprise.util.Trio;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Class to manage all the operations about images.
 *
 */
public class ImageManager {

    /** The Constant ColorRange. */
    private static final int ColorRange = 255;

    /**
     * Check target type.
     *
     * @param target
     *            the target
     * @param screenshot
     *            the screenshot
     * @return the buffered image
     * @throws Exception
     *             the exception
     */
    private static BufferedImage checkTargetType(BufferedImage target, BufferedImage screenshot) throws Exception {
        // Returns target itself when the image types already match; otherwise a redrawn copy in
        // the screenshot's type.
        if (target.getType() == screenshot.getType()) {
            return target;
        }
        return makeColorModel(target, screenshot.getType());
    }

    /**
     * Make grayscale.
     *
     * @param image
     *            the image
     * @return the buffered image
     * @throws Exception
     *             the exception
     */
    public static BufferedImage makeGrayscale(BufferedImage image) throws Exception {
        return makeColorModel(image, BufferedImage.TYPE_BYTE_GRAY);
    }

    /**
     * Make color model.
     *
     * @param image
     *            the image
     * @param colorModel
     *            the color model
     * @return the buffered image
     * @throws Exception
     *             the exception
     */
    public static BufferedImage makeColorModel(BufferedImage image, int colorModel) throws Exception {
        // Always returns a new image of the same size, even when the input already has the
        // requested type. Java2D performs the color mapping while drawing.
        int w = image.getWidth();
        int h = image.getHeight();

        BufferedImage result = new BufferedImage(w, h, colorModel);

        // paint the image into the result
        Graphics2D g2d = result.createGraphics();
        g2d.drawImage(image, 0, 0, w, h, null);
        g2d.dispose();
        return result;
    }

    /**
     * Gets the x.
     *
     * @param target
     *            the target
     * @param screenshot
     *            the screenshot
     * @param threshold
     *            the threshold between 0 and 1
     * @return the x
     * @throws Exception
     *             the exception
     */
    public static NativeObject getXY(Object target, BufferedImage screenshot, double threshold) throws Exception {
        // Key 1 holds the full-resolution grayscale screenshot, which getFirstXY reads under that
        // key. Scaled copies are cached under their scale factor.
        screenshot = makeGrayscale(screenshot);
        HashMap<Integer, BufferedImage> scaledDownScreenshots = new HashMap<Integer, BufferedImage>();
        scaledDownScreenshots.put(1, screenshot);

        return getFirstXY(target, scaledDownScreenshots, threshold);
    }

    /**
     * Gets the x.
     *
     * @param targets
     *            the targets
     * @param screenshot
     *            the screenshot
     * @param threshold
     *            the threshold
     * @return the x
     * @throws Exception
     *             the exception
     */
    public static NativeArray getXY(final Object[] targets, BufferedImage screenshot, final double threshold)
            throws Exception {

        screenshot = makeGrayscale(screenshot);

        final Map<Integer, BufferedImage> scaledDownScreenshots = new ConcurrentHashMap<Integer, BufferedImage>();
        scaledDownScreenshots.put(1, screenshot);

        NativeArray na = new NativeArray(targets.length);

        final Map<Integer, NativeObject> elements = new ConcurrentHashMap<Integer, NativeObject>();
        // Marks a search that finished without a match. It is compared with != by reference, not
        // by content.
        final NativeObject none = new NativeObject();
        int index;
        ArrayList<Thread> threads = new ArrayList<Thread>();

        // Starts one search thread per target. All threads share the screenshot cache, and each
        // writes its result under its own index.
        for (index = 0; index < targets.length; index++) {
            final int counter = index;
            final Object target = targets[index];
            Thread t = new Thread() {

                @Override
                public void run() {
                    try {
                        NativeObject no = getFirstXY(target, scaledDownScreenshots, threshold);
                        if (no == null) {
                            no = none;
                        }
                        elements.put(counter, no);
                    } catch (Exception e) {
                    }
                }

            };
            threads.add(t);
            t.start();
        }

        boolean found = false;
        // Results are taken in target order, so the lowest-index match wins even if a later thread
        // finishes first. That match goes at its index and null everywhere else.
        for (index = 0; index < targets.length; index++) {
            Thread t = threads.get(index);
            if (found) {
                // a match was already found, the remaining searches are not needed
                t.interrupt();
            } else {
                t.join();
                NativeObject no = elements.get(index);
                // A search that threw left no entry, and counts as not found.
                if (no != null && no != none) {
                    found = true;
                    for (int i = 0; i < targets.length; i++) {
                        if (i == index) {
                            na.put(i, na, no);
                        } else {
                            na.put(i, na, null);
                        }
                    }
                }
            }

        }

        // When no target matches, the array keeps its length but no entries are set.
        return na;
    }

    /**
     * Gets the best x.
     *
     * @param targetObject
     *            the target object
     * @param scaledDownScreenshots
     *            the scaled down screenshots
     * @param threshold
     *            the threshold
     * @return the best x
     * @throws Exception
     *             the exception
     */
    private static NativeObject getFirstXY(Object targetObject, Map<Integer, BufferedImage> scaledDownScreenshots,
            double threshold) throws Exception {

        BufferedImage identity = scaledDownScreenshots.get(1);
        BufferedImage target;
        String where;

        // A bare image is searched over the whole screenshot. A NativeObject must carry the image
        // under target and the area keyword under where.
        if (targetObject instanceof BufferedImage) {
            target = (BufferedImage) targetObject;
            where = "all";
        } else {
            NativeObject obj = (NativeObject) targetObject;
            target = (BufferedImage) obj.get("target");
            where = (String) obj.get("where");
        }

        // Both images are grayscale from here on, so each raster has one band and samples line up
        // index for index.
        target = makeGrayscale(target);

        int minSSize = Math.min(identity.getHeight(), identity.getWidth());
        int minTSize = Math.min(target.getHeight(), target.getWidth());
        // Sets the coarse-pass factor. A 1080x1920 screenshot gives 1080/200 = 5 and a 64x48
        // target gives 48/20 = 2, so the scale is 2.
        int scaleS = minSSize / 200;
        int scaleT = minTSize / 20;
        int scale = Math.max(1, Math.min(scaleS, scaleT));

        if (!scaledDownScreenshots.containsKey(scale)) {
            scaledDownScreenshots.put(scale, scaleDown(identity, scale));
        }
        BufferedImage scaledTarged = scaleDown(target, scale);
        BufferedImage scaledScreenshot = scaledDownScreenshots.get(scale);
        ArrayList<Pair<Integer, Integer>> bestMaching = getBestMaching(scaledTarged, scaledScreenshot, threshold, scale,
                where);
        // Candidates come back in scaled coordinates and are rechecked at full resolution.
        return getBestXY(bestMaching, target, identity, scale, threshold);

    }

    /**
     * Gets the best XY.
     *
     * @param bestMaching
     *            the best maching
     * @param target
     *            the target
     * @param screenshot
     *            the screenshot
     * @param scale
     *            the scale
     * @param threshold
     *            the threshold
     * @return the best XY
     * @throws Exception
     *             the exception
     */
    private static NativeObject getBestXY(ArrayList<Pair<Integer, Integer>> bestMaching, BufferedImage target,
            BufferedImage screenshot, int scale, double threshold) throws Exception {
        int tWi = target.getWidth();
        int tHe = target.getHeight();

        Raster targetRaster = target.getData();
        Raster screenshotRaster = screenshot.getData();

        int bufferSize = tWi * tHe * targetRaster.getNumBands();
        int[] xyTarget = new int[bufferSize];
        int[] screeshotSlice = new int[bufferSize];

        targetRaster.getPixels(0, 0, tWi, tHe, xyTarget);

        // Sets the allowed error per sample. Threshold 0.9 gives (int)(0.1*255) = 25, and
        // threshold 1 gives 0, so only exact matches pass.
        int thresholdCounter = (int) ((1.0 - threshold) * ColorRange);
        // A 40x30 target has 1200 samples, so the budget is 30000. The 3-argument getError counts
        // every difference twice against it.
        int maxThreshold2 = thresholdCounter * bufferSize;

        Trio<Integer, Integer, Integer> best = new Trio<Integer, Integer, Integer>(Integer.MAX_VALUE, null, null);

        for (Pair<Integer, Integer> xy : bestMaching) {
            int x = xy.first * scale;
            int y = xy.second * scale;
            // Every offset (x+i, y+j) inside one scaled cell is tried, from scale-1 down to 0.
            for (int i = scale - 1; i >= 0; i--) {
              for (int j = scale - 1; j >= 0; j--) {
                screenshotRaster.getPixels(x + i, y + j, tWi, tHe, screeshotSlice);
                Integer error = getError(xyTarget, screeshotSlice, maxThreshold2);
                // Only a strictly smaller error replaces the best, so on ties the earlier
                // candidate is kept.
                if (error != null && (error < best.first)) {
                    best = new Trio<Integer, Integer, Integer>(error, x + i, y + j);
                }
              }
            }
        }

        // Integer.MAX_VALUE means no position passed, and callers treat the null as not found.
        if (best.first == Integer.MAX_VALUE) {
            System.out.println("BEST: " + best.first + " " + best.toString());
            return null;
        } else {
            NativeObject obj = new NativeObject();

            // Reports the center of the match: half the target size past the top-left corner,
            // rounded down.
            obj.put("x", obj, best.second + tWi / 2);
            obj.put("y", obj, best.third + tHe / 2);

            return obj;
        }
    }

    /**
     * Gets the best maching.
     *
     * @param target
     *            the target
     * @param screenshot
     *            the screenshot
     * @param threshold
     *            the threshold
     * @return the best maching
     * @throws Exception
     *             the exception
     */
    private static ArrayList<Pair<Integer, Integer>> getBestMaching(BufferedImage target, BufferedImage screenshot,
            double threshold, int scale, String where) throws Exception {

        Comparator<Trio<Integer, Integer, Integer>> comparer = new Comparator<Trio<Integer, Integer, Integer>>() {
            @Override
            public int compare(Trio<Integer, Integer, Integer> o1, Trio<Integer, Integer, Integer> o2) {
                // Sorts ascending by error.
                return (o1.first - o2.first);
            }
        };

        // Up to 2*scale candidates are returned, and the list may grow to 4*scale before pruning.
        // For example, scale 3 keeps 6 and prunes when the 13th entry arrives.
        int maxSize = scale * 2;

        ArrayList<Trio<Integer, Integer, Integer>> matching = new ArrayList<Trio<Integer, Integer, Integer>>();

        int tWi = target.getWidth();
        int tHe = target.getHeight();
        // This is the range of top-left positions at which the target fits inside the screenshot.
        int wi = screenshot.getWidth() - tWi;
        int he = screenshot.getHeight() - tHe;
        int maxSize2 = maxSize * 2;

        Raster targetRaster = target.getData();
        Raster screenshotRaster = screenshot.getData();

        int bufferSize = tWi * tHe * targetRaster.getNumBands();
        int[] xyTarget = new int[bufferSize];
        int[] screeshotSlice = new int[bufferSize];

        int thresholdCounter = (int) ((1.0 - threshold) * ColorRange);

        targetRaster.getPixels(0, 0, tWi, tHe, xyTarget);

        // The per-sample allowance is also multiplied by scale here. Scale 2 at threshold 0.9
        // allows 50 per sample.
        int scaledMaxThreshold = scale * thresholdCounter * bufferSize;

        int iInit = 0;
        int iEnd = wi;
        int jInit = 0;
        int jEnd = he;

        // The where keywords are substring checks, applied in this order. Right starts at half of
        // the possibly halved end, so left plus right scans wi/4 to wi/2. For wi = 1000, left
        // scans 0..500 and right scans 500..1000.
        if (where.contains("left")) {
            iEnd = iEnd / 2;
        }
        if (where.contains("right")) {
            iInit = iEnd / 2;
        }

        if (where.contains("top")) {
            jEnd = jEnd / 2;
        }
        if (where.contains("bottom")) {
            jInit = jEnd / 2;
        }

        // Center overrides every other keyword with the middle 70% of both axes, e.g. 150..850 for
        // wi = 1000.
        if (where.contains("center")) {
            iInit = (int) (wi * 0.15);
            iEnd = (int) (wi * 0.85);
            jInit = (int) (he * 0.15);
            jEnd = (int) (he * 0.85);
        }

        for (int i = iInit; i < iEnd; i++) {
            for (int j = jInit; j < jEnd; j++) {

                screenshotRaster.getPixels(i, j, tWi, tHe, screeshotSlice);

                Integer error = getError(xyTarget, screeshotSlice, scale * thresholdCounter, scaledMaxThreshold);
                if (error != null) {
                    Trio<Integer, Integer, Integer> coor = new Trio<Integer, Integer, Integer>(error, i, j);
                    matching.add(coor);
                    if (matching.size() > maxSize2) {
                        matching.sort(comparer);
                        ArrayList<Trio<Integer, Integer, Integer>> newMatch = new ArrayList<Trio<Integer, Integer, Integer>>();
                        newMatch.addAll(matching.subList(0, maxSize));
                        matching = newMatch;

                        // Later windows must not exceed the worst kept error, so the budget
                        // tightens as better matches appear.
                        scaledMaxThreshold = matching.get(maxSize - 1).first;
                    }
                }
            }
        }
        matching.sort(comparer);
        ArrayList<Pair<Integer, Integer>> xyPairs = new ArrayList<Pair<Integer, Integer>>();
        int count = Math.min(maxSize, matching.size());

        for (int i = 0; i < count; i++) {
            Trio<Integer, Integer, Integer> data = matching.get(i);
            // Only coordinates are returned, best first, in scaled-image pixels. The list is empty
            // when nothing passed.
            xyPairs.add(new Pair(data.second, data.third));
        }

        return xyPairs;
    }

    /**
     * Scale down.
     *
     * @param img
     *            the img
     * @param pixels
     *            the pixels
     * @return the buffered image
     */
    public static BufferedImage scaleDown(BufferedImage img, int pixels) {
        // A factor of 0 is treated as 1, which keeps the full size.
        if (pixels == 0) {
            pixels = 1;
        }
        Raster imgRaster = img.getData();
        int totalPixes = (int) Math.pow(pixels, 2);
        int[] pLoc = new int[totalPixes];

        int bands = imgRaster.getNumBands();
        int[] buffer = new int[totalPixes * bands];

        // pLoc[p] is the offset of the p-th pixel's first band in buffer, i.e. p*bands.
        for (int p = 0, bandCount = 0; p < totalPixes; p++, bandCount += bands) {
            pLoc[p] = bandCount;
        }

        int wi = imgRaster.getWidth();
        int he = imgRaster.getHeight();

        // Each output pixel averages a block of pixels x pixels, and sizes round down: 105 wide at
        // factor 2 gives 52.
        int wiScaled = wi / pixels;
        int heScaled = he / pixels;

        wi = wi - pixels;
        he = he - pixels;

        WritableRaster scaledRaster = imgRaster.createCompatibleWritableRaster(wiScaled, heScaled);

        for (int i = 0, dstX = 0; i <= wi; i = i + pixels, dstX++) {
            for (int j = 0, dstY = 0; j <= he; j = j + pixels, dstY++) {
                imgRaster.getPixels(i, j, pixels, pixels, buffer);
                int[] pixelSum = new int[bands];

                for (int p = 0; p < totalPixes; p++) {
                    for (int k = bands - 1; k >= 0; k--) {
                        // Accumulate each band over the chunk.
                        pixelSum[k] += buffer[k + pLoc[p]];
                    }
                }

                // Find the avarage by deviding each pixel by the amumber of pixel covered by the chunk.
                for (int k = bands - 1; k >= 0; k--) {
                    // Integer division truncates, so a block of 1, 2, 2, 2 averages to 1.
                    pixelSum[k] = pixelSum[k] / totalPixes;
                }

                scaledRaster.setPixel(dstX, dstY, pixelSum);
            }
        }

        // Reuses the input's color model. The raster was created compatible with it, so the band
        // layout is unchanged.
        BufferedImage scaled = new BufferedImage(img.getColorModel(), scaledRaster, img.isAlphaPremultiplied(), null);

        return scaled;
    }

    /**
     * Gets the error.
     *
     * @param target
     *            the target
     * @param screeshotSlice
     *            the screeshot slice
     * @param thresholdCounter
     *            the allowed error per sample
     * @param maxThreshold
     *            the max threshold
     * @return the error
     * @throws Exception
     *             the exception
     */
    public static Integer getError(int[] target, int[] screeshotSlice, int thresholdCounter, int maxThreshold)
            throws Exception {

        // Returns null once the running sum exceeds maxThreshold, or, past the midpoint, exceeds
        // thresholdCounter times the index. For 1200 samples at 50 each, the sum through index 601
        // must stay at most 30050.
        int counterK = 0;
        int errorMargin = 0;
        int halfLenght = target.length / 2;
        for (int index = 0; index < target.length; index++) {
            errorMargin += Math.abs(screeshotSlice[index] - target[index]);

            if ((errorMargin > maxThreshold) || ((index > halfLenght) && (errorMargin > counterK))) {
                return null;
            }
            counterK += thresholdCounter;
        }
        return errorMargin;
    }

    /**
     * Gets the error.
     *
     * @param target
     *            the target
     * @param screeshotSlice
     *            the screeshot slice
     * @param maxThreshold
     *            the max threshold
     * @return the error
     * @throws Exception
     *             the exception
     */
    public static Integer getError(int[] target, int[] screeshotSlice, int maxThreshold) throws Exception {
        // Each difference counts twice. Scans from the last sample and returns null as soon as the
        // sum exceeds maxThreshold.
        int errorMargin = 0;
        for (int i = target.length - 1; i >= 0; i--) {
            errorMargin += 2 * Math.abs(screeshotSlice[i] - target[i]);
            if (errorMargin > maxThreshold) {
                return null;
            }
        }
        return errorMargin;
    }

}
