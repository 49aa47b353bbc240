/*
 * Describes one extraction: fromJSON reads a library entry into the public fields, and toJSON
 * writes them back, leaving out type, value and postprocessing when unset. An empty value or
 * postprocessing string is read as absent, so it does not survive a round trip.
 */
package com.peldaria.ds.client.smarttags;

import org.json.JSONObject;

public class SmartTagExtractor {
	public String name;
	public boolean disabled;
	public WhenShouldEval when;
	public ExtractionType type;
	public String value;
	public String variable;
	public String postprocessing;

	/**
	 * when is written unconditionally, so it must be set before serializing.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("disabled", disabled);
		obj.put("when", when.toString());
		if (type != null) {
			obj.put("type", type.toString());
		}
		if (value != null) {
			obj.put("value", value);
		}
		obj.put("variable", variable);
		if (postprocessing != null && !postprocessing.isEmpty()) {
			obj.put("postprocessing", postprocessing);
		}
		return obj;
	}

	public static SmartTagExtractor fromJSON(JSONObject obj) throws Exception {
		SmartTagExtractor extractor = new SmartTagExtractor();
		extractor.name = obj.getString("name");
		extractor.disabled = obj.getBoolean("disabled");
		try {
			// An unknown when name is rethrown with the extractor's name and the offending text.
			// name, disabled and variable are required, because getString and getBoolean throw on
			// missing keys.
			extractor.when = WhenShouldEval.valueOf(obj.getString("when"));
		} catch (Exception e) {
			throw new Exception("Your library contains an unsupported trigger time. Check/update validation: " + extractor.name + " is using " + obj.getString("when") + ".");
		}
		if (obj.has("type")) {
			// Unlike when, an unknown type name propagates from valueOf without being rewrapped.
			extractor.type = ExtractionType.valueOf(obj.getString("type"));
		}
		if (obj.has("value")) {
			String value = obj.getString("value");
			if (!value.isEmpty()) {
				extractor.value = value;
			}
		}
		extractor.variable = obj.getString("variable");

		if (obj.has("postprocessing")) {
			String postprocessing = obj.getString("postprocessing");
			if (!postprocessing.isEmpty()) {
				extractor.postprocessing = postprocessing;
			}
		}
		return extractor;
	}
}
