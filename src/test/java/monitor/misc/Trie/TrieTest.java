/*
 * Checks prefix lookup in a Trie, including how a mixed-case query is matched against words stored
 * with their own case.
 */
package monitor.misc.Trie;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TrieTest {
	@Test
	public void suggestsWordsByPrefixFoldingTheQueryToLowerCase() {
		Trie trie = new Trie();
		trie.addWord("counter");
		trie.addWord("Count");
		trie.addWord("value");
		// The empty prefix matches every word. Sorting makes the order fixed for the comparison.
		List<String> all = trie.getWords("", false);
		Collections.sort(all);
		assertEquals(List.of("Count", "counter", "value"), all);
		// "cOUN" is folded to "coun", which matches "counter" but not the capitalised "Count".
		assertEquals(List.of("counter"), trie.getWords("cOUN", false));
		// The one-argument form finds nothing for the same query.
		assertEquals(List.of(), trie.getWords("cOUN"));
		assertEquals(List.of(), trie.getWords("x"));
	}
}
