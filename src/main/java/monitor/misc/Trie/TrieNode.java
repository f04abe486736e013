/*
 * Node of a character tree. addWord takes one character per level, creating children as needed,
 * and sets isWord on the node for the last character. A node's text is rebuilt by walking parent
 * links up to the root, whose text is "".
 */
package monitor.misc.Trie;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrieNode {
	private TrieNode parent;
	private Map<Character, TrieNode> childMap;
	private boolean isLeaf;
	private boolean isWord;
	private Character character;
	
	public TrieNode() {
		this.childMap = new HashMap<Character, TrieNode>();
		this.isLeaf = true;
		this.isWord = false;
	}
	public TrieNode(Character character) {
		this();
		this.character = character;
	}
	
	protected void addWord(String word) {
		this.isLeaf = false;
		// The word must be non-empty; charAt(0) throws on an empty string.
		Character firstChar = word.charAt(0);
		TrieNode existingChild = childMap.get(firstChar);
		if (existingChild == null) {
			existingChild = new TrieNode(firstChar);
			existingChild.parent = this;
			childMap.put(firstChar, existingChild);
		}
		if (word.length() > 1) {
			existingChild.addWord(word.substring(1));
		} else {
			existingChild.isWord = true;
		}
	}

	protected String getWord() {
		// Example: for the path root→'c'→'a'→'t', the 't' node gives "" + "c" + "a" + "t" = "cat".
		return (this.parent == null ? "" : this.parent.toString() + character.toString());
	}
	
	protected void addWordsToList(List<String> list) {
		if (list != null) {
			if (isWord) { list.add(this.toString()); }
			if (!isLeaf) {
				// HashMap iteration order is unspecified, so the collected list has no guaranteed
				// order.
				for (Map.Entry<Character, TrieNode> entry : childMap.entrySet()) {
					entry.getValue().addWordsToList(list);
				}
			}
		}
	}
	protected TrieNode getNode(Character character, boolean matchCase) {
		TrieNode searchVal = childMap.get(character);
		// Only the query is lowercased. A stored 'a' is found by 'A', but a stored 'A' is not
		// found by 'a'.
		if (searchVal == null && !matchCase) {
			searchVal = childMap.get(Character.toLowerCase(character.charValue()));
		}
		return searchVal;
	}
	protected TrieNode getNode(Character character) { return this.getNode(character, true); }

	@Override
	public String toString() {
		return this.getWord();
	}
}
