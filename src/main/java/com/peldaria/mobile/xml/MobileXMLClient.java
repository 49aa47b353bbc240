/*
 * Loads a JS file or an XML step file and runs it in a Rhino scope where every public method of
 * the wrapped client is a global function. processScript builds that scope, then either evaluates
 * the JS text directly or hands over to processSteps, which turns each step element into a
 * one-line JS call in the same scope. Listeners added here go into the client's own eventListeners
 * list, which processSteps notifies around each step. The Rhino context entered in processScript
 * is exited whether the script succeeds or fails.
 */
package com.peldaria.mobile.xml;

import com.peldaria.ds.util.FileUtils;
import com.peldaria.mobile.MobileEventListener;
import com.peldaria.mobile.MobileEventListener.StepData;
import com.peldaria.mobile.client.BaseMobileClient;
import java.io.File;
import java.lang.reflect.Method;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs JS and XML script files against a mobile client. Scripts call the client's public methods
 * by name, such as click(button("OK")).
 */
public class MobileXMLClient {
    private final BaseMobileClient client;

    public MobileXMLClient(BaseMobileClient client) {
        this.client = client;
    }

    /**
     * Listeners go into the client's list, so listeners already registered on the client are
     * notified too.
     */
    public void addMobileEventListener(MobileEventListener listener) {
        client.eventListeners.add(listener);
    }

    public void processScript(String file, String type) throws Exception {
        // The type is checked before a Rhino context is entered, so a rejected type leaves no
        // context to exit.
        if (!"js".equals(type) && !"xml".equals(type)) {
            throw new Exception("Unsupported script type " + type);
        }
        // Context.enter binds a context to the current thread, and each enter must be matched by
        // the exit in the finally block.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // Each public method of the client becomes a global function called on the client.
            // Only method names are looked up, so no bean property getter runs here.
            Scriptable clientObject = new NativeJavaObject(scope, client, client.getClass());
            // getMethods includes inherited public methods; overloads share one name and end up as
            // one global, and Rhino picks the overload from the arguments at call time.
            for (Method method : client.getClass().getMethods()) {
                String id = method.getName();
                Object member = clientObject.get(id, clientObject);
                // Names that Rhino does not expose as a Function are skipped.
                if (member instanceof Function) {
                    scope.put(id, scope, new BaseFunction() {
                        @Override
                        public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                            // The script's thisObj is ignored and the call always goes to
                            // clientObject, so a script can write click(...) without a receiver.
                            return ((Function) member).call(c, s, clientObject, args);
                        }
                    });
                }
            }
            if ("js".equals(type)) {
                cx.evaluateString(scope, FileUtils.readFile(file), file, 1, null);
            } else {
                processSteps(cx, scope, file);
            }
        } catch (WrappedException e) {
            // A client method that threw reaches the caller as itself.
            if (e.getWrappedException() instanceof Exception) {
                throw (Exception) e.getWrappedException();
            }
            // Throwables that are not Exceptions, such as Errors, stay wrapped.
            throw e;
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs each step element in order: stepStarted, the client call, its result logged, then
     * stepCompleted. A failing step stops the script.
     */
    private void processSteps(Context cx, Scriptable scope, String file) throws Exception {
        // Only step elements are taken, at any depth, in document order.
        NodeList steps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            StepData data = new StepData();
            data.step = step.getAttribute("step");
            // An absent attribute becomes null, so it drops out of the built call.
            data.target = step.hasAttribute("target") ? step.getAttribute("target") : null;
            data.value = step.hasAttribute("value") ? step.getAttribute("value") : null;
            data.description = step.hasAttribute("description") ? step.getAttribute("description") : null;
            for (MobileEventListener listener : client.eventListeners) {
                listener.stepStarted(data);
            }
            // target is inserted as a JS expression, not as a string: step click with target
            // button("OK") gives click(button("OK")).
            String call = data.step + "(" + (data.target == null ? "" : data.target);
            if (data.value != null) {
                // value is quoted as a JSON string literal, which JS reads as a string: step
                // setText with value hi gives setText("hi"), and with a target t it gives
                // setText(t, "hi").
                call += (data.target == null ? "" : ", ") + JSONObject.quote(data.value);
            }
            Object result = cx.evaluateString(scope, call + ")", file, 1, null);
            // Void methods yield Undefined, so nothing is logged for them.
            if (result != null && !(result instanceof Undefined)) {
                String text = Context.toString(result);
                for (MobileEventListener listener : client.eventListeners) {
                    listener.log(text);
                }
            }
            // stepCompleted runs only after the call returns; an exception from evaluateString
            // leaves the step started but not completed and ends the loop.
            for (MobileEventListener listener : client.eventListeners) {
                listener.stepCompleted();
            }
        }
    }
}
