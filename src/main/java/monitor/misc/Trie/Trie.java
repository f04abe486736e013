/*
 * Stores words as a tree with one character per level. getWords walks the prefix one character at
 * a time and then collects every word at or below the node it reaches; when matchCase is false,
 * each step may also retry the character in lowercase.
 */
package monitor.misc.Trie;

import java.util.ArrayList;
import java.util.List;

public class Trie {
	private final TrieNode root;
	
	public Trie() {
		root = new TrieNode();
	}
	
	public void addWord(String word) {
		this.root.addWord(word);
	}
	
	public List<String> getWords(String prefix, boolean matchCase) {
		List<String> ret = new ArrayList<String>();
		if (prefix != null) {
			TrieNode lastNode = root;
			for (int i=0; i<prefix.length(); i++) {
				lastNode = lastNode.getNode(prefix.charAt(i), matchCase);
				// A character with no child leaves lastNode null, so a prefix that is not in the
				// tree gives an empty list. An empty prefix collects every stored word from the
				// root.
				if (lastNode == null) { break; }
			}
			if (lastNode != null) {
				lastNode.addWordsToList(ret);
			}
		}
		return ret;
	}
	
	public List<String> getWords(String prefix) {
		return getWords(prefix, true);
	}
}
