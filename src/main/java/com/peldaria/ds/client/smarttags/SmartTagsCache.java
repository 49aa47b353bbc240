/*
 * Memoizes DOM lookups under string keys in two separate stores. The class itself, as a HashMap,
 * keeps NodeLists under smart-tag name, then rule, then xpath. The field keeps one ordered
 * name-to-Node map per smart-tag name. isCached walks the three levels without creating anything,
 * getTags may create a first-level entry but never a rule level, and addCache builds any missing
 * levels before storing.
 */
package com.peldaria.ds.client.smarttags;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartTagsCache extends HashMap<String,HashMap<String,LinkedHashMap<String,NodeList>>>  {

	/**
	 * Unrelated to the inherited three-level map; addSmartTags replaces a whole entry, and
	 * getSmartTags returns the stored map itself.
	 */
	private final HashMap<String,LinkedHashMap<String,Node>> smartTagsCache = new HashMap<String,LinkedHashMap<String,Node>>();

	public boolean containsSmartTags(String smartTagName) {
		return smartTagsCache.containsKey(smartTagName);
	}

	public LinkedHashMap<String, Node> getSmartTags(String smartTagName) {
		return smartTagsCache.get(smartTagName);
	}

	public void addSmartTags(String smartTagName, LinkedHashMap<String, Node> smartTags) {
		smartTagsCache.put(smartTagName, smartTags);
	}

	public boolean isCached(String smartTagName, String rule, String xpath) {
		if (!containsKey(smartTagName))
			return false;
		HashMap<String,LinkedHashMap<String,NodeList>> smartTagCache = get(smartTagName);
		if (!smartTagCache.containsKey(rule))
			return false;
		return smartTagCache.get(rule).containsKey(xpath);
	}

	/**
	 * Returns null both on a miss and when null was stored, which isCached can tell apart; an
	 * unknown name leaves an empty entry behind, so containsKey is true for it afterwards.
	 */
	public NodeList getTags(String smartTagName, String rule, String xpath) {
		if (!containsKey(smartTagName))
			put(smartTagName, new HashMap<String, LinkedHashMap<String,NodeList>>());
		LinkedHashMap<String,NodeList> cacheByRule = get(smartTagName).get(rule);
		return cacheByRule == null ? null : cacheByRule.get(xpath);
	}

	public void addCache(String smartTagName, String rule, String xpath, NodeList cache) {
		if (!containsKey(smartTagName))
			put(smartTagName, new HashMap<String, LinkedHashMap<String,NodeList>>());
		HashMap<String,LinkedHashMap<String, NodeList>> smartTagCache = get(smartTagName);
		if (!smartTagCache.containsKey(rule))
			smartTagCache.put(rule, new LinkedHashMap<String, NodeList>());
		// Looked up again after the puts above, so this is the instance now held in the map.
		LinkedHashMap<String,NodeList> cacheByRule = get(smartTagName).get(rule);
		cacheByRule.put(xpath, cache);
	}
}
