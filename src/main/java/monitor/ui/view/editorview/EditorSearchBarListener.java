package monitor.ui.view.editorview;

/**
 * Receives the actions of an EditorSearchBar.
 */
public interface EditorSearchBarListener {

	/** The bar's Close button was pressed. */
	void closeSearchBar();

	/** Find the next occurrence of toFind after the caret. */
	void findNext(String toFind, boolean matchCase, boolean wrapDocument);

	/** Find the previous occurrence of toFind before the caret. */
	void findPrev(String toFind, boolean matchCase, boolean wrapDocument);

	/** Replace the selected occurrence of fromString (or all of them) with toString. */
	void replace(String fromString, String toString, boolean all, boolean matchCase, boolean wrapDocument);
}
