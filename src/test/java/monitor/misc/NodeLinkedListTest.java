/*
 * Checks a doubly linked list through the detach, edit and splice-back cycle. After each step, it
 * checks the list both ways through the contents helper.
 */
package monitor.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NodeLinkedListTest {

	/**
	 * Builds the list's text by walking next links from the head, then again by walking prev links
	 * back from the tail. Broken back links make the two differ. Each value is one character, so
	 * the text length must equal size().
	 */
	private static String contents(NodeLinkedList<String> list) {
		StringBuilder forward = new StringBuilder();
		for (NodeLinkedList.Node<String> n = list.getHead(); n != null; n = n.getNext()) {
			forward.append(n.value);
		}
		StringBuilder backward = new StringBuilder();
		for (NodeLinkedList.Node<String> n = list.getTail(); n != null; n = n.getPrev()) {
			backward.insert(0, n.value);
		}
		assertEquals("back links", forward.toString(), backward.toString());
		assertEquals("size", forward.length(), list.size());
		return forward.toString();
	}

	/** The detach, edit and splice-back cycle of Sequence.compress and expand. */
	@Test
	public void detachedRangeIsEditedAsItsOwnListAndSplicedBack() {
		NodeLinkedList<String> list = new NodeLinkedList<String>();
		for (String s : new String[] {"a", "b", "c", "d", "e"}) {
			list.addToTail(s);
		}
		NodeLinkedList.Node<String> c = list.getHead().getNext().getNext();
		// Detaches the range from c to the tail (c, d, e), leaving "ab".
		list.unlink(c, list.getTail());
		assertEquals("ab", contents(list));

		// Wraps the detached nodes, from c to the node two further on (e), as a list of their own.
		NodeLinkedList<String> part = new NodeLinkedList<String>(c, c.getNext().getNext());
		assertEquals("cde", contents(part));
		// unlink(node) hands back the following node; addBefore(null, v) appends.
		assertEquals("e", part.unlink(c.getNext()).value);
		part.addBefore(null, "f");
		part.addBefore(c, "x");
		assertEquals("xcef", contents(part));

		// Adding a whole list to the tail splices its nodes on after b.
		list.addToTail(part);
		assertEquals("abxcef", contents(list));

		// Absolute positions counted from 10, as Sequence.compressRepeatingSequences sets them.
		list.setIndexOffset(-10);
		assertEquals("x", list.getNodeAt(12).value);
		// Position 13 is index 3 (c); removing three nodes drops c, e and f. Nothing follows them,
		// so the returned node is null.
		NodeLinkedList.Node<String> after = list.unlink(list.getNodeAt(13), 3);
		assertNull(after);
		assertEquals("abx", contents(list));
		// After the cut, x at position 12 is the new tail.
		assertSame(list.getTail(), list.getNodeAt(12));
	}
}
