package monitor.ui.view.variable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.arm.debugger.ArmMemoryReader;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.SubProgram;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.debugger.NiosMemoryReader;
import monitor.globals.Globals;
import monitor.ui.dialogs.ConsoleHelpDialog;

/**
 * This class is responsible for the display portion of the variable view. It is tightly coupled with VariableConsolePanel which handles the
 * user input at the bottom of the screen.
 */
public class VariableDisplayPanel extends javax.swing.JPanel {

	private static final String ALL_INPUT = "*";
	private static final String ALL_GLOBALS_INPUT = "*global";
	private static final String ALL_LOCALS_INPUT = "*local";

	public static final String CONSOLE_ESCAPE_CHAR = "[\\/]";
	/**
	 * The escape class matches either a forward slash or a backslash, so "/clear", "\cls" and "/h"
	 * are all accepted; matches() requires the whole trimmed input to fit.
	 */
	private static final String CLEAR_INPUT_REGEX = CONSOLE_ESCAPE_CHAR + "(clear|cls)";
	private static final String HELP_INPUT_REGEX = CONSOLE_ESCAPE_CHAR + "(help|h)";
	private static final String UNMARK_INPUT_REGEX = CONSOLE_ESCAPE_CHAR + "(unmark)";

	private static final int LOCAL_VARIABLES_MASK = 0x01;
	private static final int GLOBAL_VARIABLES_MASK = 0x02;
	/**
	 * Both bits set (0x03), so addAllVariables collects globals and locals.
	 */
	private static final int ALL_VARIABLES_MASK = LOCAL_VARIABLES_MASK | GLOBAL_VARIABLES_MASK;

	/**
	 * Total byte size above which the user is asked to confirm; exactly 200 bytes is added without
	 * asking.
	 */
	private static final int ASK_USER_BYTE_THRESHOLD = 200;

	private final VariableConsolePanel variableConsolePanel;
	private final VariableTree tree;

	private final Map<Variable, List<String>> localsExpandedMap;
	private final Map<Variable, List<String>> globalsExpandedMap;

	private boolean globalsWereExpanded;

	/** The current compile unit information */
	private CompileUnit currCU;
	/** The current subprogram information */
	private SubProgram currSP;
	/** The current pc */
	private BigInteger currPC;
	/** The current line number */
	private Integer currLineNumber;

	private Debugger currDebugger;
	private MemoryReader memoryReader;

	private boolean variablesLoading;

	private final ConsoleHelpDialog consoleHelpDialog;

	/**
	 * Constructor for the VariableDisplayPanel
	 */
	public VariableDisplayPanel() {
		initComponents();

		variableConsolePanel = new VariableConsolePanel(this);
		// Replaces the generated layout of the container so the console panel fills it.
		variableConsoleContainer.setLayout(new BorderLayout());
		variableConsoleContainer.add(variableConsolePanel, BorderLayout.CENTER);

		tree = new VariableTree();
		treeView.setViewportView(tree);

		globalsWereExpanded = false;
		localsExpandedMap = new HashMap<Variable, List<String>>();
		globalsExpandedMap = new HashMap<Variable, List<String>>();

		currCU = null;
		currSP = null;
		currPC = null;
		currLineNumber = null;
		currDebugger = null;
		memoryReader = null;

		variablesLoading = false;

		consoleHelpDialog = new ConsoleHelpDialog(null, false);
	}

	public JScrollPane getTreeView() {
		return treeView;
	}

	/**
	 * Method to get the variable console
	 * 
	 * @return The variable console
	 */
	public VariableConsolePanel getConsolePanel() {
		return variableConsolePanel;
	}

	/**
	 * @return True iff the variable view is currently fetching and loading variable data.
	 */
	public boolean areVariablesLoading() {
		return variablesLoading;
	}

