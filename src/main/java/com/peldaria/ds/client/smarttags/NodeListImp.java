/*
 * Collects DOM nodes in insertion order behind the NodeList interface, so code that gathers a node
 * set can pass it wherever a NodeList is expected.
 */
package com.peldaria.ds.client.smarttags;

import java.util.ArrayList;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList over a plain list, filled by add.
 */
public class NodeListImp implements NodeList {
	private final ArrayList<Node> nodes = new ArrayList<Node>();

	public void add(Node node) {
		nodes.add(node);
	}

	public boolean contains(Node node) {
		return nodes.contains(node);
	}

	@Override
	public Node item(int index) {
		// An index outside 0 to size-1 gives null rather than throwing, as NodeList.item requires.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	@Override
	public int getLength() {
		return nodes.size();
	}
}
