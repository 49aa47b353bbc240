/*
 * Finds a target on a screen capture and sends clicks through a RobotManager, which startUX must
 * create before the checked capture and click methods will run. Captures feed one of three
 * searches picked by imageComparisonType. The bitmap search is handed to ImageManager. The OCR
 * search scores hOCR word spans with Jaro-Winkler. The keypoint search matches SIFT features under
 * a RANSAC homography, then counts matched screen points in a sliding window. The OCR and keypoint
 * searches return Rhino NativeObjects holding x and y, and their list forms stop at the first
 * target found. takeScreenshot also sends a JPEG copy of each capture to every registered
 * listener.
 */
package com.peldaria.robot;

import com.peldaria.image.ImageManager;
import com.peldaria.image.JaroWinklerDistance;
import com.peldaria.mobile.MobileEventListener;
import com.peldaria.servicesuite.ocr.OcrManager;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.DomNodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openimaj.feature.local.list.LocalFeatureList;
import org.openimaj.feature.local.matcher.FastBasicKeypointMatcher;
import org.openimaj.feature.local.matcher.LocalFeatureMatcher;
import org.openimaj.feature.local.matcher.consistent.ConsistentLocalFeatureMatcher2d;
import org.openimaj.image.ImageUtilities;
import org.openimaj.image.MBFImage;
import org.openimaj.image.feature.local.engine.DoGSIFTEngine;
import org.openimaj.image.feature.local.keypoints.Keypoint;
import org.openimaj.math.geometry.transforms.HomographyRefinement;
import org.openimaj.math.geometry.transforms.estimation.RobustHomographyEstimator;
import org.openimaj.math.model.fit.RANSAC;
import org.openimaj.util.pair.Pair;

public abstract class RobotClient {
    /**
     * Each listener gets the JPEG bytes of every capture made through takeScreenshot, in list
     * order.
     */
    public final ArrayList<MobileEventListener> eventListeners = new ArrayList<MobileEventListener>();
    
    private final JaroWinklerDistance jw;
    
    /**
     * Stays null until startUX succeeds; checkRobotManager turns that state into an explanatory
     * exception.
     */
    private RobotManager manager;
    
    public void checkRobotManager() throws Exception
    {
        if (manager == null) {
            throw new Exception("Please start ux support with startUX();");
        }
    }

    
    /**
     * Wraps any failure to build the manager, so a caller sees one message with the cause
     * attached.
     */
    public void startUX() throws Exception {
        try {
            manager = new RobotManager();
        }
        catch (Exception e) {
            throw new Exception("UX not supported.", e);
        }   
    }
    
    /**
     * Supplies plain text through doOcr and an hOCR DOM through doHtmlOcr; only the ocr comparison
     * type uses them.
     */
    public final OcrManager ocr = new OcrManager();
    
    /**
     * setImgComparisonType resolves these names with valueOf, so a caller's string must match a
     * constant's name exactly, case included.
     */
    private enum ImageComparisonType{
        bitmap,
        ocr,
        openImage
    };
    
    private ImageComparisonType imageComparisonType = ImageComparisonType.openImage;
    
    /**
     * Minimum Jaro-Winkler score for words and phrases in the OCR search, also handed to
     * ImageManager for bitmap search; the keypoint search ignores it and uses fixed percentages.
     */
    private double imgComparisonThreshold = 0.95;
    
    
    public RobotClient()
    {
        // One scorer serves both the word-level and the phrase-level comparisons in the OCR
        // search.
        jw = new JaroWinklerDistance();
    }
    
    public void clickXY(int x, int y) throws Exception
    {
        this.checkRobotManager();
        manager.clickXY(x,y);
    }
    
