/*
 * Tests the smart tag library and engine against JSON and page source fixtures under
 * src/test/resources. They cover loading, merging and round-tripping a library, rejecting an
 * unknown validator trigger, normalizing and self-healing rule weights, scanning iOS and Android
 * sources, and resolving tags to XPaths. Most tests start from library(), which loads library.json
 * into a new SmartTagsLibrary, so the expected values depend on that fixture's contents.
 */
package com.peldaria.ds.client.smarttags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldaria.ds.util.FileUtils;
import com.peldaria.mobile.client.BaseMobileClient;
import com.peldaria.mobile.client.MobileOS;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

public class SmartTagsTest {
    static final String LIBRARY = "src/test/resources/library.json";

    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    static String read(String name) throws Exception {
        return FileUtils.readFile("src/test/resources/" + name);
    }

    static SmartTagsLibrary library() throws Exception {
        SmartTagsLibrary library = new SmartTagsLibrary();
        library.addLibrary(LIBRARY);
        return library;
    }

    @Test
    public void loadsMergesSavesAndReloadsALibrary() throws Exception {
        SmartTagsLibrary library = library();
        // The merged JSON adds Link, which is disabled, and Tab. The expected name set contains
        // Tab but not Link, so getSmartTagsNames leaves out disabled tags.
        library.addLibrary(new JSONObject("{\"smartTags\": [{\"name\": \"Link\", \"type\": \"Navigation\", \"tags\": [\"Link\"],"
                + " \"disabled\": true, \"rules\": []}, {\"name\": \"Tab\", \"type\": \"Tab\", \"tags\": [\"Tab\"], \"rules\": []}],"
                + " \"customTags\": [\"Footer\"]}"));
        assertEquals(50, library.threshold, 0);
        assertEquals(new HashSet<>(Arrays.asList("Button", "Header", "Spinner", "Tab")), new HashSet<>(library.getSmartTagsNames()));
        assertEquals("Tab", library.getSmartTags(SmartTagType.Tab).get(0).name);
        // Navigation is empty because its only tag, Link, is disabled.
        assertTrue(library.getSmartTags(SmartTagType.Navigation).isEmpty());

        // Writing toJSON to a temporary file and reading it back through the path overload checks
        // that each part of the library survives the round trip.
        File saved = File.createTempFile("library", ".json");
        Files.writeString(saved.toPath(), library.toJSON().toString());
        SmartTagsLibrary reloaded = new SmartTagsLibrary();
        reloaded.addLibrary(saved.getPath());
        assertEquals(library.smartTags.keySet(), reloaded.smartTags.keySet());
        assertEquals(50, reloaded.threshold, 0);
        // Banner comes from the fixture and Footer from the merge, and they come back in that
        // order.
        assertEquals(Arrays.asList("Banner", "Footer"), reloaded.customTags);
        assertEquals("tap", reloaded.actions.get("tap").name);
        assertEquals(ExtractionType.elementText, reloaded.extractors.get("title").type);
        assertEquals(OperatorType.notEquals, reloaded.validators.get("hasTitle").operator);
        assertTrue(reloaded.smartTags.get("Header").singleton);
        // Link was disabled only in the merged JSON, so this shows that the disabled flag is
        // written out and read back.
        assertTrue(reloaded.smartTags.get("Link").disabled);
    }

    @Test
    public void aValidatorWithAnUnknownWhenFailsTheLoad() throws Exception {
        JSONObject json = new JSONObject(read("library.json"));
        // An unrecognized when on the first validator must make addLibrary throw this exact
        // message, trailing space included.
        json.getJSONArray("validators").getJSONObject(0).put("when", "later");
        try {
            new SmartTagsLibrary().addLibrary(json);
            fail();
        } catch (Exception e) {
            assertEquals("Your library contains an unsupported trigger time. Check/update validation: hasTitle is using later. ", e.getMessage());
        }
    }

