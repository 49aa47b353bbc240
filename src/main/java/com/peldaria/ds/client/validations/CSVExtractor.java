/*
 * Builds a ValidationsWorkbench from a table read through HashDPL, with one Validation per data
 * row keyed by its EXECUTE name. Each row must fill exactly one of PASS, FAIL or TYPE, with
 * PROCESS required for TYPE and barred with PASS or FAIL, and needs non-empty EXECUTE and MATCH.
 * The first broken rule aborts the whole load with the file and row number. A text prefix on MATCH
 * picks the trigger and one on the chosen target picks the check, and when no prefix matches, both
 * fall back to JavaScript.
 */
package com.peldaria.ds.client.validations;

import com.peldaria.ds.client.smarttags.TriggerType;
import com.peldaria.ds.client.smarttags.ValidationType;
import com.peldaria.enterprise.tool.dpl.provided.HashDPL;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

public class CSVExtractor {
	public static ValidationsWorkbench fromCSVtoStags(String file) throws Exception{
		HashDPL dpl = new HashDPL();
		dpl.setup(file);
		ValidationsWorkbench st = new ValidationsWorkbench();
		// Counts data rows from 1 for the messages; it goes up before the read, so it always holds
		// the number of the row being handled.
		int row = 0;
		while (dpl.hasMoreData()) {

			row++;
			HashMap<String, String> entry = dpl.getNextData();

			String pass = entry.containsKey("PASS") ? entry.get("PASS").trim() : "";
			String fail = entry.containsKey("FAIL") ? entry.get("FAIL").trim() : "";
			String type = entry.containsKey("TYPE") ? entry.get("TYPE").trim() : "";
			String process = entry.containsKey("PROCESS") ? entry.get("PROCESS").trim() : "";
			// A missing column reads as empty, so absent and blank cells are treated alike; values
			// are trimmed before the checks.
			if (pass.isEmpty() && fail.isEmpty() && type.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". No PASS, FAIL nor TYPE value defined. Please define one.");
			if (!pass.isEmpty() && !fail.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". Both PASS and FAIL value defined. Please define only.");
			if (!pass.isEmpty() && !type.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". Both PASS and TYPE value defined. Please define only.");
			if (!fail.isEmpty() && !type.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". Both FAIL and TYPE value defined. Please define only.");
			if (!pass.isEmpty() && !process.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". Both PASS and PROCESS value defined. Please define only.");
			if (!fail.isEmpty() && !process.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". Both FAIL and PROCESS value defined. Please define only.");
			// Example: TYPE=check with an empty PROCESS fails here, while PASS=x with PROCESS=y
			// has already failed above.
			if (!type.isEmpty() && process.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". PROCESS value not defined.");

			if (!entry.containsKey("EXECUTE"))
				throw new Exception("In validations CSV " + file + " line no " + row + ". EXECUTE name not defined");
			String name = entry.get("EXECUTE").trim();
			if (name.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". EXECUTE name should not be empty");
			if (!entry.containsKey("MATCH"))
				throw new Exception("In validations CSV " + file + " line no " + row + ". MATCH value not defined");
			String match = entry.get("MATCH").trim();
			if (match.isEmpty())
				throw new Exception("In validations CSV " + file + " line no " + row + ". MATCH name should not be empty");

			Validation validation = new Validation();

			// Stored before its fields are set, so a later row with the same EXECUTE name replaces
			// this one.
			st.validations.put(name, validation);

			validation.name = name;
			if (entry.containsKey("disabled")) {
				// parseBoolean gives true only for a case-insensitive "true"; without the column
				// the field stays false.
				validation.disabled = Boolean.parseBoolean(entry.get("disabled"));
			}

			// The prefix is stripped, e.g. js:document.title leaves match as document.title.
			if (match.startsWith("js:")) {
				validation.triggerType = TriggerType.js;
				validation.match = match.substring(3);
			} else if (match.startsWith("elem:")) {
				validation.triggerType = TriggerType.element;
				validation.match = match.substring(5);
			} else if (match.startsWith("text:")) {
				validation.triggerType = TriggerType.text;
				validation.match = match.substring(5);
			} else if (match.startsWith("image:")) {
				validation.triggerType = TriggerType.image;
				validation.match = match.substring(6);
				// The remaining text is read as Base64 image data and decoded once, here at load
				// time.
				validation.imageMatch = ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(validation.match)));
			} else if (match.startsWith("always")) {
				validation.triggerType = TriggerType.always;
			} else if (match.startsWith("manual")) {
				validation.triggerType = TriggerType.manual;
			} else {
				validation.triggerType = TriggerType.js;
				validation.match = match;
			}
			String target;
			// passType records where the target came from: "fail", "pass", or the TYPE value
			// itself when PROCESS supplies it.
			if (type.isEmpty()) {
				if (pass.isEmpty()) {
					target = fail;
					validation.passType = "fail";
				} else {
					target = pass;
					validation.passType = "pass";
				}
			} else {
				target = process;
				validation.passType = type;
			}
			if (target.startsWith("js:")) {
				validation.validationType = ValidationType.js;
				validation.target = target.substring(3);
			} else if (target.startsWith("elem:")) {
				validation.validationType = ValidationType.element;
				validation.target = target.substring(5);
			} else if (target.startsWith("text:")) {
				validation.validationType = ValidationType.text;
				validation.target = target.substring(5);
			} else if (target.startsWith("enabled:")) {
				validation.validationType = ValidationType.enabled;
				validation.target = target.substring(8);
			} else if (target.startsWith("elemText:")) {
				validation.validationType = ValidationType.elementText;
				validation.target = target.substring(9);
				// LOCATOR is read only for elemText targets and stays null when the column is
				// absent.
				validation.locator = entry.get("LOCATOR");
			} else {
				validation.validationType = ValidationType.js;
				validation.target = target;
			}
		}
		return st;
	}
}
