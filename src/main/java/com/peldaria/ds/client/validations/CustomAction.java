/*
 * A named content block that round-trips through JSON with the keys name and content; fromJSON
 * throws if either key is missing.
 */
package com.peldaria.ds.client.validations;

import org.json.JSONObject;

public class CustomAction {
	public String name;
	public String content;

	public JSONObject toJSON() throws Exception {
		JSONObject jsonCustomAction = new JSONObject();
		jsonCustomAction.put("name", name);
		jsonCustomAction.put("content", content);
		return jsonCustomAction;
	}

	public static CustomAction fromJSON(JSONObject obj) throws Exception {
		CustomAction customAction = new CustomAction();
		customAction.name = obj.getString("name");
		customAction.content = obj.getString("content");
		return customAction;
	}
}
