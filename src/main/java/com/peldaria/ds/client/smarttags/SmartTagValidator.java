/*
 * Describes a validation check: fromJSON fills the public fields from a library entry, and toJSON
 * writes back name, disabled and when, plus whichever optional fields are set. Optional string
 * fields given as empty strings stay null, so they are dropped on the next toJSON.
 */
package com.peldaria.ds.client.smarttags;

import org.json.JSONObject;

public class SmartTagValidator {
	/**
	 * Read from the optional where key in fromJSON, where an empty string leaves the field null
	 * instead of reaching valueOf.
	 */
	public enum WhereShouldVerify {
		presentWholePage,
		notPresentWholePage,
		locator;
	}
	public String name;
	public boolean disabled;
	public WhenShouldEval when;
	public ExtractionType type;
	public String value;
	public String target;
	public OperatorType operator;
	public WhereShouldVerify where;
	public String locator;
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
		if (target != null) {
			obj.put("target", target);
		}
		if (operator != null) {
			obj.put("operator", operator.toString());
		}
		if (where != null) {
			obj.put("where", where.toString());
		}
		if (locator != null) {
			obj.put("locator", locator);
		}	
		if (postprocessing != null && !postprocessing.isEmpty()) {
			obj.put("postprocessing", postprocessing);
		}
		return obj;
	}
	
	public static SmartTagValidator fromJSON(JSONObject obj) throws Exception {
		SmartTagValidator validator = new SmartTagValidator();
		validator.name = obj.getString("name");
		validator.disabled = obj.getBoolean("disabled");
		try {
			// An unknown when name is rethrown with this validator's name and the offending text.
			validator.when = WhenShouldEval.valueOf(obj.getString("when"));
		} catch (Exception e) {
			throw new Exception("Your library contains an unsupported trigger time. Check/update validation: " + validator.name + " is using " + obj.getString("when") + ". ");
		}
		if (obj.has("type")) {
			String type = obj.getString("type");
			if (!type.isEmpty()) {
				// An empty type is skipped rather than passed to valueOf, which would throw on it.
				validator.type = ExtractionType.valueOf(obj.getString("type"));
			}	
		}
		if (obj.has("value")) {
			String value = obj.getString("value");
			if (!value.isEmpty()) {
				validator.value = value;
			}
			
		}
		if (obj.has("target")) {
			String target = obj.getString("target");
			if (!target.isEmpty()) {
				validator.target = target;
			}
			
		}
		// operator is required: a missing key or an unknown name throws, unlike the optional
		// fields around it.
		validator.operator = OperatorType.valueOf(obj.getString("operator"));
		if (obj.has("where")) {
			String where = obj.getString("where");
			if (!where.isEmpty()) {
				validator.where = WhereShouldVerify.valueOf(where);
			}
		}
		if (obj.has("locator")) {
			String locator = obj.getString("locator");
			if (!locator.isEmpty()) {
				validator.locator = locator;
			}
		}
		if (obj.has("postprocessing")) {
			String postprocessing = obj.getString("postprocessing");
			if (!postprocessing.isEmpty()) {
				validator.postprocessing = postprocessing;
			}
		}
		return validator;
	}
}
