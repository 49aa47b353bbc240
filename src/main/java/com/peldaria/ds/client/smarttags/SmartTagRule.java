/*
 * A weighted rule of a smart tag: type selects the check in SmartTagEngine.validRule, and weight
 * is added to a node's score when the rule holds. fromJSON does not read successes or failures, so
 * a reloaded rule starts both at zero.
 */
package com.peldaria.ds.client.smarttags;

import org.json.JSONObject;

public class SmartTagRule {
	public String type;
	public String value;
	public double weight;
	public int successes = 0;
	public int failures = 0;

	public JSONObject toJSON() throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("type", type);
		obj.put("value", value);
		obj.put("weight", weight);
		obj.put("successes", successes);
		obj.put("failures", failures);
		return obj;
	}
	
	public static SmartTagRule fromJSON(JSONObject obj) throws Exception {
		SmartTagRule rule = new SmartTagRule();
		rule.type = obj.getString("type");
		rule.value = obj.getString("value");
		rule.weight = obj.getDouble("weight");
		return rule;
	}
}
