package com.evnoria.data;

import com.evnoria.misc.AltLang;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A cursor over the nodes an XPath matched. The position starts before the first node:
 * call next() to move onto it. Paths given to the getters are taken from the current node.
 */
public class XNodes {

	private final List<Node> nodes;
	/**
	 * Stays within -1 (before the first node) and nodes.size() (after the last).
	 */
	private int pos = -1;

	XNodes(List<Node> nodes) {
		this.nodes = nodes;
	}

	/** Moves to the next node; false when there is none. */
	public boolean next() {
		// Stops at size, so calls past the end keep returning false. With 2 nodes: true (0), true
		// (1), false (2), false (2).
		if (pos < nodes.size()) {
			pos++;
		}
		return pos < nodes.size();
	}

	/** Moves back to before the first node. */
	public void first() {
		pos = -1;
	}

	/** Moves onto node pos (from 0; -1 is before the first); false when there is no such node. */
	public boolean setPos(int pos) {
		// The position is clamped, but the result tests the argument: setPos(5) on 3 nodes sets 3
		// and returns false.
		this.pos = Math.max(-1, Math.min(pos, nodes.size()));
		return pos >= 0 && pos < nodes.size();
	}

	/** The current position (from 0; -1 before the first node). */
	public int getPos() {
		return pos;
	}

	public int getNumNodes() {
		return nodes.size();
	}

	/** The pos'th (from 0) node. */
	public Node getNode(int pos) throws XDataNotFoundException {
		// "#" + pos only labels the error message.
		return XData.nth(nodes, "#" + pos, pos);
	}

	/** The current node (live). */
	public Node getCurrentNode() throws XDataException {
		if (pos < 0 || pos >= nodes.size()) {
			throw new XDataNotFoundException("No current node (position " + pos + ")");
		}
		return nodes.get(pos);
	}

	private Node current() {
		// A null current node makes the getters give "" and empty cursors instead of throwing.
		return pos < 0 || pos >= nodes.size() ? null : nodes.get(pos);
	}

	/** The current node's name ("" when there is no current node). */
	public String getCurrentNodeTag() {
		Node n = current();
		return n == null ? "" : n.getNodeName();
	}

	public String getCurrentTagName() {
		return getCurrentNodeTag();
	}

	/** The current node's text ("" when there is no current node). */
	public String getCurrentNodeValue() {
		return XData.getText(current());
	}

	public String getText() {
		return getCurrentNodeValue();
	}

	/** The text of the first node the path matches from the current node, or "". */
	public String getText(String xpath) {
		try {
			return XData.text(current(), xpath);
		} catch (XDataException e) {
			// These getters declare no checked exception, so a bad path is rethrown unchecked.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** Like getText(String), in the user's language (see XData.getText(AltLang, String)). */
	public String getText(AltLang lang, String xpath) {
		try {
			return XData.altText(current(), lang, xpath);
		} catch (XDataException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** A cursor over the nodes the path matches from the current node. */
	public XNodes getNodes(String xpath) throws XDataException {
		return new XNodes(XData.select(current(), xpath));
	}

	/** The index'th (from 0) node the path matches from the current node. */
	public Node getNode(String xpath, int index) throws XDataNotFoundException, XDataException {
		return XData.nth(XData.select(current(), xpath), xpath, index);
	}
}
