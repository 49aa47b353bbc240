package com.peldaria.ds.client.smarttags;

import org.json.JSONObject;

/**
 * Named action loaded from the smart tag library and written back in the same JSON shape.
 */
public class SmartTagAction {
	public String name;

	public JSONObject toJSON() throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		return obj;
	}

	public static SmartTagAction fromJSON(JSONObject obj) throws Exception {
		SmartTagAction action = new SmartTagAction();
		action.name = obj.getString("name");
		return action;
	}
}
