/*
 * Tests that validations load from a CSV file and from JSON, and survive a write and reload. Each
 * CSV test writes its text to a temporary file with csv, because CSVExtractor.fromCSVtoStags takes
 * a path, and then reads the result from the workbench's validations map, keyed by the EXECUTE
 * name. The valid-CSV test compares five parsed fields per row through check. The invalid-CSV test
 * expects each message to be prefixed with the file path and the failing row number. The JSON test
 * loads a workbench, checks the decoded images and matchId, writes toJSON to a file, reloads it by
 * path and probes getFormatImage.
 */
package com.peldaria.ds.client.validations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.peldaria.ds.client.smarttags.TriggerType;
import com.peldaria.ds.client.smarttags.ValidationType;
import com.peldaria.enterprise.util.Pair;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;

public class ValidationsTest {

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so tests can carry a real image
     * payload whose decoded size is known; png(3, 2) decodes back to width 3.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Files.writeString writes UTF-8. The file is left in the temp directory, and its path also
     * appears in the expected error messages.
     */
    static String csv(String text) throws Exception {
        File file = File.createTempFile("validations", ".csv");
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void readsValidationsFromCSV() throws Exception {
        // The Base64 text goes into the CSV after "image:", and the parser must decode it into
        // v4.imageMatch, whose width of 3 is checked below.
        String image = Base64.getEncoder().encodeToString(png(3, 2));
        // The rows cover the MATCH prefixes js:, elem:, text: and image:, the bare words always
        // and manual, and a MATCH with no prefix (v7), which is read as js. They also cover PASS
        // versus FAIL, TYPE warn with PROCESS, and a quoted FAIL value whose comma must survive.
        ValidationsWorkbench workbench = CSVExtractor.fromCSVtoStags(csv("EXECUTE,MATCH,PASS,FAIL,TYPE,PROCESS,LOCATOR,disabled\n"
                + "v1,js:a==1,js:b==2,,,,,\n"
                + "v2,elem:#login,,elem:#error,,,,\n"
                + "v3,text:Welcome,,,warn,text:Hello,,\n"
                + "v4,image:" + image + ",enabled:#ok,,,,,true\n"
                + "v5,always,elemText:Hi,,,,#title,\n"
                + "v6,manual,x > 1,,,,,\n"
                + "v7,y == 2,,\"z, 3\",,,,\n"));
        // Seven rows in the text give seven entries, so no row is dropped or merged.
        assertEquals(7, workbench.validations.size());
        check(workbench.validations.get("v1"), TriggerType.js, "a==1", ValidationType.js, "b==2", "pass");
        check(workbench.validations.get("v2"), TriggerType.element, "#login", ValidationType.element, "#error", "fail");
        check(workbench.validations.get("v3"), TriggerType.text, "Welcome", ValidationType.text, "Hello", "warn");
        Validation v4 = workbench.validations.get("v4");
        // The match for an image trigger is the Base64 text itself. The "true" in the disabled
        // column must set v4.disabled.
        check(v4, TriggerType.image, image, ValidationType.enabled, "#ok", "pass");
        assertEquals(3, v4.imageMatch.getWidth());
        assertEquals(true, v4.disabled);
        Validation v5 = workbench.validations.get("v5");
        // Triggers always and manual take no value, so match is expected to be null. The LOCATOR
        // column ends up in v5.locator.
        check(v5, TriggerType.always, null, ValidationType.elementText, "Hi", "pass");
        assertEquals("#title", v5.locator);
        check(workbench.validations.get("v6"), TriggerType.manual, null, ValidationType.js, "x > 1", "pass");
        check(workbench.validations.get("v7"), TriggerType.js, "y == 2", ValidationType.js, "z, 3", "fail");
    }

    /**
     * Compares trigger type, match, validation type, target and passType. PASS rows give "pass",
     * FAIL rows "fail", and a TYPE value is used as the passType itself ("warn" for v3).
     */
    static void check(Validation v, TriggerType trigger, String match, ValidationType type, String target, String passType) {
        assertEquals(trigger, v.triggerType);
        assertEquals(match, v.match);
        assertEquals(type, v.validationType);
        assertEquals(target, v.target);
        assertEquals(passType, v.passType);
    }

    @Test
    public void eachBadCSVRowFailsWithItsMessage() throws Exception {
        // Each pair is the CSV text and the message suffix it must produce. The last case has a
        // valid first row, so the failure is reported on row 2.
        String[][] cases = {
            {"EXECUTE,MATCH,PASS\nv1,js:a,", "No PASS, FAIL nor TYPE value defined. Please define one."},
            {"EXECUTE,MATCH,PASS,FAIL\nv1,js:a,b,c", "Both PASS and FAIL value defined. Please define only."},
            {"EXECUTE,MATCH,PASS,TYPE\nv1,js:a,b,c", "Both PASS and TYPE value defined. Please define only."},
            {"EXECUTE,MATCH,FAIL,TYPE\nv1,js:a,b,c", "Both FAIL and TYPE value defined. Please define only."},
            {"EXECUTE,MATCH,PASS,PROCESS\nv1,js:a,b,c", "Both PASS and PROCESS value defined. Please define only."},
            {"EXECUTE,MATCH,FAIL,PROCESS\nv1,js:a,b,c", "Both FAIL and PROCESS value defined. Please define only."},
            {"EXECUTE,MATCH,TYPE\nv1,js:a,b", "PROCESS value not defined."},
            {"MATCH,PASS\njs:a,b", "EXECUTE name not defined"},
            {"EXECUTE,MATCH,PASS\n ,js:a,b", "EXECUTE name should not be empty"},
            {"EXECUTE,PASS\nv1,b", "MATCH value not defined"},
            {"EXECUTE,MATCH,PASS\nv1,js:a,b\nv2, ,b", "MATCH name should not be empty"},
        };
        for (String[] c : cases) {
            String file = csv(c[0]);
            try {
                CSVExtractor.fromCSVtoStags(file);
                // fail throws an AssertionError, which is an Error and so escapes the catch of
                // Exception below; a CSV that parses without complaint therefore fails the test.
                fail(c[1]);
            } catch (Exception e) {
                // The data row number counts from 1 after the header. Two lines give row 1; the
                // last case has three lines and gives row 2.
                int row = c[0].split("\n").length - 1;
                assertEquals("In validations CSV " + file + " line no " + row + ". " + c[1], e.getMessage());
            }
        }
    }

    @Test
    public void loadsAWorkbenchFromJSON() throws Exception {
        String image = Base64.getEncoder().encodeToString(png(4, 5));
        // Two validations and one custom action. "logo" uses the same image for match and target.
        // "title" has no match but has a locator, and its passType is "fail".
        JSONObject json = new JSONObject()
                .put("validations", new org.json.JSONArray()
                        .put(new JSONObject().put("name", "logo").put("disabled", false).put("validationType", "image")
                                .put("triggerType", "image").put("passType", "pass").put("match", image).put("target", image))
                        .put(new JSONObject().put("name", "title").put("disabled", false).put("validationType", "elementText")
                                .put("triggerType", "always").put("passType", "fail").put("target", "Hi").put("locator", "#title")))
                .put("customActions", new org.json.JSONArray().put(new JSONObject().put("name", "login").put("content", "click()")));
        ValidationsWorkbench workbench = new ValidationsWorkbench();
        workbench.addLibrary(json);
        Validation logo = workbench.validations.get("logo");
        assertEquals(4, logo.imageMatch.getWidth());
        assertEquals(5, logo.imageTarget.getHeight());
        // For the image trigger, matchId is the sum of the trigger's hashCode and the match text's
        // hashCode.
        assertEquals(TriggerType.image.hashCode() + image.hashCode(), logo.matchId());
        Validation title = workbench.validations.get("title");
        assertEquals("#title", title.locator);
        // An enabled "always" validation has matchId 1, and setting disabled makes it 0. The
        // disabled flag set here must also survive the reload below.
        assertEquals(1, title.matchId());
        title.disabled = true;
        assertEquals(0, title.matchId());

        // Round trip: toJSON is written to disk and read back through the path overload of
        // addLibrary. The reload must keep the disabled flag and the custom action content, and
        // leave the absent match null.
        File file = File.createTempFile("workbench", ".json");
        Files.writeString(file.toPath(), workbench.toJSON().toString());
        ValidationsWorkbench reloaded = new ValidationsWorkbench();
        reloaded.addLibrary(file.getPath());
        assertEquals(true, reloaded.validations.get("title").disabled);
        assertEquals("click()", reloaded.customActions.get("login").content);
        assertNull(reloaded.validations.get("title").match);

        // getFormatImage returns the format name and the decoded image; a 6x7 PNG gives "png" and
        // height 7.
        Pair<String, BufferedImage> format = logo.getFormatImage(png(6, 7));
        assertEquals("png", format.first);
        assertEquals(7, format.second.getHeight());
        try {
            // Three bytes that no ImageIO reader accepts must raise a RuntimeException with this
            // exact message.
            logo.getFormatImage(new byte[] {1, 2, 3});
            fail();
        } catch (RuntimeException e) {
            assertEquals("No readers found!", e.getMessage());
        }
    }
}
