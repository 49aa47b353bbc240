/*
 * Finds "smart tags" in a mobile UI XML dump. Each library SmartTagElement names node-name
 * fragments (tags) and weighted rules. getTags collects candidate nodes keyed by their child-index
 * path. findValidTags then sums the weights of the rules each candidate passes and keeps those at
 * or above library.threshold, sorted by score. The kept nodes become XPaths (getXPath) or JSON
 * locators with screen coordinates (getAllSmartTags, addSmartTag). setType must be called first,
 * because both the XMLExtractor used for scoring and the coordinate parsing depend on the OS.
 */
package com.peldaria.ds.client.smarttags;

import com.peldaria.enterprise.util.Pair;
import com.peldaria.mobile.XMLExtractor;
import com.peldaria.mobile.client.BaseMobileClient;
import com.peldaria.mobile.client.MobileOS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartTagEngine {
	private final SmartTagsLibrary library;
	private final XPathFactory xpathfactory;
	private final XPath xpathG;
	/**
	 * Prefixes, not whole values, that disqualify an attribute value as a locator in addSmartTag:
	 * booleans, single digits, "[" followed by a digit, and Android class-name prefixes.
	 */
	private final HashSet<String> invalidAttrValues;
	private MobileOS type;
	/**
	 * Replaced on every findValidTags call; validRule uses it only through the parameter passed
	 * from there.
	 */
	private XMLExtractor extractor;

	public MobileOS getType() {
		return type;
	}

	public void setType(MobileOS type) {
		this.type = type;
	}

	public SmartTagEngine(SmartTagsLibrary theLibrary) {
		this.library = theLibrary;
		this.xpathfactory = XPathFactory.newInstance();
		this.xpathG = xpathfactory.newXPath();
		invalidAttrValues = new HashSet<>();
		invalidAttrValues.add("true");
		invalidAttrValues.add("false");
		invalidAttrValues.add("0");
		invalidAttrValues.add("1");
		invalidAttrValues.add("2");
		invalidAttrValues.add("3");
		invalidAttrValues.add("[0");
		invalidAttrValues.add("[1");
		invalidAttrValues.add("[2");
		invalidAttrValues.add("[3");
		invalidAttrValues.add("android.widget.");
		invalidAttrValues.add("android.view.");
		invalidAttrValues.add("android.webkit.");
	}

	/**
	 * Positions follow the map's insertion order, and the caller must keep index below the size,
	 * as getXPathFromSmartTag does.
	 */
	public Node getByIndex(LinkedHashMap<String, Node> hMap, int index) {
		return hMap.values().toArray(new Node[]{})[index];
	}

	/**
	 * Walks the entries in insertion order and returns null when index is at or beyond the size.
	 */
	public Entry<String, Node> getLinkedHashMapByIndex(LinkedHashMap<String, Node> hMap, int index) {
		int currentIndex = 0;
		for (Entry<String, Node> entry : hMap.entrySet()) {
			if (currentIndex == index) {
				return entry;
			}
			currentIndex++;
		}
		return null;
	}

	/**
	 * Resolves the index-th valid node in descending-score order, so index 0 is the
	 * highest-scoring node; returns null when fewer than index+1 nodes pass. addSmartTag's
	 * "name(i)" locators rely on this same ordering.
	 */
	public String getXPathFromSmartTag(String source, String tagName, int index) throws Exception {
		Document doc = BaseMobileClient.parseDocument(source);
		LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
		SmartTagElement tag = library.smartTags.get(tagName);
		// The starting key "0" stands for the document node itself.
		getTags(doc, tag.tags, nodes, "0");
		SmartTagsCache cache = new SmartTagsCache();
		nodes = findValidTags(doc, nodes, tag, cache);
		if (nodes.size() <= index) {
			return null;
		}
		return getXPath(getByIndex(nodes, index));
	}

	/**
	 * Returns the XPath of the first valid node, in score order, that has any attribute exactly
	 * equal to content, or null when there is none.
	 */
	public String getXPathFromSmartTag(String source, String tagName, String content) throws Exception {
		Document doc = BaseMobileClient.parseDocument(source);
		LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
		SmartTagElement tag = library.smartTags.get(tagName);
		getTags(doc, tag.tags, nodes, "0");
		SmartTagsCache cache = new SmartTagsCache();
		nodes = findValidTags(doc, nodes, tag, cache);
		Node node = findValidTag(nodes, content);
		if (node == null) {
			return null;
		}
		return getXPath(node);
	}

	/**
	 * Pre-order walk that stores each node whose name contains any entry of tags under key path +
	 * "|0", where path appends each child's index; the document's second child's first child is
	 * "0|1|0|0". A node matching several entries is stored once, because every put uses the same
	 * key. Children are visited last to first, so map order is the node, then its last subtree,
	 * down to its first.
	 */
	private void getTags(Node node, ArrayList<String> tags, LinkedHashMap<String, Node> nodes, String nodeIndex) {
		for (String tag : tags) {
			int cIndex = 0;
			if (node.getNodeName().contains(tag)) {
				nodes.put(nodeIndex + "|" + cIndex, node);
			}
			++cIndex;
		}
		NodeList children = node.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			// children are visited last to first
			getTags(children.item(i), tags, nodes, nodeIndex + "|" + i);
		}
	}

	/**
	 * With the same cache, a second call for the same tag name returns the first result without
	 * rescoring, even if nodes differ.
	 */
	private LinkedHashMap<String, Node> findValidTags(Document doc, LinkedHashMap<String, Node> nodes, SmartTagElement tag, SmartTagsCache cache) throws Exception {
		String tagName = tag.name;
		extractor = new XMLExtractor(type);
		if (cache.containsSmartTags(tagName)) {
			return cache.getSmartTags(tagName);
		}

		ArrayList<Pair<Double, Pair<String, Node>>> validTags = new ArrayList<>();

		for (Entry<String, Node> entry : nodes.entrySet()) {
			String key = entry.getKey();
			Node node = entry.getValue();
			// Each candidate is set on the extractor before scoring because validRule evaluates
			// every rule through this same extractor.
			extractor.setDoc(node);
			double score = getSmartTagScore(extractor, nodes, node, tag, cache);
			// Example: with rules weighing 0.5, 0.3 and 0.4 and a threshold of 0.7, a node passing
			// the first and third rules (0.9) is kept, and a node passing only the second (0.3) is
			// dropped.
			if (score >= library.threshold) {
				//Pair<score,Pair<nodeIndex,node>>
				validTags.add(new Pair<>(score, new Pair<>(key, node)));
			}
		}

		// Sorts in descending order of score; Collections.sort is stable, so equal scores keep the
		// getTags traversal order.
		Collections.sort(validTags, new Comparator<Pair<Double, Pair<String, Node>>>() {

			@Override
			public int compare(Pair<Double, Pair<String, Node>> a, Pair<Double, Pair<String, Node>> b) {
				return Double.compare(b.first, a.first);
			}
		});
		// A LinkedHashMap keeps the score order when the map is iterated.
		LinkedHashMap<String, Node> finalTags = new LinkedHashMap<>();
		for (Pair<Double, Pair<String, Node>> ta : validTags) {
			finalTags.put(ta.second.first, ta.second.second);
		}
		cache.addSmartTags(tagName, finalTags);
		return finalTags;
	}

	/**
	 * Failing rules add 0, so the score is the sum of the weights of the rules that hold.
	 */
	private double getSmartTagScore(XMLExtractor extractor, LinkedHashMap<String, Node> nodes, Node node, SmartTagElement tag, SmartTagsCache cache) throws Exception {
		double score = 0;
		for (SmartTagRule rule : tag.rules) {
			score += getRuleScore(tag.name, extractor, nodes, node, rule, cache);
		}
		return score;
	}

	private double getRuleScore(String tagName, XMLExtractor extractor, LinkedHashMap<String, Node> nodes, Node node, SmartTagRule rule, SmartTagsCache cache) throws Exception {
		if (validRule(tagName, extractor, nodes, node, rule, cache)) {
			return rule.weight;
		}
		return 0;
	}

	/**
	 * A cache entry returns true only when this node is in the cached node list; a miss, or a list
	 * without the node, falls through to a fresh evaluation. An unknown rule type throws.
	 */
	private boolean validRule(String tagName, XMLExtractor extractor, LinkedHashMap<String, Node> nodes, Node node, SmartTagRule rule, SmartTagsCache cache) throws Exception {

		if (cache.isCached(tagName, rule.type, rule.value)) {
			NodeList nodesFound = cache.getTags(tagName, rule.type, rule.value);
			for (int i = nodesFound.getLength() - 1; i >= 0; i--) {
				if (nodesFound.item(i) == node) {
					return true;
				}
			}
		}

		switch (rule.type) {
		case "equalsXPath":
			return extractor.byXPath(rule.value).wasFound();
		case "csv":
			return extractor.csv(tagName, nodes, node, rule.value, cache);
		case "matchesEval":
			return extractor.matchesEval(tagName, extractor, node, rule.value, cache);
		default:
			throw new Exception("Uknown rule " + rule.type);
		}
	}

	/**
	 * Evaluates xpath against the whole document and stores the node list in the cache under
	 * "equalsXPath" so validRule can reuse it. Nodes are matched by identity, not equality.
	 */
	private boolean equalsXPath(String tagName, Document doc, Node node, String xpath, SmartTagsCache cache) throws Exception {
		XPathExpression expr = xpathG.compile(xpath);
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		cache.addCache(tagName, "equalsXPath", xpath, nodes);
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
			if (nodes.item(i) == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints each element's name to standard output, plus its trimmed text when it has exactly one
	 * child node, recursing depth first in document order.
	 */
	private void processNode(Node inputNode) {
		for (int i = 0; i < inputNode.getChildNodes().getLength(); i++) {
			Node node = inputNode.getChildNodes().item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				System.out.print("Node: " + node.getNodeName() + " ==> ");
				if (node.getChildNodes().getLength() == 1) {
					String nodeText = node.getTextContent().trim();
					System.out.println(nodeText);
				} else {
					System.out.println();
				}
				// Recursively process child nodes
				processNode(node);
			}
		}
	}

	/**
	 * Unlike getXPathFromSmartTag, this matches a single name suffix and does no rule scoring. The
	 * first node in traversal order whose name ends with tagName and has an attribute equal to
	 * content wins.
	 */
	public String findTagXPath(String source, String tagName, String content) throws Exception {
		Document doc = BaseMobileClient.parseDocument(source);
		LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
		getTags(doc, tagName, nodes, "0");
		Node node = findValidTag(nodes, content);
		if (node == null) {
			return null;
		}
		return getXPath(node);
	}

	/**
	 * Same traversal as the list version, but it matches with endsWith and stores keys without the
	 * extra "|0" suffix.
	 */
	private void getTags(Node node, String tag, LinkedHashMap<String, Node> nodes, String nodeIndex) {
		if (node.getNodeName().endsWith(tag)) {
			nodes.put(nodeIndex, node);
		}
		NodeList children = node.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			// children are visited last to first
			getTags(children.item(i), tag, nodes, nodeIndex + "|" + i);
		}
	}

	/**
	 * Checks each node in map order, last attribute first, for an exact equals; map order decides
	 * between nodes that share a value.
	 */
	private static Node findValidTag(LinkedHashMap<String, Node> nodes, String content) {
		for (Entry<String, Node> entry : nodes.entrySet()) {
			Node node = entry.getValue();
			NamedNodeMap map = node.getAttributes();
			for (int i = map.getLength() - 1; i >= 0; i--) {
				if (map.item(i).getNodeValue().equals(content)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Builds an absolute path by recursing up to the root. The document yields "", a hierarchy or
	 * AppiumAUT node yields "/", and every other node adds "/name" with a 1-based position counted
	 * among preceding siblings of the same name, left out when it is 1. Example: for siblings A,
	 * B, A, A, the last A gives "/A[3]". Paths under a hierarchy root start with "//".
	 */
	public static String getXPath(Node n) {
		Node parent = n.getParentNode();
		int counter = 1;
		if (parent == null) {
			return "";
		}
		String nodeName = n.getNodeName();
		if ("hierarchy".equals(nodeName) || "AppiumAUT".equals(nodeName)) {
			return "/";
		}
		NodeList nodeList = parent.getChildNodes();
		int length = nodeList.getLength();
		for (int i = 0; i < length && nodeList.item(i) != n; i++) {
			if (nodeName.equals(nodeList.item(i).getNodeName())) {
				counter++;
			}
		}
		String pos = (counter == 1) ? "" : ("[" + counter + "]");
		return getXPath(parent) + "/" + nodeName + pos;
	}

	/**
	 * Returns the first match in document order, or null when the expression selects nothing.
	 */
	public Node getNode(Document doc, String xpath) throws Exception {
		XPathExpression expr = xpathG.compile(xpath);
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		if (nodes.getLength() > 0) {
			return nodes.item(0);
		}
		return null;
	}

	public JSONArray getAllSmartTags(String source) throws Exception {
		Document doc = BaseMobileClient.parseDocument(source);
		return getAllSmartTags(doc, null);
	}

	/**
	 * One cache serves every library tag, so cached rule results are shared across tags. When
	 * stElements is non-null, it receives every valid node of every tag, Noise tags included,
	 * keyed by path.
	 */
	public JSONArray getAllSmartTags(Document doc, LinkedHashMap<String, Node> stElements) throws Exception {
		SmartTagsCache cache = new SmartTagsCache();
		JSONArray tags = new JSONArray();
		for (SmartTagElement st : library.smartTags.values()) {
			this.getSmartTags(doc, st, cache, tags, stElements);
		}
		return tags;
	}

	/**
	 * Adds nothing for Noise tags or when no node passes. Singleton and scanOnePerPage tags yield
	 * one locator with the top-scoring node's coordinates; other tags yield one locator per node.
	 */
	private void getSmartTags(Document doc, SmartTagElement tag, SmartTagsCache cache, JSONArray tags, LinkedHashMap<String, Node> stElements) throws Exception {
		LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
		getTags(doc, tag.tags, nodes, "0");
		nodes = findValidTags(doc, nodes, tag, cache);
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		JSONObject coordinates = new JSONObject();
		if (stElements != null) {
			stElements.putAll(nodes);
		}

		if (tag.type == SmartTagType.Noise) {
			return;
		}
		if (nodes.isEmpty()) {
			return;
		}
		coordinates = geSmartTagCoordinates(nodes);
		// A failure status leaves all four coordinates at zero.
		if (coordinates.get("status").equals("success")) {
			x = coordinates.getInt("x");
			y = coordinates.getInt("y");
			w = coordinates.getInt("w");
			h = coordinates.getInt("h");
		}
		if (tag.singleton) {
			tags.put(createJSONLocator(tag.name, tag.name + "()", tag.type, x, y, w, h, true, tag.name + "_singleton", tag.rules));
			return;
		}
		if (tag.scanOnePerPage) {
			tags.put(createJSONLocator(tag.name, tag.name + "($" + tag.name + ")", tag.type, x, y, w, h, true, tag.name + "_scanOnePerPage", tag.rules));
			return;
		}
		// Counting down means the array lists the lowest-scoring node first.
		for (int i = nodes.size() - 1; i >= 0; i--) {
			tags.put(addSmartTag(nodes, tag, i));
		}
	}

	// coordinates of the first node
	private JSONObject geSmartTagCoordinates(LinkedHashMap<String, Node> nodes) throws JSONException {
		JSONObject json = new JSONObject();

		Node n = null;
		try {
			// Only the first entry is read (see the break); an empty map returns an object with no
			// status key.
			for (Iterator<Entry<String, Node>> iterator = nodes.entrySet().iterator();iterator.hasNext();) {
				Entry<String, Node> entry = iterator.next();
				n = entry.getValue();

				if (MobileOS.Android.equals(type)) {
					// Bounds have the form "[x1,y1][x2,y2]". For "[0,210][1080,384]" the
					// substrings are 0, 210, 1080 and 384, giving x 0, y 210, w 1080 and h 174;
					// firstClose + 2 skips the "][".
					String bounds = n.getAttributes().getNamedItem("bounds").getNodeValue();

					int firstComma = bounds.indexOf(",");
					int firstClose = bounds.indexOf("]", firstComma);
					int secondComma = bounds.indexOf(",", firstClose);
					int secondClose = bounds.indexOf("]", secondComma);

					String x1 = bounds.substring(1, firstComma);
					String y1 = bounds.substring(firstComma + 1, firstClose);
					String x2 = bounds.substring(firstClose + 2, secondComma);
					String y2 = bounds.substring(secondComma + 1, secondClose);
					
					int elementX = Integer.parseInt(x1);
					int elementY = Integer.parseInt(y1);
					int elementWidth = Integer.parseInt(x2) - elementX;
					int elementHeight = Integer.parseInt(y2) - elementY;
							
					json.put("x", elementX);
					json.put("y", elementY);
					json.put("w", elementWidth);
					json.put("h", elementHeight);
					json.put("status", "success");
				} else {
					//get value x y width height from xml
					int x = Integer.parseInt(n.getAttributes().getNamedItem("x").getNodeValue());
					int y = Integer.parseInt(n.getAttributes().getNamedItem("y").getNodeValue());
					int w = Integer.parseInt(n.getAttributes().getNamedItem("width").getNodeValue());
					int h = Integer.parseInt(n.getAttributes().getNamedItem("height").getNodeValue());

					json.put("x", x);
					json.put("y", y);
					json.put("w", w);
					json.put("h", h);
					json.put("status", "success");
				}

				break;
			}
		} catch (Exception e) {
			json.put("status", "failure");
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Takes the first attribute, scanning last to first, whose value passes the prefix filter and
	 * leads findValidTag back to this node. That yields name("value"), which
	 * getXPathFromSmartTag(source, tagName, content) can resolve. Otherwise it falls back to
	 * name(index) for the index overload. Coordinates are filled only once some value passes the
	 * filter; otherwise they stay zero.
	 */
	private JSONObject addSmartTag(LinkedHashMap<String, Node> nodes, SmartTagElement tag, int index) throws Exception {
		Entry <String,Node> entry = getLinkedHashMapByIndex(nodes, index);
		NamedNodeMap map = entry.getValue().getAttributes();
		
		String tagName = tag.name;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		JSONObject coordinates = new JSONObject();

		String value;
		for (int i = map.getLength() - 1; i >= 0; i--) {
			value = map.item(i).getNodeValue();
			boolean valid = true;
			if (!value.isEmpty()) {
				for (String invalid : invalidAttrValues) {
					// This is a prefix test, so "15" is rejected by "1" and "falsey" by "false".
					if (value.startsWith(invalid)) {
						valid = false;
						break;
					}
				}
			} else {
				valid = false;
			}
			
			if (valid) {
				// A map that holds only this entry gives this node's own coordinates.
				LinkedHashMap<String, Node> own = new LinkedHashMap<>();
				own.put(entry.getKey(), entry.getValue());
				coordinates = geSmartTagCoordinates(own);

				if (coordinates.get("status").equals("success")) {
					x = coordinates.getInt("x");
					y = coordinates.getInt("y");
					w = coordinates.getInt("w");
					h = coordinates.getInt("h");

				}
				// the value must identify this node within the map
				if (findValidTag(nodes, value) == entry.getValue()) {
					
					// Embedded quotes are escaped, so the value a"b becomes name("a\"b").
					String locator = tagName + "(\"" + value.replace("\"", "\\\"") + "\")";
					return createJSONLocator(tagName, locator, tag.type, x, y, w, h, tag.scanOncePerApp, entry.getKey(), tag.rules);
				}
			}
		}
		String locator = tagName + "(" + index + ")";
		
		return createJSONLocator(tagName, locator, tag.type, x, y, w, h, tag.scanOncePerApp, entry.getKey(), tag.rules);
	}

	/**
	 * If a rule's toJSON throws, the error is printed and the loop stops, so only the rules before
	 * it are serialized.
	 */
	public JSONObject createJSONLocator(String name, String locator, SmartTagType type, int x, int y, int w, int h, boolean oncePerApp, String elementId, ArrayList<SmartTagRule> rules) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < rules.size(); i++) {
				ja.put(rules.get(i).toJSON());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		json.put("name", locator);
		json.put("smartTagName", name);
		json.put("type", type.toString());
		json.put("elementType", "mobile");
		json.put("oncePerApp", oncePerApp);
		json.put("elementId", elementId);
		json.put("x", x);
		json.put("y", y);
		json.put("w", w);
		json.put("h", h);
		json.put("rules", ja);
		return json;
	}

	/**
	 * Returns the first element in document order whose attribute equals value, or null when
	 * nothing matches or evaluation throws. The attribute name is inserted into the expression as
	 * given.
	 */
	public Node firstInstance(String attribute, String value, Document document) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Node node = null;
		try {
			// the value is passed as an XPath variable so quotes in it cannot alter the query
			xPath.setXPathVariableResolver(variableName -> value);
			node = (Node) xPath.evaluate("//*[@" + attribute + "=$value]", document, XPathConstants.NODE);
		} catch (Throwable e) {

		}
		return node;
	}

}
