/*
 * Answers whether a mobile element exists in an XML page tree by building XPath expressions over
 * each platform's attribute names and evaluating them against doc. Each lookup returns a
 * DummyMobileElement built from whether any node matched. evalSearchElement turns rule text such
 * as byId("login") into one of these lookups, and csv collects nodes whose attributes contain a
 * listed fragment and stores them in a SmartTagsCache.
 */
package com.peldaria.mobile;

import com.peldaria.ds.client.smarttags.NodeListImp;
import com.peldaria.ds.client.smarttags.SmartTagsCache;
import com.peldaria.mobile.client.BaseMobileClient;
import com.peldaria.mobile.client.DummyMobileElement;
import com.peldaria.mobile.client.MobileOS;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLExtractor {
	private MobileOS type;
	/**
	 * Holds a parsed Document or a single node; it stays null after the one-argument constructor
	 * until setDoc is called.
	 */
	private Object doc;

	public XMLExtractor(MobileOS theType,String source) throws Exception {
		doc = BaseMobileClient.parseDocument(source);
		this.type = theType;
	}
	
	public XMLExtractor(MobileOS theType,Object docFromApp) throws Exception {
		doc = docFromApp;
		this.type = theType;
	}


	public XMLExtractor(MobileOS theType) throws Exception {
		this.type = theType;
	}

	// Quotes a value as an XPath string literal, using concat() when it holds both quote kinds.
	public static String xpathLiteral(Object value) {
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		// Example: a'b"c becomes concat('a',"'",'b"c'), so each quote sits inside a literal of the
		// other kind.
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	// A node is tested by itself; a page source parsed into a Document is searched throughout.
	private String scope() {
		return doc instanceof Document ? "//*" : "self::*";
	}

	public DummyMobileElement byAccessibilityId(String id) throws Exception {
		XPath xPath =  XPathFactory.newInstance().newXPath();

		// A null type makes this switch throw NullPointerException; any other type outside the two
		// cases reaches the exception below.
		switch (type){
		case Android : 
		{
			// Tests only the node held in doc, or the whole page when doc is a Document.
			String expression =  scope()+"[@content-desc="+xpathLiteral(id)+"]";
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			return new DummyMobileElement(nodeList.getLength() > 0);
		}
		case iOS : 
		{
			String expression =  scope()+"[@accessibility-id="+xpathLiteral(id)+"]";
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			return new DummyMobileElement(nodeList.getLength() > 0);
		}
		}
		throw new Exception("Unknown mobile type "+type.toString());
	}

	public DummyMobileElement byId(String id) throws Exception {
		XPath xPath =  XPathFactory.newInstance().newXPath();
		
		switch (type){
		case Android : 
		{
			String expression =  scope()+"[@resource-id="+xpathLiteral(id)+"]";
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			// Android ids are tried first as resource-id, then as a plain id attribute only when
			// no node matched.
			if (nodeList.getLength() == 0){
				expression =  scope()+"[@id="+xpathLiteral(id)+"]";
				nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			}
			return new DummyMobileElement(nodeList.getLength() > 0);
		}
		case iOS : 
		{
			// On iOS the id is compared with the name attribute.
			String expression =  scope()+"[@name="+xpathLiteral(id)+"]";
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			return new DummyMobileElement(nodeList.getLength() > 0);
		}
		}
		throw new Exception("Unknown mobile type "+type.toString());
	}

	public DummyMobileElement byXPath(String expression) throws Exception {
		XPath xPath =  XPathFactory.newInstance().newXPath();
		
		NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
		return new DummyMobileElement(nodeList.getLength() > 0);		
	}

	public DummyMobileElement byText(String text) throws Exception {
		// This searches the whole tree from the root, even when doc holds one node.
		return byXPath("//*[@text="+xpathLiteral(text.toString())+"]");		
	}


	public boolean csv(String tagName, LinkedHashMap<String,Node> nodes,Node node, String csv,SmartTagsCache cache) throws Exception {

		NodeListImp nodeList = new NodeListImp();

		// Example: "ok,cancel" splits into the fragments ok and cancel; an inner empty fragment,
		// as in "a,,b", is contained in every attribute value.
		findCSV(nodes, csv.split(","), nodeList);

		cache.addCache(tagName, "csv",csv,nodeList);

		return nodeList.contains(node);
	}


	public void findCSV(LinkedHashMap<String,Node> nodes, String[] elements,NodeListImp valid){
		for (Map.Entry<String,Node> entry : nodes.entrySet()){
			Node node = entry.getValue();
			NamedNodeMap map = node.getAttributes();
			if (map == null) continue;

			// Attributes are scanned from last to first, and the break after the first matching
			// attribute adds each node at most once per call.
			for (int i = map.getLength()-1; i >= 0; i--){
				String item = map.item(i).getNodeValue();
				boolean found = false;
				for (String data : elements){
					if (item.contains(data)){
						valid.add(node);
						found = true;
						break;
					}
				}
				if (found) break;
			}

		}
	}

	/**
	 * Only valueRule is used, and it is checked against this extractor's own doc rather than
	 * against node.
	 */
	public boolean matchesEval(String tagName,XMLExtractor extractor,Node node,String valueRule,SmartTagsCache cache) throws Exception{
		return evalSearchElement(valueRule);
	}
	
	
	private boolean evalSearchElement(String value){
		boolean found = false;
		try {
			// Example: byId("login") gives selector byId and value login; an unknown selector
			// leaves found false, and any exception, including one from malformed text, is printed
			// and also yields false.
			String selector = getSelector(value);
			String valueOfSelector = getSelectorValue(value);
			switch (selector)
			{
				case "byId":
					found = byId(valueOfSelector).wasFound();
					break;
				case "byXPath":
					found = byXPath(valueOfSelector).wasFound();
					break;
				case "byAccessibilityId":
					found = byAccessibilityId(valueOfSelector).wasFound();
					break;
				default:
					break;
			
			}
		}
		catch (Exception ex)
		{
			found = false;
			ex.printStackTrace();
		}
		return found;
	}
	
	private String getSelector(String value)
	{
		// Text before the first '('; without one, indexOf returns -1 and substring throws, which
		// evalSearchElement catches.
		return value.substring(0, value.indexOf('('));
	}
	
	private String getSelectorValue(String value)
	{
		// Text between the first and last double quote, so any inner quotes stay part of the
		// value.
		return value.substring(value.indexOf('"')+1,value.lastIndexOf('"'));
	}

	public MobileOS getType() {
		return type;
	}

	public void setType(MobileOS type) {
		this.type = type;
	}

	public Object getDoc() {
		return doc;
	}

	public void setDoc(Object doc) {
		this.doc = doc;
	}

	
}
