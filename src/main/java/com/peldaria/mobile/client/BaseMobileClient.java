/*
 * Holds the Appium driver and the capabilities shared by the platform clients, resolves locators
 * into MobileDesignerElement wrappers, and turns the page source into locator JSON. The
 * constructor only copies properties into capabilities, and this class never assigns driver, so a
 * subclass must set it before getSource, the lookups or the touch actions run. getElements parses
 * a fresh source and passes the root's children to the subclass's processNodes. Every lookup goes
 * through found, which keeps the first match or a not-found marker; click turns that marker into
 * an exception.
 */
package com.peldaria.mobile.client;

import com.peldaria.enterprise.util.Pair;
import com.peldaria.mobile.XMLExtractor;
import com.peldaria.robot.RobotClient;
import io.appium.java_client.AppiumDriver;
import io.appium.java_client.MobileElement;
import io.appium.java_client.TouchAction;
import io.appium.java_client.touch.offset.PointOption;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Node;

/**
 * Common part of the mobile playback clients: the Appium driver and its capabilities, the
 * locator lookups that recorded locators use, and the conversion of the page source into locator
 * JSON. Each platform client supplies the widget lookups and device actions.
 */
public abstract class BaseMobileClient extends RobotClient {
    /**
     * Filled once in the constructor, with every value set as a string capability.
     */
    protected DesiredCapabilities capabilities;
    /**
     * Set by the subclasses; every driver call in this class needs it assigned first.
     */
    protected AppiumDriver<MobileElement> driver;
    protected int statusBarHeight;
    protected double pixelRatio;
    /**
     * Node name of the platform's static text.
     */
    protected final String textTag;
    /**
     * Attribute that byId looks up.
     */
    protected final String idAttribute;

    /**
     * Each property becomes a capability under the same key, e.g. platformName=iOS as RunScript
     * passes it.
     */
    public BaseMobileClient(HashMap<String, String> properties, String textTag, String idAttribute) {
        this.textTag = textTag;
        this.idAttribute = idAttribute;
        capabilities = new DesiredCapabilities();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            capabilities.setCapability(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Parses a page source XML string, without namespace awareness.
     */
    public static Document parseDocument(String source) throws Exception {
        // Namespace awareness is off, so prefixed node names are kept as written and
        // getElementsByTagName matches them literally.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // The string is encoded as UTF-8 bytes before parsing, because the parser reads from a
        // byte stream.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    }

    public String getSource() {
        return driver.getPageSource();
    }

    /**
     * Turns the current screen into locator JSON, one entry per recorded element. The walk starts
     * below the root element, such as the bare AppiumAUT that wraps an iOS page source.
     */
    public JSONArray getElements() throws Exception {
        // Each call fetches a new page source from the driver, so the JSON reflects the screen at
        // the moment of the call.
        Document doc = parseDocument(getSource());
        JSONArray result = new JSONArray();
        Element root = doc.getDocumentElement();
        // The name set starts empty on each call, so names from an earlier screen never carry
        // over; the root is passed only as the parent of the nodes being walked.
        processNodes(result, new HashSet<String>(), doc, root, root.getChildNodes());
        return result;
    }

    /**
     * Packs the name, type, node name and four box values into one JSON object under fixed keys.
     */
    public JSONObject createJSONLocator(String name, String type, String nodeName, int x, int y, int w, int h) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type);
        json.put("nodeName", nodeName);
        json.put("x", x);
        json.put("y", y);
        json.put("w", w);
        json.put("h", h);
        return json;
    }

    /**
     * True when exactly one element has the attribute value; a null tagName means any element.
     */
    public boolean isUnique(String tagName, String attribute, String value, Document document) {
        // The tag name "*" matches every element, so a null tagName counts matches across all node
        // names.
        NodeList nodes = document.getElementsByTagName(tagName == null ? "*" : tagName);
        int count = 0;
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            // The scan continues after a second hit, and both none and two or more give false.
            if (element.hasAttribute(attribute) && element.getAttribute(attribute).equals(value)) {
                count++;
            }
        }
        return count == 1;
    }

    public MobileDesignerElement byXPath(String xpath) {
        // The driver returns every match; found keeps the first one returned, or a marker named
        // after the call, e.g. byXPath(//a).
        return found("byXPath(" + xpath + ")", driver.findElementsByXPath(xpath));
    }