    @Test
    public void normalizeRulesScalesWeightsToAHundred() throws Exception {
        SmartTagsLibrary library = library();
        SmartTagElement button = library.smartTags.get("Button");
        // The weights 3 and 1 total 4, so normalization gives 3*100/4 = 75 and 1*100/4 = 25.
        button.rules.get(0).weight = 3;
        button.rules.add(SmartTagRule.fromJSON(new JSONObject("{\"type\": \"csv\", \"value\": \"Login\", \"weight\": 1}")));
        library.normalizeRules();
        assertEquals(75, button.rules.get(0).weight, 1e-9);
        assertEquals(25, button.rules.get(1).weight, 1e-9);
    }

    @Test
    public void selfHealingReweightsDropsAndAddsRules() throws Exception {
        SmartTagsLibrary library = library();
        SmartTagElement button = library.smartTags.get("Button");
        button.rules.get(0).weight = 2;
        button.rules.add(SmartTagRule.fromJSON(new JSONObject("{\"type\": \"csv\", \"value\": \"Login\", \"weight\": 0.05}")));
        // The report's second entry has neither a smartTagName nor any rules, and the call still
        // succeeds.
        library.selfHealSmartTags(new JSONArray("[{\"smartTagName\": \"Button\", \"rules\": ["
                + "{\"type\": \"equalsXPath\", \"value\": \"self::*[@enabled='true']\", \"weight\": 0, \"successes\": 3},"
                + "{\"type\": \"csv\", \"value\": \"Login\", \"weight\": 0, \"successes\": 0},"
                + "{\"type\": \"csv\", \"value\": \"Sign in\", \"weight\": 1, \"successes\": 1}]}, {\"rules\": []}]"));
        // 2 + 3*3 = 11, 0.05 stays, the new rule becomes 1 + 2 = 3: 11 and 3 out of 14.05 stay.
        assertEquals(2, button.rules.size());
        // Login, with zero successes, is dropped, and Sign in, which was not in the list, is
        // appended after the first rule.
        assertEquals("Sign in", button.rules.get(1).value);
        // Once Login's 0.05 is gone the total is 11 + 3 = 14, so the weights become 1100/14 and
        // 300/14.
        assertEquals(100 * 11 / 14.0, button.rules.get(0).weight, 1e-9);
        assertEquals(100 * 3 / 14.0, button.rules.get(1).weight, 1e-9);
        // At five rules an unknown rule is passed over, and the rest of the report still applies.
        for (String value : new String[] {"A", "B", "C"}) {
            button.rules.add(SmartTagRule.fromJSON(new JSONObject("{\"type\": \"csv\", \"value\": \"" + value + "\", \"weight\": 1}")));
        }
        // New is not among the five rules, so it is passed over, while A's single success still
        // applies.
        library.selfHealSmartTag(button, new JSONArray("[{\"type\": \"csv\", \"value\": \"New\", \"weight\": 1, \"successes\": 1},"
                + "{\"type\": \"csv\", \"value\": \"A\", \"weight\": 1, \"successes\": 1}]"));
        // The count stays at five because New was not added.
        assertEquals(5, button.rules.size());
        // B, which is not in this report, keeps its weight, and A ends at three times B's weight.
        assertEquals(3 * button.rules.get(3).weight, button.rules.get(2).weight, 1e-9);
    }

    @Test
    public void scansAnIOSPageSource() throws Exception {
        SmartTagEngine engine = new SmartTagEngine(library());
        engine.setType(MobileOS.iOS);
        JSONArray tags = engine.getAllSmartTags(read("ios-page.xml"));
        // Exactly three tags come back: Header and the Login and Cancel buttons; the loop below
        // checks that no Spinner appears.
        assertEquals(3, tags.length());
        JSONObject header = find(tags, "Header()");
        // The singleton Header gets an elementId made of its tag name followed by _singleton.
        assertEquals("Header_singleton", header.getString("elementId"));
        assertEquals(80, header.getInt("y"));
        assertEquals(375, header.getInt("w"));
        JSONObject login = find(tags, "Button(\"Login\")");
        assertEquals("Action", login.getString("type"));
        assertEquals(1, login.getJSONArray("rules").length());
        // Login's box is read as x 10, y 20, width 100 and height 40.
        assertEquals(Arrays.asList(10, 20, 100, 40), Arrays.asList(login.getInt("x"), login.getInt("y"), login.getInt("w"), login.getInt("h")));
        assertTrue(find(tags, "Button(\"Cancel\")") != null);
        for (int i = 0; i < tags.length(); i++) {
            assertFalse(tags.getJSONObject(i).getString("smartTagName").equals("Spinner"));
        }
    }

