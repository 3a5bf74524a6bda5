package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A "flattened" list of nodes. You can find the index of any node,
 * and retrieve a node by index.
 */
public class DFlatList implements NodeList {

	private DNode[] nodes;
	private int numNodes;

	DFlatList() {

	}

	void append(DNode node) {
		if (nodes == null)
			nodes = new DNode[4];
		nodes[numNodes++] = node;
		if (nodes.length == numNodes) {
			DNode[] newNodes = new DNode[nodes.length * 2];
			System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
			nodes = newNodes;
		}
	}

	/**
	 * Compares by identity, so an equal but separate node is not found.
	 */
	int indexOf(DNode node) {
		if (nodes == null)
			return -1;
		for (int i = 0; i < numNodes; i++) {
			if (nodes[i] == node) {
				return i;
			}
		}
		return -1;
	}

	public Node item(int index) {
		if (index < 0 || index >= numNodes)
			return null;
		return nodes[index];
	}

	public int getLength() {
		return numNodes;
	}
}