	/**
	 * Method to set if variables are being fetched and loaded from the debugger.
	 * 
	 * @param loading
	 */
	private void setVariablesAreLoading(boolean loading) {
		variablesLoading = loading;
		Globals.gUIManager.getUserInterface().updateUI();
		variableConsolePanel.setState(loading ? VariableConsolePanel.ConsoleState.LOADING : VariableConsolePanel.ConsoleState.ENABLED);
	}

	/**
	 * Parse the text in the input command and carry out the desired operation: add a new variable to the top level of the hierarchy, or clear the
	 * tree.
	 * 
	 * @param inputText
	 *            is the text in the variable console's text field.
	 * @param silentOnError
	 *            is true if we should ignore error messages.
	 */
	public void parseTextInputCommand(String inputText, boolean silentOnError) {
		if (inputText != null) {
			final String cleanInput = inputText.trim();

			if (cleanInput.equals(ALL_INPUT)) {
				// The exact "*" test must come before the suffix test, since "*" also ends with
				// "*" and would otherwise reach the prefix branch with an empty prefix, which does
				// nothing.
				addAllVariables(ALL_VARIABLES_MASK);
			}
			else if (cleanInput.endsWith(ALL_INPUT)) {
				String prefix = cleanInput.substring(0, cleanInput.length() - ALL_INPUT.length());
				addVariablesByPrefix(prefix);
			}
			else if (cleanInput.equalsIgnoreCase(ALL_GLOBALS_INPUT)) {
				addAllVariables(GLOBAL_VARIABLES_MASK);
			}
			else if (cleanInput.equalsIgnoreCase(ALL_LOCALS_INPUT)) {
				addAllVariables(LOCAL_VARIABLES_MASK);
			}
			else if (cleanInput.matches(CLEAR_INPUT_REGEX)) {
				// The present variables are dropped from the reload list before the tree is
				// cleared, while the tree still holds them.
				tree.clearPresentVariablesFromAutomaticReloadList();
				clearTree();
			}
			else if (cleanInput.matches(HELP_INPUT_REGEX)) {
				showHelpMenu();
			}
			else if (cleanInput.matches(UNMARK_INPUT_REGEX)) {
				tree.clearSetOfVariablesToAutomaticallyReload();
			}
			else {
				// The loading state is set before the worker starts so the console shows LOADING
				// for the whole lookup, and it is cleared on the worker once the add finishes.
				setVariablesAreLoading(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						addVariableByNamePriv(cleanInput, silentOnError);
						setVariablesAreLoading(false);
					}
				}).start();
			}
		}
	}

	/**
	 * Reloads the variables that are marked to be automatically reloaded.
	 */
	public void debugActionEnded() {
		final Set<String> autoReloadSet = tree.getSetOfVariablesToAutomaticallyReload();
		if (autoReloadSet != null && !autoReloadSet.isEmpty()) {
			setVariablesAreLoading(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// No size prompt on reload; these variables were already accepted when first
					// added.
					for (String name : new ArrayList<String>(autoReloadSet))
						addVariableByNamePriv(name, true, false);
					tree.reload();
					setVariablesAreLoading(false);
				}
			}).start();
		}
	}

	/**
	 * Method to add a list of variables to the tree. If the list is null, or empty, then this is a NO-OP.
	 * 
	 * @param varNodeList
	 *            The unassociated tree nodes which should be added to the tree.
	 * @param checkByteCount
	 *            if we should display a warning to the user if the byte count of adding all of the variables flows over a threshold.
	 */
	private void addVariablesByNodeList(List<VariableTreeNode> varNodeList, boolean checkByteCount) {
		if (varNodeList != null && !varNodeList.isEmpty()) {
			boolean addVars = true;
			if (checkByteCount) {
				addVars = checkVariableSizeDisplayWarning(varNodeList);
			}

			if (addVars) {
				for (VariableTreeNode node : varNodeList) {
					if (node != null) {
						// The node is attached to the root before its memory is read, and its name
						// is marked for automatic reload after a debug action ends. Null nodes are
						// skipped.
						tree.addToRoot(node);
						node.readInVariable(currDebugger, memoryReader, currCU);
						tree.addToSetOfVariablesToAutomaticallyReload(node.getVariableNameString());
					}
				}
			}
		}
	}

	/**
	 * Method to add a list of variables to the tree. If the list is null, or empty, then this is a NO-OP.
	 * 
	 * @param varList
	 *            The list of variables which should be added to the tree.
	 * @param checkByteCount
	 *            if we should display a warning to the user if the byte count of adding all of the variables flows over a threshold.
	 */
	private void addVariablesByVariableList(List<Variable> varList, boolean checkByteCount) {
		if (varList != null && !varList.isEmpty()) {
			List<VariableTreeNode> nodesToAdd = new ArrayList<VariableTreeNode>();
			for (Variable var : varList) {
				VariableType type = currCU.GetVariableType(var.getVariableType());
				// Variables whose type is not in the compile unit's type table are dropped
				// silently.
				if (type != null) {
					nodesToAdd.add(type.getTreeNode(currDebugger, currCU, var));
				}
			}
			addVariablesByNodeList(nodesToAdd, checkByteCount);
		}
	}

	private void addVariablesByStringList(List<String> varNameList, boolean checkByteCount) {
		if (varNameList != null && !varNameList.isEmpty()) {
			List<Variable> variableList = new ArrayList<Variable>();
			for (String name : varNameList) {
				Variable tmp = getVariableFromName(name);
				if (tmp != null) {
					variableList.add(tmp);
				}
			}
			addVariablesByVariableList(variableList, checkByteCount);
		}
	}

	/**
	 * Check if we need to display a warning to the user regarding the size of the variables being requested to add to the tree. If so, ask the
	 * user if they want to continue. If the list is null then there is not reason to ask.
	 * 
	 * @param nodesBeingAdded
	 *            to ask the user about.
	 * @return true iff adding the desired list of variables to the tree should continue due to the user pressing YES.
	 */
	private boolean checkVariableSizeDisplayWarning(List<VariableTreeNode> nodesBeingAdded) {
		if (nodesBeingAdded != null && !nodesBeingAdded.isEmpty()) {
			int byteCount = 0;
			for (VariableTreeNode node : nodesBeingAdded) {
				// Sum of the sizes of all nodes in the request, e.g. three 80-byte nodes give 240,
				// which is over the threshold and triggers the prompt.
				byteCount += node.getByteSize();
			}
			if (byteCount > ASK_USER_BYTE_THRESHOLD) {
				String message = "Are you sure you want to add " + Integer.toString(byteCount) + " bytes of data at once? This may take a while.";
				// Index 0 is YES; NO or closing the dialog returns false and nothing is added.
				return JOptionPane.showConfirmDialog(this, message, "Confirm Variables", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0 ? true : false;
			}
			else {
				return true;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Method to add a variable on by name to the variable display.
	 * 
	 * @param inputText
	 * @param silentOnError
	 */
	public void addVariableByNamePriv(String inputText, boolean silentOnError) {
		addVariableByNamePriv(inputText, silentOnError, true);
	}

	private void addVariableByNamePriv(String inputText, boolean silentOnError, boolean checkByteCount) {
		// Adding a variable by name is as follows:
		// 1) get the first id by dot path
		// 2) find the static variable in the current scope or global scope
		// 3) if it is found, search the type table for the record of its type
		// 4) if it is in the type table, then take the remaining text in the ID and reconstruct a variable with the correct base address
		// 5) Add the variable to the tree (Note: If the remaining parts of the dot path are not found that is okay)
		String varName = VariableType.getFirstInDotPath(inputText);
		varName = VariableType.getWithoutArrayLocationText(varName);
		Variable varToAdd = getVariableFromName(varName);
		if (currCU != null) {
			if (varToAdd != null) {
				String extraInput = VariableType.stripLeadingDot(inputText.replaceFirst(Pattern.quote(varName), ""));
				VariableType varType = currCU.GetVariableType(varToAdd.getVariableType());
				VariableTreeNode varTreeNode = varType == null ? null : varType.getTreeNode(extraInput, currDebugger, currCU, varToAdd);
				if (varTreeNode != null) {
					// The root node is labelled with the full typed text, not just the base
					// variable name.
					varTreeNode.SetRootNodeName(inputText);
					List<VariableTreeNode> dummyList = new ArrayList<VariableTreeNode>();
					dummyList.add(varTreeNode);
					addVariablesByNodeList(dummyList, checkByteCount);

					tree.reload();
				}
			}
			else if (!silentOnError) {
				Logger.error("Could not find variable \"" + inputText + "\" in the current scope.");
			}
		}
		else if (!silentOnError) {
			Logger.error("Could not find compile unit information");
		}
	}

	/**
	 * Globals are looked up first, so a global is returned ahead of a local with the same name;
	 * locals are matched against the current pc.
	 */
	private Variable getVariableFromName(String name) {
		Variable varToAdd = null;
		if (currCU != null) {
			varToAdd = currCU.GetGlobalVariable(name);
		}
		if (varToAdd == null && currSP != null) {
			varToAdd = currSP.getBestMatchingVariableByName(name, currPC);
		}
		return varToAdd;
	}

	private void addAllVariables(final int mask) {
		setVariablesAreLoading(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Variable> variablesToAdd = new ArrayList<Variable>();

				if (null != currCU && (mask & GLOBAL_VARIABLES_MASK) != 0) {
					variablesToAdd.addAll(currCU.GetGlobalVariables());
				}
				// Locals need both a subprogram and a pc, because scope is resolved from the pc.
				if (null != currSP && null != currPC && (mask & LOCAL_VARIABLES_MASK) != 0) {
					variablesToAdd.addAll(currSP.getVariables(currPC, currLineNumber));
				}

				addVariablesByVariableList(variablesToAdd, true);
				tree.reload();
				setVariablesAreLoading(false);
			}
		}).start();
	}

	private void addVariablesByPrefix(final String prefix) {
		if (prefix != null && !prefix.isEmpty()) {
			setVariablesAreLoading(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<String> variableNamesWithPrefix = variableConsolePanel.getSuggestionDialog().getWordsFromTrie(prefix);
					addVariablesByStringList(variableNamesWithPrefix, true);
					tree.reload();
					setVariablesAreLoading(false);
				}
			}).start();
		}
	}

	private void showHelpMenu() {
		consoleHelpDialog.showDialog();
	}

	/**
	 * Method to clear the tree
	 */
	public void clearTree() {
		tree.clear();
	}

	/**
	 * Sets the debugger info for the view.
	 * 
	 * @param cu
	 *            the compile unit info
	 * @param stopped_pc
	 *            the pc address where the program stopped.
	 */
	public void setDebuggerInfo(Debugger debugger, CompileUnit cu, BigInteger stopped_pc, Integer line_number) {
		SubProgram newSP = null;
		// Both change flags are computed before currCU and currSP are overwritten; a null compile
		// unit or subprogram always counts as a change.
		boolean inNewCU = cu == null || !cu.equals(currCU);
		if (cu != null) {
			newSP = cu.getCurrentSubprogram(stopped_pc);
		}
		boolean inNewSP = newSP == null || !newSP.equals(currSP);

		// With no project, the existing memory reader is kept unchanged.
		Architecture arch = Globals.gProject != null ? Globals.gProject.arch : null;
		setMemoryReaderIfNeeded(arch);

		tree.setDebuggerInfo(cu);

		currCU = cu;
		currSP = newSP;
		currPC = stopped_pc;
		currLineNumber = line_number;
		currDebugger = debugger;

		if (inNewCU || inNewSP) {
			// Suggestion words are rebuilt only when the scope changes, not on every stop inside
			// the same subprogram.
			variableConsolePanel.populateSuggestionDialogWords(currCU, currSP, currPC, currLineNumber);
		}
	}

	/**
	 * The reader is replaced only when it is missing or does not match a NiosII or ArmA9
	 * architecture. For any other architecture, an existing reader is kept, and a missing one is
	 * set to null.
	 */
	private void setMemoryReaderIfNeeded(Architecture arch) {
		if (arch != null) {
			boolean mustSet = false;
			if (memoryReader == null) {
				mustSet = true;
			}
			else if (arch instanceof NiosII && !(memoryReader instanceof NiosMemoryReader)) {
				mustSet = true;
			}
			else if (arch instanceof ArmA9 && !(memoryReader instanceof ArmMemoryReader)) {
				mustSet = true;
			}

			if (mustSet) {
				if (arch instanceof NiosII) {
					memoryReader = new NiosMemoryReader();
				}
				else if (arch instanceof ArmA9) {
					memoryReader = new ArmMemoryReader();
				}
				else {
					memoryReader = null;
				}
			}
		}
	}

	/**
	 * Method to clear all of the debugger info
	 */
	public void clearTreeAndDebuggerInfo() {
		tree.clearDebuggerInfo();
		clearTree();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The console is enabled or disabled together with the panel.
		variableConsolePanel.setEnabled(enabled);
	}

	protected void showPopupDialog(int x, int y) {
		JMenuItem removeAllAction = new JMenuItem(new AbstractAction("Remove All Variables") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearTree();
			}
		});
		removeAllAction.setToolTipText("Removes all variables from the variable view.");

		JMenuItem unmarkAllAction = new JMenuItem(new AbstractAction("Unmark All Automatically Reloaded Variables") {
			@Override
			public void actionPerformed(ActionEvent e) {
				tree.clearSetOfVariablesToAutomaticallyReload();
			}
		});
		unmarkAllAction.setToolTipText("Unmark all variables which are marked to be automatically reloaded.");

		JPopupMenu popup = new JPopupMenu();
		popup.add(removeAllAction);
		popup.add(unmarkAllAction);

		popup.show(this, x, y);
	}

	private void saveExpansionState() {
		localsExpandedMap.clear();
		globalsExpandedMap.clear();
	}

	/**
	 * A collapsed top-level variable is stored with an empty list, so restoring leaves it
	 * collapsed.
	 */
	private void saveExpansionStateFirstHelper(DefaultMutableTreeNode root, boolean globals) {
		if (root != null) {
			for (int i = 0; i < root.getChildCount(); i++) {
				TreeNode tmp = root.getChildAt(i);
				if (tmp instanceof VariableTreeNode) {
					VariableTreeNode varTmp = (VariableTreeNode) tmp;
					if (tree.isExpanded(new TreePath(varTmp.getPath()))) {
						saveExpansionStateSecondHelper(varTmp, "", globals);
					}
					else {
						if (globals) {
							globalsExpandedMap.put(varTmp.GetVariable(), new ArrayList<String>());
						}
						else {
							localsExpandedMap.put(varTmp.GetVariable(), new ArrayList<String>());
						}
					}
				}
			}
		}
	}

	/**
	 * Paths are child indexes joined by "/", starting from "", e.g. "/2/0" is child 2 of the
	 * variable and then its child 0. A top-level variable with no expanded children records just
	 * "".
	 */
	private void saveExpansionStateSecondHelper(DefaultMutableTreeNode root, String path, boolean globals) {
		if (tree.isExpanded(new TreePath(root.getPath()))) {
			boolean someChildrenAreExpanded = false;
			for (int i = 0; i < root.getChildCount(); i++) {
				TreeNode tmp = root.getChildAt(i);
				if (tmp instanceof VariableTreeNode) {
					VariableTreeNode varTmp = (VariableTreeNode) tmp;
					if (tree.isExpanded(new TreePath(varTmp.getPath()))) {
						someChildrenAreExpanded = true;
						saveExpansionStateSecondHelper(varTmp, path + "/" + Integer.toString(i), globals);
					}
				}
			}

			// Only the deepest expanded nodes are recorded, because expanding a path also expands
			// its ancestors.
			if (!someChildrenAreExpanded && root instanceof VariableTreeNode) {
				VariableTreeNode varTmp = (VariableTreeNode) root;
				Variable var = varTmp.GetVariable();
				List<String> tmpList = globals ? globalsExpandedMap.get(var) : localsExpandedMap.get(var);
				if (tmpList == null) {
					tmpList = new ArrayList<String>();
				}
				tmpList.add(path);

				if (globals) {
					globalsExpandedMap.put(var, tmpList);
				}
				else {
					localsExpandedMap.put(var, tmpList);
				}

			}
		}
	}

	private void restoreExpansionState() {
	}

	private void restoreExpansionStateFirstHelper(DefaultMutableTreeNode root, Map<Variable, List<String>> map) {
		if (root != null && map != null) {
			for (int i = 0; i < root.getChildCount(); i++) {
				TreeNode tmp = root.getChildAt(i);
				if (tmp instanceof VariableTreeNode) {
					VariableTreeNode varTmp = (VariableTreeNode) tmp;
					List<String> paths = map.get(varTmp.GetVariable());
					if (paths != null) {
						// A single "" entry means only the top-level node itself was expanded.
						if (paths.size() == 1 && paths.get(0).equals("")) {
							tree.expandPath(new TreePath(varTmp.getPath()));
						}
						else {
							for (String path : paths) {
								// "/2/0" splits into "", "2" and "0"; the leading empty element is
								// dropped before descending.
								List<String> split = Arrays.asList(path.split("/"));
								if (split.size() > 1) {
									restoreExpansionStateSecondHelper(varTmp, split.subList(1, split.size()));
								}
							}
						}
					}
				}
			}
		}
	}

	private void restoreExpansionStateSecondHelper(DefaultMutableTreeNode root, List<String> path) {
		if (root != null && path != null && path.size() > 0) {
			int index = Integer.parseInt(path.get(0));
			// Indexes that no longer exist in the rebuilt tree are skipped instead of failing.
			if (index >= 0 && index < root.getChildCount()) {
				TreeNode tmp = root.getChildAt(index);
				if (tmp instanceof DefaultMutableTreeNode) {
					if (path.size() == 1) {
						tree.expandPath(new TreePath(((DefaultMutableTreeNode) tmp).getPath()));
					}
					else {
						restoreExpansionStateSecondHelper((DefaultMutableTreeNode) tmp, path.subList(1, path.size()));
					}
				}
			}
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		variableConsoleContainer = new javax.swing.JPanel();
		treeView = new javax.swing.JScrollPane();

		javax.swing.GroupLayout variableConsoleContainerLayout = new javax.swing.GroupLayout(variableConsoleContainer);
		variableConsoleContainer.setLayout(variableConsoleContainerLayout);
		variableConsoleContainerLayout.setHorizontalGroup(variableConsoleContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));
		variableConsoleContainerLayout.setVerticalGroup(variableConsoleContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 35, Short.MAX_VALUE));

		treeView.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				treeViewMouseReleased(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(variableConsoleContainer,
				javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(treeView, javax.swing.GroupLayout.DEFAULT_SIZE, 400,
				Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addComponent(treeView, javax.swing.GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE).addGap(4, 4, 4).addComponent(variableConsoleContainer,
						javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(4, 4, 4)));
	}// </editor-fold>//GEN-END:initComponents

	private void treeViewMouseReleased(MouseEvent evt) {// GEN-FIRST:event_treeViewMouseReleased
		// The popup is shown only while the panel is enabled and the release is the platform's
		// popup trigger.
		if (VariableDisplayPanel.this.isEnabled() && evt.isPopupTrigger()) {
			VariableDisplayPanel.this.showPopupDialog(evt.getX(), evt.getY());
		}
	}// GEN-LAST:event_treeViewMouseReleased

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JPanel variableConsoleContainer;
	private javax.swing.JScrollPane treeView;
	// End of variables declaration//GEN-END:variables

}
