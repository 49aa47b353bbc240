/*
 * Collects validations and custom actions by name from a workbench, a JSON object or a JSON file.
 * Merging puts incoming entries over existing ones with the same name. toJSON writes both maps as
 * arrays in HashMap order, and fromJSON reads them back, where a repeated name in an array keeps
 * the later entry.
 */
package com.peldaria.ds.client.validations;

import com.peldaria.ds.util.FileUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationsWorkbench {

	public final HashMap<String, Validation> validations = new HashMap<String, Validation>();
	public final HashMap<String, CustomAction> customActions = new HashMap<String, CustomAction>();

	public void addLibrary(ValidationsWorkbench library) {
		validations.putAll(library.validations);
		customActions.putAll(library.customActions);
	}

	public void addLibrary(JSONObject obj) throws Exception {
		addLibrary(ValidationsWorkbench.fromJSON(obj));
	}

	/**
	 * Parsing builds a separate workbench first, so a read or parse error leaves this one
	 * unchanged.
	 */
	public void addLibrary(String file) throws Exception {
		addLibrary(new JSONObject(FileUtils.readFile(file)));
	}

	public JSONObject toJSON() throws Exception  {
		JSONObject jsonObj = new JSONObject();

		JSONArray jsonValidations = new JSONArray();
		jsonObj.put("validations", jsonValidations);
		// Both arrays are written even when empty, so the output always has both keys.
		if(!validations.isEmpty())
			for (Validation validation : validations.values()) {
				jsonValidations.put(validation.toJSON());
			}

		JSONArray jsonCustomAction = new JSONArray();
		jsonObj.put("customActions", jsonCustomAction);
		if(!customActions.isEmpty())
			for (CustomAction customAction : customActions.values()) {
				jsonCustomAction.put(customAction.toJSON());
			}
		return jsonObj;
	}

	public static ValidationsWorkbench fromJSON(JSONObject obj) throws Exception {
		ValidationsWorkbench library = new ValidationsWorkbench();

		if (obj.has("customActions")) {
			JSONArray jsonCustomActions = obj.getJSONArray("customActions");
			for (int i = 0; i < jsonCustomActions.length(); i++) {
				CustomAction customAction = CustomAction.fromJSON(jsonCustomActions.getJSONObject(i));
				library.customActions.put(customAction.name, customAction);
			}
		}
		if (obj.has("validations")) {
			JSONArray jsonValidations = obj.getJSONArray("validations");
			for (int i = 0; i < jsonValidations.length(); i++) {
				Validation validation = Validation.fromJSON(jsonValidations.getJSONObject(i));
				library.validations.put(validation.name, validation);
			}
		}
		return library;
	}
}
