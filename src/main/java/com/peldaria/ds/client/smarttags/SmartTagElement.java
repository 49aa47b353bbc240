package com.peldaria.ds.client.smarttags;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A smart tag: the node-name parts that make a node a candidate, and the weighted rules that score
 * it. Loaded from the library JSON and written back in the same shape.
 */
public class SmartTagElement {
	public String name;
	public SmartTagType type;
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<SmartTagRule> rules = new ArrayList<SmartTagRule>();
	public boolean singleton;
	public boolean scanOnePerPage;
	public boolean scanOncePerApp;
	public boolean disabled;

	/**
	 * Rescales the rule weights so that they total 100.
	 */
	public void normalizeRules() {
		double total = 0;
		for (SmartTagRule rule : rules) {
			total += rule.weight;
		}
		for (SmartTagRule rule : rules) {
			rule.weight = rule.weight * 100 / total;
		}
	}

	/**
	 * Returns the rule with the same type and value as ruleInfo, or null.
	 */
	public SmartTagRule searchRule(JSONObject ruleInfo) throws Exception {
		String type = ruleInfo.getString("type");
		String value = ruleInfo.getString("value");
		for (SmartTagRule rule : rules) {
			if (type.equals(rule.type) && value.equals(rule.value)) {
				return rule;
			}
		}
		return null;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("type", type.toString());
		obj.put("tags", new JSONArray(tags));
		JSONArray jsonRules = new JSONArray();
		for (SmartTagRule rule : rules) {
			jsonRules.put(rule.toJSON());
		}
		obj.put("rules", jsonRules);
		obj.put("singleton", singleton);
		obj.put("scanOnePerPage", scanOnePerPage);
		obj.put("scanOncePerApp", scanOncePerApp);
		obj.put("disabled", disabled);
		return obj;
	}

	public static SmartTagElement fromJSON(JSONObject obj) throws Exception {
		SmartTagElement smartTag = new SmartTagElement();
		smartTag.name = obj.getString("name");
		smartTag.type = SmartTagType.valueOf(obj.getString("type"));
		JSONArray jsonTags = obj.getJSONArray("tags");
		for (int i = 0; i < jsonTags.length(); i++) {
			smartTag.tags.add(jsonTags.getString(i));
		}
		JSONArray jsonRules = obj.getJSONArray("rules");
		for (int i = 0; i < jsonRules.length(); i++) {
			smartTag.rules.add(SmartTagRule.fromJSON(jsonRules.getJSONObject(i)));
		}
		// The flags are optional and default to false.
		smartTag.singleton = obj.optBoolean("singleton");
		smartTag.scanOnePerPage = obj.optBoolean("scanOnePerPage");
		smartTag.scanOncePerApp = obj.optBoolean("scanOncePerApp");
		smartTag.disabled = obj.optBoolean("disabled");
		return smartTag;
	}
}