    public MobileDesignerElement byId(String id) {
        // The id passes through XMLExtractor.xpathLiteral before it goes into the predicate, so
        // the query matches elements whose idAttribute equals id exactly.
        return found("byId(" + id + ")", driver.findElementsByXPath("//*[@" + idAttribute + "=" + XMLExtractor.xpathLiteral(id) + "]"));
    }

    public MobileDesignerElement byAccessibilityId(String id) {
        return found("byAccessibilityId(" + id + ")", driver.findElementsByAccessibilityId(id));
    }

    /**
     * Returning a marker instead of null lets a lookup always produce an element object; click
     * turns the marker into an exception that names the lookup string.
     */
    private static MobileDesignerElement found(String name, List<MobileElement> elements) {
        if (elements.isEmpty()) {
            return MobileDesignerElement.notFound(name);
        }
        return new MobileDesignerElement(name, elements.get(0));
    }

    public void click(MobileDesignerElement webElement) throws Exception {
        // This check comes before element is used, because a not-found marker has nothing to
        // click; the message carries the lookup name, such as byId(loginButton).
        if (webElement.wasNotFound()) {
            throw new Exception("Element not found " + webElement.name);
        }
        webElement.element.click();
    }

    public void setValue(MobileDesignerElement webElement, String data) throws Exception {
        // clear runs first, so the field ends up holding data alone instead of data appended to
        // the old text.
        webElement.element.clear();
        webElement.element.sendKeys(data);
    }

    public void activateApp(String bundleId) {
        driver.activateApp(bundleId);
    }

    /**
     * The point at the given percentages (0-100) of width and height.
     */
    public Pair<Integer, Integer> getCoordinates(double width, double height, double widthPercentage, double heightPercentage) {
        // Percentages are out of 100 and the int casts truncate: a width of 375 at 50% gives x =
        // 187.
        return new Pair<Integer, Integer>((int) (width * widthPercentage / 100), (int) (height * heightPercentage / 100));
    }

    public void pressByCoordinates(int x, int y) {
        // A press followed by a release is a different gesture from the tap below; each gesture
        // runs only when perform is called.
        new TouchAction(driver).press(PointOption.point(x, y)).release().perform();
    }

    public void tapByCoordinates(int x, int y) {
        new TouchAction(driver).tap(PointOption.point(x, y)).perform();
    }

    public abstract JSONObject createJSONElement(Node n, String type, Document document) throws JSONException;

    public abstract boolean isKeyboardShown();

    public abstract boolean checkForPermissionAndAllow(String source);

    /**
     * getElements calls this with the root as parent, an empty result to fill, and an empty name
     * set.
     */
    protected abstract void processNodes(JSONArray result, HashSet<String> names, Document xml, Node parent, NodeList children);

    public abstract String getLocator(Node node, Document document);

    public abstract void press(MobileDesignerElement webElement);

    public abstract void setSelected(MobileDesignerElement webElement, String data) throws Exception;

    public abstract void scrollUp();

    public abstract void scrollDown();

    public abstract void scrollLeft();

    public abstract void scrollRight();

    public abstract void scrollUpXY(int x1, int y1, int x2, int y2);

    public abstract void scrollDownXY(int x1, int y1, int x2, int y2);

    public abstract void scrollLeftXY(int x1, int y1, int x2, int y2);

    public abstract void scrollRightXY(int x1, int y1, int x2, int y2);

    public abstract void openSettings();

    public abstract void openApp();

    public abstract MobileDesignerElement textView(String attr) throws Exception;

    public abstract MobileDesignerElement button(String attr) throws Exception;

    public abstract HashMap<String, HashMap<String, String>> getAllMetrics();

    public abstract void pushFile(String remotePath, String localFile) throws Exception;

    public abstract void pressByPercentages(double widthPercentage, double heightPercentage);

    public abstract void tapByPercentages(double widthPercentage, double heightPercentage);

    public abstract JSONArray getSelectValues(MobileDesignerElement webElement) throws Exception;

    public abstract void keySearch();

    public abstract void setText(String s);

    public abstract void pressKeyCodes(String s);

    public abstract void setTextXpath(String s, String xpath);
}
