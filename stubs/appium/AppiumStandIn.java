/*
 * Stand-in for an Appium server driving one iOS device, which these machines do not have. It is
 * not Appium: it keeps one page source as a DOM and answers the W3C and Appium calls that the iOS
 * playback client makes under /wd/hub, computing each answer from that DOM. Every command it
 * receives is printed as one line and kept in `log`.
 *
 * Conventions of this stand-in:
 * - A picker wheel (XCUIElementTypePickerWheel) lists its options in its `options` attribute,
 *   separated by '|'; its `value` attribute is the current option.
 * - Clicking a text field or text view makes it the active element and shows the keyboard.
 * - Clicking a switch toggles its `value` between 0 and 1.
 * - Typed text goes into the node's `value` attribute; WebDriver key codes are not typed.
 *
 * Start: java -cp <classpath> appium.AppiumStandIn <page-source.xml> <port>
 */
package appium;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppiumStandIn {
    private static final String ELEMENT_KEY = "element-6066-11e4-a52e-4f735466cecf";

    private final Document doc;
    private final HttpServer server;
    private final Map<String, Element> elements = new HashMap<>();
    private final Map<Element, String> ids = new IdentityHashMap<>();
    private final JSONObject capabilities = new JSONObject();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> pushedFiles = new HashMap<>();
    private Element active;
    private boolean keyboardShown;
    private String sessionId;

    public AppiumStandIn(File pageSource, int port) throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pageSource);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wd/hub", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AppiumStandIn standIn = new AppiumStandIn(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Appium stand-in on http://127.0.0.1:" + standIn.getPort() + "/wd/hub");
    }

    /** Thrown to answer with a W3C error. */
    private static class W3CError extends RuntimeException {
        final int status;
        final String error;

        W3CError(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    private synchronized void handle(HttpExchange ex) {
        int status = 200;
        Object value;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            String path = ex.getRequestURI().getPath().substring("/wd/hub".length());
            value = route(ex.getRequestMethod(), path, in);
        } catch (W3CError e) {
            status = e.status;
            value = new JSONObject().put("error", e.error).put("message", e.getMessage()).put("stacktrace", "");
        } catch (Exception e) {
            status = 500;
            value = new JSONObject().put("error", "unknown error").put("message", String.valueOf(e)).put("stacktrace", "");
        }
        try {
            byte[] out = new JSONObject().put("value", value == null ? JSONObject.NULL : value).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void record(String line) {
        log.add(line);
        System.out.println(line);
    }

    private Object route(String method, String path, JSONObject in) throws Exception {
        if (method.equals("POST") && path.equals("/session")) {
            sessionId = UUID.randomUUID().toString();
            // Capabilities from desiredCapabilities, alwaysMatch and every firstMatch entry are
            // merged into one object, later keys overwriting earlier ones, and that object is
            // never cleared between sessions. W3C capability processing instead merges alwaysMatch
            // with a single matching firstMatch entry.
            collectCapabilities(in.optJSONObject("desiredCapabilities"));
            JSONObject w3c = in.optJSONObject("capabilities");
            if (w3c != null) {
                collectCapabilities(w3c.optJSONObject("alwaysMatch"));
                JSONArray first = w3c.optJSONArray("firstMatch");
                for (int i = 0; first != null && i < first.length(); i++) {
                    collectCapabilities(first.optJSONObject(i));
                }
            }
            record("new session " + sessionId);
            return new JSONObject().put("sessionId", sessionId).put("capabilities", capabilities);
        }
        String prefix = "/session/" + sessionId;
        if (sessionId == null || !path.startsWith(prefix)) {
            throw new W3CError(404, "invalid session id", "No session " + path);
        }
        String cmd = path.substring(prefix.length());
        String[] parts = cmd.split("/");
        // Only the commands in this switch are answered. Finding from within an element
        // (/element/{id}/element), which Appium supports, falls through to unknown command.
        String call = method + " " + cmd.replaceAll("^/element/[^/]+/(click|clear|value|attribute)", "/element/*/$1");
        switch (call.replaceAll("/attribute/.*", "/attribute")) {
            case "GET ":
                JSONObject details = new JSONObject(capabilities.toString());
                NodeList bars = doc.getElementsByTagName("XCUIElementTypeStatusBar");
                if (bars.getLength() > 0) {
                    details.put("statBarHeight", Integer.parseInt(((Element) bars.item(0)).getAttribute("height")));
                }
                record("session details");
                return details;
            case "DELETE ":
                record("delete session " + sessionId);
                sessionId = null;
                return null;
            case "GET /source":
                record("source");
                return serialize();
            case "POST /element":
            case "POST /elements":
                List<Element> found = find(in.getString("using"), in.getString("value"));
                record("find " + in.getString("using") + " " + in.getString("value") + ": " + found.size());
                if (call.endsWith("/elements")) {
                    JSONArray refs = new JSONArray();
                    found.forEach(e -> refs.put(ref(e)));
                    return refs;
                }
                if (found.isEmpty()) {
                    throw new W3CError(404, "no such element", "No element by " + in.getString("using") + " " + in.getString("value"));
                }
                return ref(found.get(0));
            case "GET /element/active":
                if (active == null) {
                    throw new W3CError(404, "no such element", "No active element");
                }
                record("active element " + describe(active));
                return ref(active);
            case "POST /element/*/click": {
                // A click changes the DOM only for text fields and switches. Other elements, such
                // as buttons, leave the source as it was, whereas on a device the app would react
                // to the tap.
                Element e = element(parts[2]);
                record("click " + describe(e));
                if (e.getNodeName().matches("XCUIElementType(Secure)?TextField|XCUIElementTypeTextView")) {
                    active = e;
                    keyboardShown = true;
                }
                if (e.getNodeName().equals("XCUIElementTypeSwitch")) {
                    e.setAttribute("value", "1".equals(e.getAttribute("value")) ? "0" : "1");
                }
                return null;
            }
            case "POST /element/*/clear": {
                Element e = element(parts[2]);
                e.setAttribute("value", "");
                record("clear " + describe(e));
                return null;
            }
            case "POST /element/*/value": {
                Element e = element(parts[2]);
                String text = in.getString("text");
                e.setAttribute("value", e.getAttribute("value") + text.replaceAll("[\\uE000-\\uE05F]", ""));
                record("type " + JSONObject.quote(text) + " into " + describe(e));
                return null;
            }
            case "GET /element/*/attribute": {
                Element e = element(parts[2]);
                String name = parts[4];
                record("attribute " + name + " of " + describe(e));
                return e.hasAttribute(name) ? e.getAttribute(name) : null;
            }
            case "GET /window/rect": {
                Element window = first("XCUIElementTypeWindow", "XCUIElementTypeApplication");
                record("window rect");
                return new JSONObject().put("x", 0).put("y", 0)
                        .put("width", Integer.parseInt(window.getAttribute("width")))
                        .put("height", Integer.parseInt(window.getAttribute("height")));
            }
            case "POST /execute/sync":
                return execute(in.getString("script"), in.getJSONArray("args").optJSONObject(0));
            case "POST /appium/device/activate_app":
                // Only recorded: no app is launched or brought forward.
                record("activate app " + in.getString("bundleId"));
                return null;
            case "POST /appium/device/push_file":
                // The file is kept in memory under its path, where callers can read it through
                // pushedFiles, instead of being written to a device.
                pushedFiles.put(in.getString("path"), Base64.getDecoder().decode(in.getString("data")));
                record("push file " + in.getString("path") + " (" + pushedFiles.get(in.getString("path")).length + " bytes)");
                return null;
            case "GET /appium/device/is_keyboard_shown":
                record("keyboard shown: " + keyboardShown);
                return keyboardShown;
            case "POST /touch/perform":
                // Touch actions are only recorded. Nothing is tapped or moved and the source stays
                // the same, whereas Appium performs the gestures on the device.
                JSONArray actions = in.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    JSONObject options = action.optJSONObject("options");
                    String where = "";
                    if (options != null && options.has("element")) {
                        where = " on " + describe(element(options.getString("element")));
                    } else if (options != null && options.has("x")) {
                        where = " at " + options.getInt("x") + "," + options.getInt("y");
                    }
                    record("touch " + action.getString("action") + where);
                }
                return null;
            default:
                record("unknown command " + method + " " + cmd);
                throw new W3CError(404, "unknown command", "Unknown command " + method + " " + cmd);
        }
    }

    private void collectCapabilities(JSONObject caps) {
        if (caps != null) {
            for (String key : caps.keySet()) {
                capabilities.put(key.replaceFirst("^appium:", ""), caps.get(key));
            }
        }
    }

    private Object execute(String script, JSONObject args) {
        switch (script) {
            case "mobile: swipe":
                // Only recorded: the source is not scrolled, so later finds see the same nodes.
                record("swipe " + args.getString("direction"));
                return null;
            case "mobile: selectPickerWheelValue":
                Element wheel = element(args.getString("element"));
                List<String> options = Arrays.asList(wheel.getAttribute("options").split("\\|"));
                int next = options.indexOf(wheel.getAttribute("value")) + ("next".equals(args.getString("order")) ? 1 : -1);
                // Nothing waits here. Moving past the first or last option fails at once with this
                // error.
                if (next < 0 || next >= options.size()) {
                    record("picker wheel unchanged at " + wheel.getAttribute("value"));
                    throw new W3CError(400, "invalid element state", "Picker wheel value has not been changed after 2 seconds timeout");
                }
                wheel.setAttribute("value", options.get(next));
                record("picker wheel set to " + options.get(next));
                return null;
            default:
                throw new W3CError(400, "invalid argument", "Unsupported script " + script);
        }
    }

    private List<Element> find(String using, String value) throws Exception {
        List<Element> found = new ArrayList<>();
        NodeList nodes;
        switch (using) {
            case "xpath":
                nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(value, doc, XPathConstants.NODESET);
                break;
            case "class name":
                nodes = doc.getElementsByTagName(value);
                break;
            case "id":
            case "accessibility id":
                nodes = doc.getElementsByTagName("*");
                String attribute = using.equals("id") ? "name" : "accessibility-id";
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    if (e.hasAttribute(attribute) && e.getAttribute(attribute).equals(value)) {
                        found.add(e);
                    }
                }
                return found;
            default:
                throw new W3CError(400, "invalid argument", "Unsupported locator strategy " + using);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private Element first(String... names) {
        for (String name : names) {
            NodeList nodes = doc.getElementsByTagName(name);
            if (nodes.getLength() > 0) {
                return (Element) nodes.item(0);
            }
        }
        throw new W3CError(404, "no such window", "No window node");
    }

    private JSONObject ref(Element e) {
        String id = ids.computeIfAbsent(e, k -> {
            // Ids are sequential numbers starting at 1, given once per node and kept for the
            // server's life. The XCUITest driver issues UUID-style ids instead.
            String newId = String.valueOf(elements.size() + 1);
            elements.put(newId, k);
            return newId;
        });
        return new JSONObject().put(ELEMENT_KEY, id).put("ELEMENT", id);
    }

    private Element element(String id) {
        Element e = elements.get(id);
        if (e == null) {
            throw new W3CError(404, "no such element", "Unknown element " + id);
        }
        return e;
    }

    private static String describe(Element e) {
        for (String attribute : new String[] {"name", "label", "value"}) {
            if (!e.getAttribute(attribute).isEmpty()) {
                return e.getNodeName() + "[" + attribute + "=" + e.getAttribute(attribute) + "]";
            }
        }
        return e.getNodeName();
    }

    private String serialize() throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
