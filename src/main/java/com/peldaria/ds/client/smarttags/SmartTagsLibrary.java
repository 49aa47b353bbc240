/*
 * Holds named smart tags, actions, extractors and validators, plus custom tag strings and a weight
 * threshold, read from JSON. fromJSON builds a fresh library, and addLibrary lays it over this
 * one, so entries with an existing name replace the old ones. toJSON writes all five collections
 * back out. selfHealSmartTags takes per-rule success counts for named tags and raises the weights
 * of matched or newly added rules. It then rescales that tag's weights to sum to 100, dropping
 * rules that fall below 1.
 */
package com.peldaria.ds.client.smarttags;

import com.peldaria.ds.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartTagsLibrary {

	public final HashMap<String,SmartTagElement> smartTags = new HashMap<String,SmartTagElement>();
	public final HashMap<String,SmartTagAction> actions = new HashMap<String,SmartTagAction>();
	public final HashMap<String,SmartTagExtractor> extractors = new HashMap<String,SmartTagExtractor>();
	public final HashMap<String,SmartTagValidator> validators = new HashMap<String,SmartTagValidator>();
	public final ArrayList<String> customTags = new ArrayList<String>();
	/**
	 * Zero means unset: fromJSON stores 0.0 when the key is absent, and addLibrary then keeps the
	 * current value.
	 */
	public double threshold;

	public void addLibrary(SmartTagsLibrary library) {
		if (library.threshold != 0)
			threshold = library.threshold;
		smartTags.putAll(library.smartTags);
		actions.putAll(library.actions);
		extractors.putAll(library.extractors);
		validators.putAll(library.validators);
		// customTags is a list, so merging the same library twice duplicates its entries, while
		// the maps just overwrite.
		customTags.addAll(library.customTags);
	}

	public void addLibrary(JSONObject obj) throws Exception {
		addLibrary(SmartTagsLibrary.fromJSON(obj));
	}

	public void addLibrary(String file) throws Exception {
		addLibrary(new JSONObject(FileUtils.readFile(file)));
	}

	public void normalizeRules() {
		for (SmartTagElement element : smartTags.values()) {
			element.normalizeRules();
		}
	}

	public JSONObject toJSON() throws Exception  {
		JSONObject jsonObj = new JSONObject();

		jsonObj.put("threshold", threshold);

		JSONArray jsonSmartTags = new JSONArray();
		jsonObj.put("smartTags", jsonSmartTags);
		if(!smartTags.isEmpty())
			for (SmartTagElement smartTag : smartTags.values()) {
				jsonSmartTags.put(smartTag.toJSON());
			}

		JSONArray jsonActions = new JSONArray();
		jsonObj.put("actions", jsonActions);
		if(!actions.isEmpty())
			for (SmartTagAction action : actions.values()) {
				jsonActions.put(action.toJSON());
			}

		JSONArray jsonExtractors = new JSONArray();
		jsonObj.put("extractors", jsonExtractors);
		if(!extractors.isEmpty())
			for (SmartTagExtractor extractor : extractors.values()) {
				jsonExtractors.put(extractor.toJSON());
			}

		JSONArray jsonValidators = new JSONArray();
		jsonObj.put("validators", jsonValidators);
		if(!validators.isEmpty())
			for (SmartTagValidator validator : validators.values()) {
				jsonValidators.put(validator.toJSON());
			}

		JSONArray jsonCustomTags = new JSONArray();
		jsonObj.put("customTags", jsonCustomTags);
		if(!customTags.isEmpty())
			for (String customTag : customTags) {
				jsonCustomTags.put(customTag);
			}

		return jsonObj;
	}

	public ArrayList<String> getSmartTagsNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (SmartTagElement elem : smartTags.values()) {
			if (!elem.disabled)
				names.add(elem.name);
		}
		return names;
	}

	public ArrayList<SmartTagElement> getSmartTags(SmartTagType type) {
		ArrayList<SmartTagElement> elements = new ArrayList<SmartTagElement>();
		for (SmartTagElement elem : smartTags.values()) {
			if (elem.type.equals(type) && !elem.disabled)
				elements.add(elem);
		}
		return elements;
	}

	public static SmartTagsLibrary fromJSON(JSONObject obj) throws Exception {
		StringBuilder libraryErrors = new StringBuilder();
		SmartTagsLibrary library = new SmartTagsLibrary();

		if (obj.has("threshold"))
			library.threshold = obj.getDouble("threshold");
		else
			library.threshold = 0.0;

		if (obj.has("smartTags")) {
			JSONArray jsonSmartTags = obj.getJSONArray("smartTags");
			// Walks backwards, so when two smart tags or actions share a name, the one earlier in
			// the JSON is put last and wins; extractors and validators run forwards, where the
			// later entry wins.
			for (int i = jsonSmartTags.length() - 1; i >= 0; i--) {
				SmartTagElement smartTag = SmartTagElement.fromJSON(jsonSmartTags.getJSONObject(i));
				library.smartTags.put(smartTag.name, smartTag);
			}
		}

		if (obj.has("actions")) {
			JSONArray jsonActions = obj.getJSONArray("actions");
			for (int i = jsonActions.length() - 1; i >= 0; i--) {
				SmartTagAction action = SmartTagAction.fromJSON(jsonActions.getJSONObject(i));
				library.actions.put(action.name, action);
			}
		}

		if (obj.has("extractors")) {
			JSONArray jsonExtractors = obj.getJSONArray("extractors");
			for (int i = 0; i < jsonExtractors.length(); i++) {
				SmartTagExtractor extractor = SmartTagExtractor.fromJSON(jsonExtractors.getJSONObject(i));
				library.extractors.put(extractor.name, extractor);
			}
		}

		if (obj.has("validators")) {
			JSONArray jsonValidators = obj.getJSONArray("validators");
			for (int i = 0; i < jsonValidators.length(); i++) {
				try {
					SmartTagValidator validator = SmartTagValidator.fromJSON(jsonValidators.getJSONObject(i));
					library.validators.put(validator.name, validator);
				} catch (Exception e) {
					libraryErrors.append(e.getMessage());
				}
			}
		}
		if (obj.has("customTags")) {
			JSONArray jsonCustomTags = obj.getJSONArray("customTags");
			for (int i = 0; i < jsonCustomTags.length(); i++) {
				String customTag = jsonCustomTags.getString(i);
				library.customTags.add(customTag);
			}
		}
		// Messages are joined with no separator; any collected error discards the library,
		// including the sections that parsed.
		if (libraryErrors.length() > 0)
			throw new Exception(libraryErrors.toString());
		return library;
	}

	public void selfHealSmartTags(JSONArray array) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			JSONObject smartTagInfo = array.getJSONObject(i);
			if (smartTagInfo.has("smartTagName")) {
				// The name is looked up only in this library; whenever smartTagName is present,
				// rules must be too, or getJSONArray throws.
				SmartTagElement smartTag = smartTags.get(smartTagInfo.getString("smartTagName"));
				JSONArray ruleResults = smartTagInfo.getJSONArray("rules");
				selfHealSmartTag(smartTag, ruleResults);
			}
		}
	}

	/**
	 * Synchronized on the library so weight updates from concurrent reports do not interleave; the
	 * element's rules list is changed in place.
	 */
	public synchronized void selfHealSmartTag(SmartTagElement smartTag, JSONArray ruleResults) throws Exception {
		double totalWeight = 0;
		for (int i = 0; i < ruleResults.length(); i++) {
			JSONObject ruleInfo = ruleResults.getJSONObject(i);
			SmartTagRule rule = smartTag.searchRule(ruleInfo);
			// An unmatched result becomes a new rule only while the tag has fewer than 5 rules;
			// otherwise it is skipped.
			if (rule == null && smartTag.rules.size() < 5) {
				rule = SmartTagRule.fromJSON(ruleInfo);
				smartTag.rules.add(rule);
			}
			if (rule == null) {
				continue;
			}
			int successes = ruleInfo.getInt("successes");
			// Example: weight 2 with 3 successes becomes 2 + 3 * 3 = 11; zero successes leaves the
			// weight unchanged.
			rule.weight = rule.weight + (rule.weight + 1) * successes;
			// Sums only the rules named in this report, but the loop below divides every rule of
			// the tag by this total.
			totalWeight += rule.weight;
		}

		double finalTotalWeight = 0;
		ArrayList<SmartTagRule> rulesToRemove = new ArrayList<SmartTagRule>();
		for (SmartTagRule rule : smartTag.rules) {
			// Example: weights 11, 8 and 0.1 over a total of 19.1 give about 57.6, 41.9 and 0.52;
			// the last is under 1 and is collected for removal.
			rule.weight = rule.weight * 100 / totalWeight;
			if (rule.weight >= 1)
				finalTotalWeight += rule.weight;
			else
				rulesToRemove.add(rule);
		}
		// Removal waits until after the loop because removing from the list during its for-each
		// would throw ConcurrentModificationException.
		for (SmartTagRule rule : rulesToRemove)
			smartTag.rules.remove(rule);
		for (SmartTagRule rule : smartTag.rules) {
			// Rescales the survivors so they sum to 100 again: 57.6 and 41.9 over about 99.5 give
			// about 57.9 and 42.1.
			rule.weight = rule.weight * 100 / finalTotalWeight;
		}
		// Re-registers the tag under its name, which also adds an element not yet held by this
		// library.
		smartTags.put(smartTag.name, smartTag);
	}
}