    /**
     * The JPEG encoding only feeds the listeners; the caller gets back the unencoded capture.
     */
    public BufferedImage takeScreenshot() throws Exception
    {
        this.checkRobotManager();
        BufferedImage bi = manager.takeScreenshot();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "jpg", baos);
        this.snapshotTaken(baos.toByteArray());
        return bi;
    }
    
    /**
     * Unlike takeScreenshot, the save methods write PNG and do not notify listeners.
     */
    public void saveScreenshot(String file) throws Exception
    {
        this.checkRobotManager();
        BufferedImage bi = manager.takeScreenshot();
        ImageIO.write(bi, "png", new File(file));
    }
    
    /**
     * The capture goes through ImageManager.scaleDown before it is written.
     */
    public void saveScreenshot(String file, int scaledPixels) throws Exception
    {
        this.checkRobotManager();
        BufferedImage bi = manager.takeScreenshot();
        ImageIO.write(ImageManager.scaleDown(bi, scaledPixels), "png", new File(file));
    }

    public void snapshotTaken(byte[] data){
        for (MobileEventListener listener : eventListeners) {
            listener.snapshotTaken(data);
        }
    }
    
    
     /**
      * The target's accepted type depends on the mode: bitmap passes it through as is, while ocr
      * and openImage cast it to BufferedImage.
      */
     public NativeObject findImageXY(Object target) throws Exception{
        this.checkRobotManager();
        BufferedImage source = manager.takeScreenshot();
        return findImageXY(target, source);
    }
    
    public NativeObject findImageXY(final byte[] target, final byte[] source) throws Exception
    {
        BufferedImage imgTarget = ImageIO.read(new ByteArrayInputStream(target));
        BufferedImage imgSource = ImageIO.read(new ByteArrayInputStream(source));
        return findImageXY(imgTarget,imgSource);
    }
    
    /**
     * In ocr mode the target image is read into text, and the call goes to the String overload,
     * which looks that text up among the screen's word spans.
     */
    public NativeObject findImageXY(Object target, BufferedImage source) throws Exception{
        switch(imageComparisonType){
            case bitmap:
                return ImageManager.getXY(target, source, imgComparisonThreshold);
            case ocr:
                return findImageXY(ocr.doOcr((BufferedImage)target),source);    
            case openImage:
                return findImageXYOpenImage ((BufferedImage)target,source);
                
        }
        // Reached only if a new constant is added to the enum without a case here.
        throw new Exception("Image comparison type not implemented yet " + imageComparisonType);
    }
    
    /**
     * Same mode dispatch as the single-target form, returning one slot per target tried.
     */
    public NativeArray findImageXY(Object[] targets, BufferedImage source) throws Exception{
        switch(imageComparisonType){
            case bitmap:
                return ImageManager.getXY(targets, source, imgComparisonThreshold);
            case ocr:
                return findImageXYOcr(targets,source);     
            case openImage:
                return findImageXYOpenImages (targets,source);      
        }
        throw new Exception("Image comparison type not implemented yet " + imageComparisonType);
    }

    
    
    
    /**
     * Copies the Rhino array into a Java array; the reverse loop simply fills every index, and
     * then a fresh screenshot is searched.
     */
    public NativeArray findImageXY(NativeArray targets) throws Exception{

        Object[] targetArray = new Object[targets.size()];

        for (int i = targets.size() - 1; i >= 0; --i) {
            targetArray[i] = targets.get(i);
        }
        
        return findImageXY(targetArray);
    }
    
    public NativeArray findImageXY(NativeArray targets, BufferedImage source) throws Exception{

        Object[] targetArray = new Object[targets.size()];

        for (int i = targets.size() - 1; i >= 0; --i) {
            targetArray[i] = targets.get(i);
        }
        
        return findImageXY(targetArray, source);
    }

    /**
     * Raw list form for script callers; the elements reach the Object[] overload unchanged.
     */
    public NativeArray findImageXY(ArrayList targets) throws Exception{
        
        return findImageXY(
            targets.toArray(new Object[targets.size()])
            );
    }

        public NativeArray findImageXY(ArrayList targets, BufferedImage source) throws Exception{
        
        return findImageXY(
            targets.toArray(new Object[targets.size()])
            ,source
            );
    }


    /**
     * Takes a fresh screenshot and searches it in the current comparison mode.
     */
    public NativeArray findImageXY(Object[] targets) throws Exception
    {
        BufferedImage source = manager.takeScreenshot();        
        return findImageXY(targets,source);
        
        
    }

    /**
     * OCR runs once on the source, and the span list is reused for every target. Targets are tried
     * in order, and the first hit ends the search. For targets [a, b, c] with only b found, the
     * result is [null, hit, null].
     */
    public NativeArray findImageXY(String[] targets, BufferedImage source) throws Exception
    {

        NativeArray result = new NativeArray(targets.length);

        NativeObject no;
        DomNodeList<DomElement> nodeList = ocr.doHtmlOcr(source).getElementsByTagName("span");

        int counter;
        
        for (counter = 0; counter < targets.length; counter++) {
            no = findImageXY(targets[counter], nodeList);            
            result.put(counter, result, no);

            if (no != null) {
                break;
            }
        }

        // The pre-increment skips the slot that holds the hit and fills each later slot with null,
        // so the array always has one entry per target.
        for (counter++; counter < targets.length; counter++) {
            result.put(counter, result, null);
        }

        return result;
    }
    
    
    public NativeObject findImageXY(String target, BufferedImage source) throws Exception {
        DomNodeList<DomElement> nodeList = ocr.doHtmlOcr(source).getElementsByTagName("span");
        return findImageXY(target, nodeList);
    }
    
    /**
     * Targets may mix strings and images; each image is turned into text by OCR first, so every
     * target is searched as words.
     */
    private NativeArray findImageXYOcr(Object[] targets, BufferedImage source) throws Exception {
        String[] newTargets = new String[targets.length];
        Object obj;
        
        for (int i = targets.length - 1; i >= 0; i--) {
            obj = targets[i];
            if(obj instanceof String){
                newTargets[i] = (String) obj;
            }
            else{
                newTargets[i] = ocr.doOcr((BufferedImage) obj);
                
            }
        }
        
        return findImageXY(newTargets,source);
    }
    
    /**
     * Word spans that match any target token, exactly (score 1) or by Jaro-Winkler at or above the
     * threshold, collect into a run. Any non-word span, or the end of the list, closes the run,
     * which is then scored as a phrase against the whole target. The best run has a phrase score
     * at or above the threshold and the highest average word score. Returns null when no run
     * qualifies.
     */
    public NativeObject findImageXY(String target, DomNodeList<DomElement> nodeList) throws Exception {        
        // Double.MIN_VALUE is a sentinel. Every qualifying run averages word scores that are at
        // least the threshold, so a real run replaces it.
        NativeObject result = new NativeObject();
        result.put("threshold", result, Double.MIN_VALUE);
        
        List<DomElement> listReview = new ArrayList<DomElement>();        
        target = cleanString(target);
        // Tokens come from a split on single spaces, so a run of several spaces yields empty
        // tokens.
        List<String> targets = Arrays.asList(target.split(" "));
        // A null after the last span closes the run still open at the end.
        List<DomElement> spans = new ArrayList<DomElement>(nodeList);
        // A null after the last span closes the run still open at the end.
        spans.add(null);
        
        for (DomElement object : spans) {            
            // hOCR marks word boxes with class ocrx_word; line, paragraph and other spans close
            // the current run of words.
            if(object == null || !object.getAttribute("class").equals("ocrx_word")){                
                if(!listReview.isEmpty()){
                    NativeObject no = getDataXY(listReview);                            
                    // The run's words, joined with spaces, are compared with the whole cleaned
                    // target, not with single tokens.
                    Double phraseScore = jw.apply(no.get("word").toString(),target);                
                    // The second test is strict, so of two runs with equal average word scores the
                    // earlier one is kept.
                    if(phraseScore.compareTo(this.imgComparisonThreshold)>=0 && (Double)no.get("threshold")>(Double)result.get("threshold")){
                        result = no;                        
                    }                                            
                    // A fresh list starts the next run; the old one is no longer referenced after
                    // scoring.
                    listReview = new ArrayList<DomElement>();
                }
            }
            else{                
                // An exact match on the trimmed text scores 1 and ends the token loop. A fuzzy
                // score is stored as the element's threshold attribute, which getDataXY later
                // averages.
                for(String st:targets){                    
                    if(st.contentEquals(object.getTextContent().trim())){
                        object.setAttribute("threshold", "1");
                        listReview.add(object);
                        break;
                    }
                    else{
                        Double res = jw.apply(object.getTextContent(), st);                                        
                        if(res.compareTo(this.imgComparisonThreshold)>=0){                        
                            object.setAttribute("threshold", res.toString());                             
                            listReview.add(object);
                        }
                    }
                }
            }                
        }
        
        // The sentinel survives only when no run passed the phrase test.
        if((double)result.get("threshold")==Double.MIN_VALUE){
            return null;
        }
        else{
            return result;
        }        
    }
    
    /**
     * No range check is made; the value applies to the OCR and bitmap modes only.
     */
    public void setImgComparisonThreshold(double threshold) {
        imgComparisonThreshold = threshold;
    }
    
    
    
    /**
     * The screenshot's SIFT features are found once and reused for every target. The loop stops at
     * the first hit, and slots for later targets are never written.
     */
    public NativeArray findImageXYOpenImages(Object[] targets, BufferedImage source) throws IOException, Exception {
        NativeArray result = new NativeArray(1);
            
        DoGSIFTEngine engine = new DoGSIFTEngine();

        MBFImage query = ImageUtilities.readMBF(getInputStream(source));  
        LocalFeatureList<Keypoint> sourceKeypoints = engine.findFeatures(query.flatten());
        
        for(int i=0;i<targets.length;i++){
            NativeObject n = findImageXYOpenImage((BufferedImage)targets[i],sourceKeypoints,query,source.getWidth(),source.getHeight());            
            result.put(i,result,n);                      
            if(n!=null){
                break;
            }
        }        
        return result;
    }
    
    /**
     * FastBasicKeypointMatcher with threshold 8 proposes pairs, and only those consistent with a
     * RANSAC homography are kept. The fit uses residual threshold 5.0 and at most 1500 iterations,
     * and stops once half the pairs are inliers. Callers read each pair's first element as the
     * target keypoint and the second as the screenshot keypoint.
     */
    private List<Pair<Keypoint>> getLocalMatches(final LocalFeatureList<Keypoint> sourceKeypoints, final LocalFeatureList<Keypoint> targetKeypoints){
        RobustHomographyEstimator modelFitter = new RobustHomographyEstimator(
                  5.0 , 1500 ,
                  new RANSAC.PercentageInliersStoppingCondition(0.5), HomographyRefinement.NONE);
        LocalFeatureMatcher<Keypoint> matcher = new ConsistentLocalFeatureMatcher2d<Keypoint>(
                  new FastBasicKeypointMatcher<Keypoint>(8), modelFitter);
        
        matcher.setModelFeatures(sourceKeypoints);  
        
        matcher.findMatches(targetKeypoints);

        System.out.println("Matches: " + matcher.getMatches().size());
        System.out.println("Targets: " + targetKeypoints.size());
        return   matcher.getMatches();
    }

    /**
     * Keypoint search against screenshot features computed beforehand. A hit needs more than 40%
     * of the target's keypoints matched. The densest window must hold at least 90% of the matches,
     * and its center must lie within the screenshot. Example: 50 target keypoints give 25 matches
     * (50%), and a window holding 23 of them (92%) is a hit.
     */
    public NativeObject findImageXYOpenImage(final BufferedImage target, final LocalFeatureList<Keypoint> sourceKeypoints,
            final MBFImage query, final int maxW, final int maxH) throws Exception{
        DoGSIFTEngine engine = new DoGSIFTEngine();        
        MBFImage t = ImageUtilities.readMBF(getInputStream(target)); 
        int wt = target.getWidth();
        int ht = target.getHeight();
        LocalFeatureList<Keypoint> targetKeypoints = engine.findFeatures(t.flatten());
        
        List<Pair<Keypoint>> match = getLocalMatches(sourceKeypoints,targetKeypoints);
        
        if(match != null){
            // A match list longer than the target's keypoint list cannot be a plain one-to-one
            // match, so it is rejected.
            if(match.size()>targetKeypoints.size()){
                return null;
            }
            
            // With no keypoints and no matches, 0/0 gives NaN, which fails the comparison and
            // leads to null.
            if(((double)match.size()/targetKeypoints.size()) * 100 >40){
                
                
                
                NativeObject result = getNeighbors(wt,ht,maxW,maxH,match);                 
                // No window of matches means this target was not found.
                if(result == null){
                    return null;
                }
                Integer v = (Integer) result.get("v");
                if(((double)v / match.size()) * 100 >= 90 && 
                   ((int)result.get("x"))<=query.getWidth() && ((int)result.get("y"))<=query.getHeight()
                   ){            
                        return result;
                    }
                    else{
                        return null;
                    }
                }
            }
            
            return null;
        }
        
        
    /**
     * Single-target search that computes both feature sets itself. It skips the 40% keypoint gate
     * and needs more than 75% of the matches inside the densest window, using integer division: 8
     * of 10 gives 80 and passes, while 3 of 4 gives exactly 75 and fails.
     */
    public NativeObject findImageXYOpenImage(final BufferedImage target, final BufferedImage source) throws Exception{
            
        DoGSIFTEngine engine = new DoGSIFTEngine();     
        MBFImage query = ImageUtilities.readMBF(getInputStream(source));  
        MBFImage t = ImageUtilities.readMBF(getInputStream(target)); 

        LocalFeatureList<Keypoint> sourceKeypoints = engine.findFeatures(query.flatten());
        LocalFeatureList<Keypoint> targetKeypoints = engine.findFeatures(t.flatten());
        
        List<Pair<Keypoint>> match = getLocalMatches(sourceKeypoints,targetKeypoints);
        
        int wt = target.getWidth();
        int ht = target.getHeight();
        int ws = source.getWidth();
        int hs = source.getHeight();
        
        if(match != null){ 
            if(match.size()>targetKeypoints.size()){
                System.out.println("No exist");
                return null;
            }
                        
            // An empty match list yields a null window, so the division below never sees zero
            // matches.
            NativeObject result = getNeighbors(wt,ht,ws,hs,match); 
            // No window of matches means the target was not found.
            if(result == null){
                System.out.println("No exist");
                return null;
            }
                
            Integer v = (Integer) result.get("v");
            
            System.out.println("N: " + v);
                
            if((v*100) / match.size() >75 && 
               ((int)result.get("x"))<=query.getWidth() && ((int)result.get("y"))<=query.getHeight()
            ){            
                System.out.println("Image exist");
                return  result;
            }
        }        
        System.out.println("No exist");
        return null;
    }
    
    private String cleanString(String value) {
        // Strips left single quotation marks and newlines, which would otherwise end up inside
        // tokens and the phrase compared with OCR text.
        value = value.replace("‘", "");
        value = value.replace("\n", "");
        return value;
    }
    
    /**
     * Merges a run of hOCR word spans into one point. Each title must look like "bbox x0 y0 x1 y1;
     * ..." with a semicolon, because the substring starts after the five characters of "bbox " and
     * ends at the last semicolon. The first span supplies the top-left corner, and each later span
     * moves the bottom-right corner.
     */
    private NativeObject getDataXY(List<DomElement> list) {
        NativeObject result = new NativeObject();
        
        int cont = 0;
        double sum = 0;
        String word = "";
        
        for (DomElement domElement : list) {
            cont++;
            String title = domElement.getAttribute("title");
            word = word.isEmpty() ? domElement.getTextContent() : word + " " + domElement.getTextContent();
            String[] coordinates = title.substring(5, title.lastIndexOf(";")).split(" ");
               
            if(result.get("x1")!=null && result.get("y1")!=null){
                result.put("x2", result, Integer.parseInt(coordinates[2]));
                result.put("y2", result, Integer.parseInt(coordinates[3]));
            }
            else{
                // The first corner is stored as strings and later corners as integers; the center
                // step parses both through toString.
                result.put("x1", result, coordinates[0]);
                result.put("y1", result, coordinates[1]);
                result.put("x2", result, coordinates[2]);
                result.put("y2", result, coordinates[3]);  
            }
            sum += Double.parseDouble(domElement.getAttribute("threshold"));            
        }
        
        // The center sits halfway between the first word's top-left and the last word's
        // bottom-right: first "bbox 10 20 50 40", last "bbox 120 22 180 44" gives x=(10+180)/2=95
        // and y=(20+44)/2=32.
        int x = (Integer.parseInt(result.get("x1").toString()) + Integer.parseInt(result.get("x2").toString())) / 2;
        int y = (Integer.parseInt(result.get("y1").toString()) + Integer.parseInt(result.get("y2").toString())) / 2;
        

        // A fresh object replaces the corner data, so the result holds only the average score, the
        // joined words and the center.
        result = new NativeObject();        
        result.put("threshold", result, sum / cont);
        result.put("word", result,word);
        result.put("x", result, x);
        result.put("y", result, y);
        
        return result;
    }
    
    /**
     * Draws on the given image itself, with a filled dot and rings 10, 20, 40 and 80 pixels across
     * around the point, then writes it as PNG. The x and y values must be Integers for the casts
     * to succeed.
     */
    public void drawCircle(NativeObject xy, BufferedImage bi, String file) throws Exception{        
        Graphics2D g = bi.createGraphics();
        int x = (int) xy.get("x");
        int y = (int) xy.get("y");
        g.setColor(Color.RED);
        g.fillOval(x - 5, y - 5, 10, 10);
        g.setColor(Color.RED);
        g.drawOval(x - 5, y - 5, 10, 10);
        g.drawOval(x - 10, y -10, 20, 20);
        g.drawOval(x - 20, y - 20, 40, 40);
        g.drawOval(x - 40, y - 40, 80, 80);
        g.dispose();
        ImageIO.write(bi, "png", new File(file));        
    }

    public void setImgComparisonType(String type) throws Exception{
        
        // An unknown name makes valueOf throw IllegalArgumentException, and the current mode stays
        // as it was.
        this.imageComparisonType = ImageComparisonType.valueOf(type);
    }
    
    public String getImageComparisonType(){
        return this.imageComparisonType.toString();
    }

    public ArrayList<String> getAllImageComparisonTypes(){
        ArrayList<String> types = new ArrayList<String>();

        for (ImageComparisonType value : ImageComparisonType.values()) {
            types.add(value.toString());
        }

        return types;
    }
    
    /**
     * Estimates the target's on-screen size. It takes the densest cluster of matches from a window
     * the size of the target, then compares each pair with a randomly chosen partner from that
     * cluster. The ratio is the sum of the x and y offsets between the screen points over the same
     * sum between the target points, taken in absolute value. A ratio above 1 means the target
     * appears larger on screen. The random partner makes results vary between runs.
     */
    public Point getRatioNeighbors(int wt, int ht, int ws, int hs, List<Pair<Keypoint>> sourceList) throws Exception{
        Point result = new Point();        
        List<Pair<Keypoint>> listValidate;
        Keypoint target1;
        Keypoint source1;
        Keypoint target2;
        Keypoint source2;
        
        Random random = new Random();
        int min = 0;
        int eq = 0;
        int max = 0;
        NativeObject first = getFirstNeighbors(wt, ht, sourceList);
        // With no window of matches the list stays empty, and so does the size.
        listValidate = first == null ? new ArrayList<Pair<Keypoint>>() : (List<Pair<Keypoint>>) first.get("l");
        
        BigDecimal ratioMin = new BigDecimal(0);
        BigDecimal ratioMax = new BigDecimal(0); 
        
        for(Pair<Keypoint> pair:listValidate){ 
            Pair<Keypoint> randomSource = listValidate.get(random.nextInt(listValidate.size()));
            
            target1 = pair.getFirstObject();
            source1 = pair.getSecondObject();
            target2 = randomSource.getFirstObject();
            source2 = randomSource.getSecondObject();
            BigDecimal power1 = new BigDecimal(0);
            BigDecimal power2 = new BigDecimal(0);
            BigDecimal ratioTargetSource = new BigDecimal(0);
            try {
                // If any of the four offsets is zero, which includes a pair drawn with itself, the
                // ratio stays 0 and is counted as below 1.
                if((source1.x - source2.x) != 0 && (target1.x - target2.x) != 0
                    && (source1.y - source2.y) != 0 && (target1.y - target2.y) != 0){
                    power1 = new BigDecimal(Math.pow(source1.x - source2.x + (source1.y - source2.y), 2)).setScale(8, RoundingMode.HALF_UP);
                    power2 = new BigDecimal(Math.pow(target1.x - target2.x + (target1.y - target2.y), 2)).setScale(8, RoundingMode.HALF_UP); 
                    ratioTargetSource = (new BigDecimal(Math.sqrt(power1.doubleValue() / power2.doubleValue()))).setScale(8, RoundingMode.HALF_UP); 
                }
                
                if(ratioTargetSource.compareTo(new BigDecimal(1))==0){                    
                    eq++;                    
                }
                else if(ratioTargetSource.compareTo(new BigDecimal(1))==1){
                    max++;
                    ratioMax = ratioMax.add(ratioTargetSource);     
                }
                else if(ratioTargetSource.compareTo(new BigDecimal(1))==-1){
                    min++;
                    ratioMin = ratioMin.add(ratioTargetSource);
                }
            } catch (NumberFormatException ex){
                System.out.println("Error: "+ex.getMessage());
            }
        }
        if(sourceList.size()>0){
            // The largest tally decides, with ties going to equal, then larger. Example: wt=100,
            // ht=50 with most ratios above 1 averaging 1.5 gives (150, 75). Each division runs
            // only in a branch whose tally is above zero.
            if(eq>=max && eq>=min){
                result.x = wt;
                result.y = ht;
            }
            else if(max>=eq && max>=min){
                ratioMax = ratioMax.divide(new BigDecimal(max),2,RoundingMode.HALF_UP);
                result.x = (int)(wt*ratioMax.doubleValue());
                result.y = (int)(ht*ratioMax.doubleValue());
            }
            else if(min>=eq && min>=max){
                ratioMin =  ratioMin.divide(new BigDecimal(min),2,RoundingMode.HALF_UP);
                result.x = (int)(wt*ratioMin.doubleValue());
                result.y = (int)(ht*ratioMin.doubleValue());
            }
        } 
        
        return result;
    }
    
    /**
     * Centers a w-by-h window on each matched screen point and counts the matched points strictly
     * inside it. It returns the first densest window's pairs as "l" and its count as "v". It
     * returns null for an empty list, or when w or h is below 2, because then no point, not even
     * the center, lies strictly inside.
     */
    private NativeObject getFirstNeighbors(int w, int h, List<Pair<Keypoint>> sourceList) throws Exception{
        NativeObject no = null;
        Keypoint source;
        int max = 0;
        List<Pair<Keypoint>> maxList = new ArrayList<Pair<Keypoint>>();
        List<Pair<Keypoint>> firstList = new ArrayList<Pair<Keypoint>>();
        int cont = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x,y;
        Keypoint source1;
        for(Pair<Keypoint> pair:sourceList){
            source = pair.getSecondObject();
            cont = 0;
            x1 = (int) source.getX() - w/2;
            y1 = (int) source.getY() - h/2;
            x2 = (int) source.getX() + w/2;
            y2 = (int) source.getY() + h/2;  
            firstList = new ArrayList<Pair<Keypoint>>();
            for(Pair<Keypoint> pair1:sourceList){                
                source1 = pair1.getSecondObject();
                x = (int) source1.getX();
                y = (int) source1.getY();
                if(x>x1 && x<x2 && y>y1 && y<y2){
                    cont++;
                    firstList.add(pair1);
                }
            }
            if(cont>max){
                max = cont;
                maxList = firstList;
                no = new NativeObject();
                no.put("l", no, maxList);
                no.put("v", no, cont);                                
            }
        }
        
        return no;
    }
    
    /**
     * Repeats the window scan with the scaled size from getRatioNeighbors. The window's center
     * works out to the anchoring keypoint's truncated coordinates, and "w" and "h" hold the
     * half-sizes. The first window with the highest count wins, and null comes back when no window
     * holds a point.
     */
    private NativeObject getNeighbors(int wt, int ht, int ws, int hs, List<Pair<Keypoint>> sourceList) throws Exception{
        NativeObject no = null;
        Keypoint source;
        int max = 0;
        int cont = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x,y;
        Point ratio = getRatioNeighbors(wt, ht, ws, hs, sourceList);
        
        for(Pair<Keypoint> pair:sourceList){
            source = pair.getSecondObject();
            cont = 0;
            x1 = (int) source.getX() - ratio.x/2;
            y1 = (int) source.getY() - ratio.y/2;
            x2 = (int) source.getX() + ratio.x/2;
            y2 = (int) source.getY() + ratio.y/2;  
            Keypoint source1;
            for(Pair<Keypoint> pair1:sourceList){                
                source1 = pair1.getSecondObject();
                x = (int) source1.getX();
                y = (int) source1.getY();
                if(x>x1 && x<x2 && y>y1 && y<y2){
                    cont++;
                }
            }
            if(cont>max){
                max = cont;
                no = new NativeObject();
                no.put("x", no, (x1 + x2)/2);
                no.put("y", no, (y1 + y2)/2); 
                no.put("v", no, cont);
                no.put("w", no, ratio.x/2);
                no.put("h", no, ratio.y/2);
                
            }
        }
        return no;
    }
    
    
    /**
     * ImageUtilities.readMBF reads from a stream, so the image goes through a PNG encoding in
     * memory before features are extracted.
     */
    private InputStream getInputStream(BufferedImage buffer) throws IOException{        
        
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(buffer, "png", baos);
        baos.flush();
        byte[] imageInByte = baos.toByteArray();
        baos.close();

        return new ByteArrayInputStream(imageInByte);
    }

}