    @Test
    public void scansAnAndroidPageSourceWithBounds() throws Exception {
        SmartTagEngine engine = new SmartTagEngine(library());
        engine.setType(MobileOS.Android);
        JSONArray tags = engine.getAllSmartTags(read("android-page.xml"));
        assertEquals(1, tags.length());
        JSONObject go = tags.getJSONObject(0);
        assertEquals("Button", go.getString("smartTagName"));
        // Android bounds are reported under the same x, y, w and h keys as the iOS attributes.
        assertEquals(Arrays.asList(0, 63, 1080, 147), Arrays.asList(go.getInt("x"), go.getInt("y"), go.getInt("w"), go.getInt("h")));
    }

    @Test
    public void resolvesSmartTagsToXPaths() throws Exception {
        SmartTagEngine engine = new SmartTagEngine(library());
        engine.setType(MobileOS.iOS);
        String source = read("ios-page.xml");
        // Candidates are visited last to first, so ties put Cancel before Login.
        assertEquals("//XCUIElementTypeApplication/XCUIElementTypeButton[2]", engine.getXPathFromSmartTag(source, "Button", 0));
        assertEquals("//XCUIElementTypeApplication/XCUIElementTypeButton", engine.getXPathFromSmartTag(source, "Button", 1));
        // Index 2 is past the two Button matches, so the result is null.
        assertNull(engine.getXPathFromSmartTag(source, "Button", 2));
        // Looking up by value, loginButton resolves to the Login button. Help gives null from
        // getXPathFromSmartTag, yet findTagXPath still finds the third button.
        assertEquals("//XCUIElementTypeApplication/XCUIElementTypeButton", engine.getXPathFromSmartTag(source, "Button", "loginButton"));
        assertNull(engine.getXPathFromSmartTag(source, "Button", "Help"));
        assertEquals("//XCUIElementTypeApplication/XCUIElementTypeButton[3]", engine.findTagXPath(source, "Button", "Help"));

        Document doc = BaseMobileClient.parseDocument(source);
        assertEquals("Cancel", engine.getNode(doc, "//XCUIElementTypeButton[2]").getAttributes().getNamedItem("name").getNodeValue());
        // firstInstance finds the first element by attribute value, and getXPath builds its path
        // starting from the application element.
        assertEquals("//XCUIElementTypeApplication/XCUIElementTypeStaticText", SmartTagEngine.getXPath(engine.firstInstance("value", "Welcome", doc)));
        // A value that contains both kinds of quote still forms a query, which simply matches
        // nothing here.
        assertNull(engine.firstInstance("name", "a'b\"c", doc));
    }

    @Test
    public void fractionalRuleWeightsAddUpToTheThreshold() throws Exception {
        SmartTagsLibrary library = library();
        SmartTagElement button = library.smartTags.get("Button");
        button.rules.get(0).weight = 24.6;
        button.rules.add(SmartTagRule.fromJSON(new JSONObject("{\"type\": \"equalsXPath\", \"value\": \"self::*[@name='Login']\", \"weight\": 25.6}")));
        SmartTagEngine engine = new SmartTagEngine(library);
        engine.setType(MobileOS.iOS);
        // Only Login meets both rules, and 24.6 + 25.6 reaches the threshold of 50.
        assertEquals("//XCUIElementTypeApplication/XCUIElementTypeButton", engine.getXPathFromSmartTag(read("ios-page.xml"), "Button", 0));
        // Only one button passes both rules, so index 1 gives null.
        assertNull(engine.getXPathFromSmartTag(read("ios-page.xml"), "Button", 1));
    }

    /**
     * Returns the first tag whose name matches exactly, or null when none does.
     */
    static JSONObject find(JSONArray tags, String name) {
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getJSONObject(i).getString("name").equals(name)) {
                return tags.getJSONObject(i);
            }
        }
        return null;
    }
}
