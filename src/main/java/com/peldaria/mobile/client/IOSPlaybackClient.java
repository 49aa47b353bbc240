/*
 * Drives an iOS app through an Appium XCUITest session and turns its XML page source into
 * recordable element locators. The constructor opens the IOSDriver and reads screen metrics from
 * the session details. processNodes walks the parsed source depth-first and asks
 * createJSONElement, and through it getLocator, for a locator for each chosen element type. It
 * appends each new locator to a shared result array and uses a shared set of locator strings to
 * skip repeats. The typed finders such as button or cell go through find, which fetches and parses
 * fresh source, matches on name, value or label, and resolves the hit by a generated XPath.
 */
package com.peldaria.mobile.client;

import com.peldaria.ds.client.smarttags.SmartTagEngine;
import com.peldaria.enterprise.util.Pair;
import com.peldaria.mobile.XMLExtractor;

import io.appium.java_client.MobileElement;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSTouchAction;
import io.appium.java_client.ios.PushesFiles;
import io.appium.java_client.ios.touch.IOSPressOptions;
import io.appium.java_client.touch.offset.ElementOption;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IOSPlaybackClient extends BaseMobileClient {
    public static final String ACCESSIBILITY_ID = "accessibility-id";
    public static final String NAME = "name";
    public static final String XCUIELEMENTTYPE = "XCUIElementType";
    public static final String STATICTEXT = "XCUIElementTypeStaticText";
    /**
     * Maps each XCUI element type that processNodes may record to the finder method in this class
     * with the same name, for example XCUIElementTypeSwitch to toggleSwitch.
     */
    public static final HashMap<String, String> locators = new HashMap<String, String>();
    /**
     * The attributes confirmNodeMatch compares with the searched text; a match on any one is
     * enough, so the set's unordered iteration does not change the result.
     */
    public static final HashSet<String> attributes = new HashSet<String>();

    static {
        locators.put(STATICTEXT, "staticText");
        locators.put("XCUIElementTypeCell", "cell");
        locators.put("XCUIElementTypeNavigationBar", "navigationBar");
        locators.put("XCUIElementTypeTextField", "textField");
        locators.put("XCUIElementTypeLink", "linkButton");
        locators.put("XCUIElementTypeTextView", "textView");
        locators.put("XCUIElementTypeButton", "button");
        locators.put("XCUIElementTypeSwitch", "toggleSwitch");

        attributes.add(NAME);
        attributes.add("value");
        attributes.add("label");
    }

    public IOSPlaybackClient(URL hubUrl, HashMap<String, String> properties) {
        super(properties, STATICTEXT, NAME);
        // Set before the driver is built because the capabilities object is passed to the
        // IOSDriver constructor that starts the session.
        capabilities.setCapability("automationName", "XCuiTest");
        
        driver = new IOSDriver(hubUrl, capabilities);
        
        // Without statBarHeight the inherited statusBarHeight keeps its prior value, while
        // pixelRatio falls back to 1.0, so pressByPercentages then leaves sizes unscaled.
        Map<String, Object> settings = driver.getSessionDetails();
        if (settings.containsKey("statBarHeight")) {
            statusBarHeight = Integer.parseInt(settings.get("statBarHeight").toString());
        }
        if (settings.containsKey("pixelRatio")) {
            pixelRatio = Double.parseDouble(settings.get("pixelRatio").toString());
        } else {
            pixelRatio = 1.0;
        }
    }

    /**
     * Returns null when getLocator finds no usable locator, so the node is not recorded; otherwise
     * the x, y, width and height attributes must be present integer strings, or the lookup or
     * parseInt throws, which processNodes catches per node.
     */
    @Override
    public JSONObject createJSONElement(Node n, String type, Document document) throws JSONException {
        JSONObject json = null;
        String name = getLocator(n, document);
        if (name != null) {
            // Position and size are taken as the node reports them, with no pixelRatio scaling.
            int x = Integer.parseInt(n.getAttributes().getNamedItem("x").getNodeValue());
            int y = Integer.parseInt(n.getAttributes().getNamedItem("y").getNodeValue());
            int w = Integer.parseInt(n.getAttributes().getNamedItem("width").getNodeValue());
            int h = Integer.parseInt(n.getAttributes().getNamedItem("height").getNodeValue());
            json = createJSONLocator(name, type, n.getNodeName(), x, y, w, h);
        }  
        return json;
    }

    @Override
    public boolean isKeyboardShown() {
        return ((IOSDriver) driver).isKeyboardShown();
    }

    /**
     * Only reports whether the raw source text contains the lowercase word permission; nothing is
     * tapped here, and the match is case-sensitive.
     */
    @Override
    public boolean checkForPermissionAndAllow(String source) {
        return source.contains("permission");
    }

    /**
     * Adds visible, recordable elements to result in document order; names carries every locator
     * emitted anywhere in the walk, so a locator met twice is kept only at its first occurrence.
     */
    @Override
    protected void processNodes(JSONArray result, HashSet<String> names, Document xml, Node parent, NodeList children) {
        int length = children.getLength();
        boolean isTabBar = (parent != null && parent.getNodeName().equals("XCUIElementTypeTabBar"));
        boolean isBrowser = (parent != null && parent.getAttributes().getNamedItem(NAME) != null &&
                    parent.getAttributes().getNamedItem("label") != null &&
                    parent.getAttributes().getNamedItem(NAME).getNodeValue().equals("Safari") &&
                    parent.getAttributes().getNamedItem("label").getNodeValue().equals("Safari"));
        
        
        for (int i = 0; i < length; i++) {
            try {
                Node node = children.item(i);
                // Non-element children such as text nodes have no attributes in the DOM and are
                // skipped.
                NamedNodeMap nm = node.getAttributes();
                if (nm != null) {
                    String name = node.getNodeName();
                    JSONObject json = null;
                    // A node without a visible attribute throws here; the catch below logs it, and
                    // that node's children are not visited.
                    String visible = node.getAttributes().getNamedItem("visible").getNodeValue();
                    
                    // Invisible elements are not recorded, but the recursion below still visits
                    // their children, so a visible child of a hidden container can be recorded.
                    if (Boolean.parseBoolean(visible)) {
                        switch (name) {
                            case "XCUIElementTypeNavigationBar":
                                    json = createJSONElement(node, "Action", xml);
                                break;
                            case "XCUIElementTypeLink":
                            case "XCUIElementTypeCell":
                                json = createJSONElement(node, "Action", xml);
                                break;
                            case "XCUIElementTypeTextView":
                                json = createJSONElement(node, "Action", xml);
                                // Wide, tall text views are reclassified as Text: on a 375 by 812
                                // window a 360 by 200 view gives ratios 0.96 and 0.25 and becomes
                                // Text, while a 360 by 100 view gives a height ratio of 0.12 and
                                // stays Action.
                                if (json != null) {
                                    int w = json.getInt("w");
                                    int h = json.getInt("h");
                                    Dimension d = driver.manage().window().getSize();
                                    double widthRatio = (double) w / d.getWidth();
                                    double heightRatio = (double) h / d.getHeight();
                                    if (widthRatio > 0.9 && heightRatio > 0.15) {
                                        json.put("type", "Text");
                                    }
                                }
                                break;
                            case STATICTEXT:
                                // Static text is recorded only under a non-button parent and only
                                // with both name and value non-empty; text inside a button is
                                // covered by the button's own entry.
                                if (parent != null) {
                                    if (!parent.getNodeName().equals("XCUIElementTypeButton")) {
                                        Node nameNode = nm.getNamedItem(NAME);
                                        Node valueNode = nm.getNamedItem("value");
                                        if (nameNode != null && !nameNode.getNodeValue().isEmpty()
                                                && valueNode != null && !valueNode.getNodeValue().isEmpty()
                                                ) {
                                        	json = createJSONElement(node, "Action", xml);
                                        }
                                    }
                                }   
                                break;
                            case "XCUIElementTypeButton":
                                    json = createJSONElement(node, "Action", xml);
                                break;
                            // An image with a named parent is recorded through the parent's
                            // locator, so the parent element is what gets emitted; when the
                            // parent gives no locator, the image's own is tried.
                            case "XCUIElementTypeImage":
                                if (parent != null) {
                                    Node nameNode = parent.getAttributes().getNamedItem(NAME);
                                    if (nameNode != null && !nameNode.getNodeValue().isEmpty()) {
                                        json = createJSONElement(parent, "Action", xml);
                                        if (json == null) {
                                            json = createJSONElement(node, "Action", xml);
                                        }
                                        
                                    }
                                }
                                break;
                            case "XCUIElementTypeTextField":
                            case "XCUIElementTypeSecureTextField":
                                // Plain and secure text fields are both recorded as Text entries.
                                json = createJSONElement(node, "Text", xml);
                                break;
                            case "XCUIElementTypeSwitch":
                                    json = createJSONElement(node, "Check", xml);
                                    // A switch is recorded as a Check whose two selectable values
                                    // are the strings 0 and 1.
                                    JSONArray jsonValues = new JSONArray();
                                    jsonValues.put("0");
                                    jsonValues.put("1");
                                    json.put("values", jsonValues);
                                break;
                        }
                        
                        
                        // The dedupe key is the locator string; nodeName keeps the visited node's
                        // own tag, so an image recorded through its parent still carries the image
                        // tag.
                        if (json != null) {
                            String locator = json.getString("name");
                            if (!names.contains(locator)) {
                            	json.put("nodeName", name);
                                result.put(json);
                                names.add(locator);
                            }
                        }
                    }

                    
                    
                    // The current node becomes the parent for the next level, which the TextView,
                    // StaticText and Image cases above depend on.
                    processNodes(result, names, xml, node, node.getChildNodes());
                }
            } catch (Exception e) {
                // A failure on one child is logged and the loop moves on to the next sibling, so
                // one malformed node does not stop the walk.
                e.printStackTrace();
                System.err.println("COULD NOT PARSE NODE");
            }
        }
    }

    /**
     * Tries locators from most to least specific and returns the first that applies: an
     * accessibility id unique in the document, then a unique name, then a non-empty value unique
     * among nodes of the same tag, and last a generated XPath.
     */
    @Override
    public String getLocator(Node node, Document document) {
        String nodeName = node.getNodeName();
        // For example, XCUIElementTypeOther becomes Other, the one element name tested at the end.
        String elementName = nodeName.replace(XCUIELEMENTTYPE, "");
        NamedNodeMap nm = node.getAttributes();
        Node attributeNode;

        attributeNode = nm.getNamedItem(ACCESSIBILITY_ID);
        if (attributeNode != null) {
            String accessibilityId = attributeNode.getNodeValue();
            if (isUnique(null, ACCESSIBILITY_ID, accessibilityId, document)) {
                // Double quotes are backslash-escaped so the locator can sit inside a
                // double-quoted string: a name of Say "hi" gives byId("Say \"hi\"").
                return "byAccessibilityId(\"" + accessibilityId.replace("\"", "\\\"") + "\")";
            }
        }

        attributeNode = nm.getNamedItem(NAME);
        if (attributeNode != null) {
            String name = attributeNode.getNodeValue();
            if (isUnique(null, NAME, name, document)) {
                return "byId(\"" + name.replace("\"", "\\\"") + "\")";
            }
        }

        attributeNode = nm.getNamedItem("value");
        if (attributeNode != null) {
            String value = attributeNode.getNodeValue();
            // Unlike the two checks above, which pass null, this one passes the node's tag to
            // isUnique.
            if (!value.equals("") && isUnique(nodeName, "value", value, document)) {
                // The value is turned into an XPath literal first, and its double quotes are then
                // escaped for the enclosing string.
                return "byXPath(\"//" + nodeName + "[@value=" + XMLExtractor.xpathLiteral(value).replace("\"", "\\\"") + "]\")";
            }
        }

        // Any element name other than Other falls back to the XPath SmartTagEngine builds for the
        // node; Other yields null and is never recorded.
        if (!elementName.equals("Other")) {
            return "byXPath(\"" + SmartTagEngine.getXPath(node) + "\")";
        }

        return null;
    }

    /**
     * Returns the first node matched by the tag and attribute XPath whose name also ends with
     * tagName; any evaluation error is printed and treated as no match.
     */
    private Node firstInstance(String tagName, String attribute, String value, Document document) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            NodeList nodes = (NodeList) xPath.evaluate("//" + tagName + "[@" + attribute + "=\"" + value + "\"]", document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node e = nodes.item(i);
                if (e.getNodeName().endsWith(tagName)) {
                    return e;
                }
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first node in document order with the attribute value, or null when none matches
     * or evaluation fails; such errors are not logged.
     */
    private Node firstInstance(String attribute, String value, Document document) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            return (Node) xPath.evaluate("//*[@" + attribute + "=\"" + value + "\"]", document, XPathConstants.NODE);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the first node with the given tag name whose name, value or label equals the given text.
     */
    public Node findElementByLocator(Document doc, String tagName, String tagAttribute) {
        // The match against name, value or label is exact and case-sensitive, and
        // getElementsByTagName yields document order, so the earliest node wins.
        NodeList nodes = doc.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (confirmNodeMatch(node, tagAttribute)) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Confirms that the node matches the provided attributes
     *
     * @param attr The attribute to match against
     */
    public boolean confirmNodeMatch(Node node, String attr) {
        NamedNodeMap nodeAttributes = node.getAttributes();
        for (String validAttributeName : attributes) {
            Node attributeNode = nodeAttributes.getNamedItem(validAttributeName);
            if (attributeNode != null && attributeNode.getNodeValue().equals(attr)) {
                return true;
            }
        }
        return false;
    }
    
   

    /**
     * Each call fetches and parses the whole page source afresh; tagName and attr only build the
     * not-found name, e.g. button(OK), while appiumName is the XCUI tag searched.
     */
    public MobileDesignerElement find(String tagName, String appiumName, String attr) throws Exception {
        String name = tagName + "(" + attr + ")";
        String source = getSource();
        Document doc = parseDocument(source);
        Node element = findElementByLocator(doc, appiumName, attr);
        if (element == null) {
            return MobileDesignerElement.notFound(name);
        }

        // The XPath is generated from the source just parsed, so it describes the tree as it was
        // when fetched; byXPath then resolves it against the live driver.
        String xpathForThisMomentOnly = SmartTagEngine.getXPath(element);
        return byXPath(xpathForThisMomentOnly);
    }
    
    @Override
    public void click(MobileDesignerElement webElement) throws Exception {
        // Waits one second after every click before returning.
        super.click(webElement);
        Thread.sleep(1000);
    }
    
    @Override
    public void press(MobileDesignerElement webElement){
        // Presses on the element itself rather than at coordinates, then releases at once.
        IOSTouchAction ta = new IOSTouchAction(driver);
        IOSPressOptions ip = IOSPressOptions.iosPressOptions().withElement(ElementOption.element(webElement.element));
        ta.press(ip).release().perform();
    }
    
    @Override
    public void setValue(MobileDesignerElement webElement, String data) throws Exception {
        if (webElement.wasNotFound()) {
            throw new Exception("Element not found " + webElement.name);
        } else {
            // Any exception from the first attempt triggers exactly one retry; a second failure
            // reaches the caller.
            try {
                super.setValue(webElement, data);
            } catch (Exception ex) {
                super.setValue(webElement, data);
            }
        }
    }

    @Override
    public void setSelected(MobileDesignerElement webElement, String data) throws Exception {
        // Opens the picker, then steps this picker wheel down until its value equals data,
        // comparing before each step, and from the last option up. The driver's timeout message
        // at the first option means no match, and that is reported as a missing option.
        if (webElement.wasNotFound()) {
            throw new Exception("Element not found " + webElement.name);
        } else {
            // Clicking opens the picker before its value is read.
            webElement.element.click();
            boolean scrollDown = true;
            while (true) {
                // Because the value is compared before each step, a picker already showing data
                // returns at once. With options A, B, C, current value B and data A, it steps down
                // to C, the next step times out and the direction flips, then it steps up to B and
                // up to A, which matches.
                String value = webElement.element.getAttribute("value");
                if (value.equals(data)) {
                    break;
                }
                try {
                    if (scrollDown) {
                        pickerScrollDown(((RemoteWebElement) webElement.element).getId());
                    } else {
                        pickerScrollUp(((RemoteWebElement) webElement.element).getId());
                    }
                } catch (InvalidArgumentException ex) {
                } catch (InvalidElementStateException ex) {
                    // Only the driver's no-change timeout is acted on; other
                    // InvalidElementStateException messages, like any InvalidArgumentException,
                    // are ignored, and the loop reads the value and tries again.
                    if (ex.getMessage().contains("Picker wheel value has not been changed after 2 seconds timeout")) {
                        if (!scrollDown) {
                            throw new Exception("Option \"" + data + "\" was not found");
                        }
                        scrollDown = false;
                    }
                }
            }
        }
    }

    /**
     * A null or empty id falls back to the first picker wheel on screen, and get(0) throws if
     * there is none; the wheel moves one option toward the previous value.
     */
    public void pickerScrollUp(String id) {
        if (id == null || id.isEmpty()) {
            List<MobileElement> elements = driver.findElementsByClassName("XCUIElementTypePickerWheel");
            id = ((RemoteWebElement) elements.get(0)).getId();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("order", "previous");
        params.put("offset", 0.15);
        params.put("element", id);
        driver.executeScript("mobile: selectPickerWheelValue", params);
    }

    /**
     * Same as pickerScrollUp but with order next, moving toward the following option.
     */
    public void pickerScrollDown(String id) {
        if (id == null || id.isEmpty()) {
            List<MobileElement> elements = driver.findElementsByClassName("XCUIElementTypePickerWheel");
            id = ((RemoteWebElement) elements.get(0)).getId();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("order", "next");
        params.put("offset", 0.15);
        params.put("element", id);
        driver.executeScript("mobile: selectPickerWheelValue", params);
    }

    /**
     * Vertical directions are reversed: scrolling up swipes down and scrolling down swipes up,
     * while scrollLeft and scrollRight pass their own direction.
     */
    @Override
    public void scrollUp() {
        HashMap<String, Object> swipeObject = new HashMap<>();
        swipeObject.put("direction", "down");
        driver.executeScript("mobile: swipe", swipeObject);
    }

    @Override
    public void scrollDown() {
        HashMap<String, Object> swipeObject = new HashMap<>();
        swipeObject.put("direction", "up");
        driver.executeScript("mobile: swipe", swipeObject);
    }

    @Override
    public void scrollLeft() {
        HashMap<String, Object> swipeObject = new HashMap<>();
        swipeObject.put("direction", "left");
        driver.executeScript("mobile: swipe", swipeObject);
    }

    @Override
    public void scrollRight() {
        HashMap<String, Object> swipeObject = new HashMap<>();
        swipeObject.put("direction", "right");
        driver.executeScript("mobile: swipe", swipeObject);
    }

    @Override
    public void openSettings() {
        // Brings the system Settings app to the foreground by its bundle identifier.
        activateApp("com.apple.Preferences");
    }

    @Override
    public void openApp() {
        // Reactivates the app under test from the bundleId capability held in this client's
        // capabilities.
        String bundleId = capabilities.getCapability("bundleId").toString();
        activateApp(bundleId);
    }

    /**
     * Locates a cell in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    public MobileDesignerElement cell(String attr) throws Exception {
        return find("cell", "XCUIElementTypeCell", attr);
    }

    /**
     * Locates a navigationBar in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    public MobileDesignerElement navigationBar(String attr) throws Exception {
        return find("navigationBar", "XCUIElementTypeNavigationBar", attr);
    }

    /**
     * Locates a textView in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    @Override
    public MobileDesignerElement textView(String attr) throws Exception {
        return find("textView", "XCUIElementTypeTextView", attr);
    }

    /**
     * Locates a staticText in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    public MobileDesignerElement staticText(String attr) throws Exception {
        return find("staticText", STATICTEXT, attr);
    }

    /**
     * Locates a button in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    @Override
    public MobileDesignerElement button(String attr) throws Exception {
        return find("button", "XCUIElementTypeButton", attr);
    }

    /**
     * Locates a linkButton in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    public MobileDesignerElement linkButton(String attr) throws Exception {
        return find("linkButton", "XCUIElementTypeLink", attr);
    }

    /**
     * Locates a textField in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    public MobileDesignerElement textField(String attr) throws Exception {
        return find("textField", "XCUIElementTypeTextField", attr);
    }

    /**
     * Locates a toggleSwitch in the application
     *
     * @param attr The attribute value to locate on
     * @return The found element, or a not-found MobileDesignerElement if none found
     */
    public MobileDesignerElement toggleSwitch(String attr) throws Exception {
        return find("toggleSwitch", "XCUIElementTypeSwitch", attr);
    }

    /**
     * Always returns a new empty map; no metrics are collected on this client.
     */
    @Override
    public HashMap<String, HashMap<String, String>> getAllMetrics() {
        return new HashMap<String, HashMap<String, String>>();
    }

    /**
     * Reads localFile from the local disk and pushes it to remotePath on the device through the
     * driver's file push.
     */
    @Override
    public void pushFile(String remotePath, String localFile) throws Exception {
        ((PushesFiles)driver).pushFile(remotePath, new File(localFile));
    }

    /**
     * Presses at the given percentages of the window size, scaled by the pixel ratio.
     */
    @Override
    public void pressByPercentages(double widthPercentage, double heightPercentage){
        // Unlike tapByPercentages, this method multiplies the window size by pixelRatio first: a
        // 375 by 812 window with a ratio of 3.0 hands getCoordinates 1125 by 2436.
        Dimension d = driver.manage().window().getSize();
        Pair<Integer, Integer> xy = getCoordinates(pixelRatio * d.getWidth(), pixelRatio * d.getHeight(), widthPercentage, heightPercentage);
        pressByCoordinates(xy.first, xy.second);
    }

    
    @Override
    public void tapByPercentages(double widthPercentage, double heightPercentage) {
        Dimension d = driver.manage().window().getSize();
        Pair<Integer, Integer> xy = getCoordinates(d.getWidth(), d.getHeight(), widthPercentage, heightPercentage);
        tapByCoordinates(xy.first, xy.second);
    }
    
    @Override
    public JSONArray getSelectValues(MobileDesignerElement webElement) throws Exception{
    	JSONArray result = new JSONArray();
    	// The picker is opened and stepped to its top before reading, and it is left on its last
    	// option afterwards.
    	webElement.element.click();
		// Steps up to the first option, so that the options above the current one are listed too.
		while (true) {
			try {
				pickerScrollUp(((RemoteWebElement) webElement.element).getId());
			} catch (InvalidArgumentException ex) {
			} catch (InvalidElementStateException ex) {
				if (ex.getMessage().contains("Picker wheel value has not been changed after 2 seconds timeout")) {
					break;
				}
			}
		}
		// The method records the current value before each step down, so the last option is
		// included: for A, B, C it records A, steps to B, records B, steps to C, records C, and
		// then the step times out and the loop stops with A, B, C.
		boolean scrollDown = true;
		while (true) {
			String value = webElement.element.getAttribute("value");
			result.put(value);
			try {
				pickerScrollDown(((RemoteWebElement) webElement.element).getId());
			} catch (InvalidArgumentException ex) {
			} catch (InvalidElementStateException ex) {
				if (ex.getMessage().contains("Picker wheel value has not been changed after 2 seconds timeout")) {
					scrollDown = false;
				}
			}
			if (!scrollDown) {
				break;
			}
		}
    	return result;
    }

    @Override
    public void keySearch() {
        // Taps the keyboard's Search button only while a keyboard is shown; otherwise it does
        // nothing.
        if (isKeyboardShown()) {
            driver.findElementByXPath("//XCUIElementTypeButton[@name='Search']").click();
        }
    }

    /**
     * Set the given string into the active element
     *
     * @param s the string to enter
     */
    @Override
    public void setText(String s) {
        // Replaces the focused element's content; with no keyboard shown the call does nothing.
        if (isKeyboardShown()) {
            WebElement currentElement = driver.switchTo().activeElement();
            currentElement.clear();
            currentElement.sendKeys(s);
        }
    }

    @Override
    public void pressKeyCodes(String s) {
         // Clears the focused element, types s as text and then sends Enter, but only while a
         // keyboard is shown.
         if (isKeyboardShown()) {
            WebElement currentElement = driver.switchTo().activeElement();
            currentElement.clear();
            currentElement.sendKeys(s);
            currentElement.sendKeys(Keys.ENTER);
        }
    }

    
    /**
     * Each coordinate-based scroll below, and setTextXpath, throws UnsupportedOperationException
     * on this client.
     */
    @Override
    public void scrollUpXY(int x1, int y1, int x2, int y2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void scrollDownXY(int x1, int y1, int x2, int y2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void scrollLeftXY(int x1, int y1, int x2, int y2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void scrollRightXY(int x1, int y1, int x2, int y2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTextXpath(String s, String xpath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
