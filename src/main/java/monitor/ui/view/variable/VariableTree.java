/*
 * Shows watched variables as a tree-table: a hidden root whose direct children are the top-level
 * variables, with a Name tree column followed by Type and Value columns taken from
 * VariableTreeModel. Nodes live in a DefaultTreeModel wrapped by an outline model, so changes that
 * go through treeModel reach the view at once, while addToRoot edits root directly and needs a
 * later reload. Removals from the Delete key and from the popup menus go through removeNodeByNode,
 * which also drops the variable's name from the shared automatic-reload set. The compile unit
 * stored by setDebuggerInfo supplies the file for Go To Declaration.
 */
package monitor.ui.view.variable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.project.Project;
import monitor.ui.UIManager;
import monitor.ui.UserInterface;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.windows.EditorWindow;
import monitor.ui.windows.MemoryWindow;

import org.netbeans.swing.outline.DefaultOutlineCellRenderer;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;

/**
 * The tree used to display watched variables.
 */
@SuppressWarnings("serial")
public class VariableTree extends Outline {

  /**
   * Hidden root whose immediate children are the top-level variables; Delete, Remove and the
   * reload marks act only on nodes whose parent is this root.
   */
  private final DefaultMutableTreeNode root;
  private final DefaultTreeModel treeModel;
  /**
   * Names of variables to reload automatically, keyed by name string, so two nodes with the same
   * name share one entry; clear() leaves this set untouched.
   */
  private final Set<String> automaticReloadVariables;
  /**
   * Stays null until setDebuggerInfo is called; while it is null, Go To Declaration finds no file
   * and does nothing.
   */
  private CompileUnit displayCU;

  protected static final String DEL_BUTTON_RELEASED_KEY = "DEL_KEY";
  
  public VariableTree() {
    super();
    root = new DefaultMutableTreeNode("root");
    treeModel = new DefaultTreeModel(root);
    // The outline model puts the node itself in column 0, so the row model's TYPE_COL and
    // VALUE_COL appear as table columns 1 and 2; that is why col == 2 below means the Value
    // column.
    final OutlineModel outlineModel = DefaultOutlineModel.createOutlineModel(treeModel,
        new VariableTreeModel(), true, "Name");
    this.setModel(outlineModel);
    automaticReloadVariables = new HashSet<String>();
    this.setRenderDataProvider(new VariableTreeDataProvider());
    this.setRootVisible(false);
    this.setDefaultRenderer(Object.class, new VariableTreeCellRenderer());
    this.putClientProperty("JTree.lineStyle", "Horizontal");
    displayCU = null;
    
    // Add a mouse listener to program tree so that when the user right clicks on an item in the tree 
    // a popup menu will appear containing the options: Go to Declaration, 
    // Go to Address in Memory (if the variable is a pointer), Automatically Reload (if top-level variable)
    // and Remove (if top-level variable).  
    this.addMouseListener(new MouseAdapter(){
        @Override
        public void mouseReleased(MouseEvent e){
            int r = rowAtPoint(e.getPoint());
            int c = columnAtPoint(e.getPoint());
            // Releasing any mouse button outside every cell clears the selection and shows no
            // menu.
            if (r<0 || r>=getRowCount() || c<0 || c>=getColumnCount()) {
                clearSelection();
                return;
            }
            if (e.isPopupTrigger() && e.getComponent() instanceof VariableTree) {
                // Select the current node that the user right clicked on:
                addRowSelectionInterval(r, r);
                showRightClickMenu(r, c, e.getX(), e.getY());
            }
        }
    });

    // Binds the del key to an action.
    InputMap inMap = this.getInputMap(JComponent.WHEN_FOCUSED);
    // The final true binds the key release, so the removal runs once per release even if Delete is
    // held down.
    inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), DEL_BUTTON_RELEASED_KEY);
    this.getActionMap().put(DEL_BUTTON_RELEASED_KEY, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        int[] rows = getSelectedRows();
        // Going from the highest row down keeps lower row indices valid while rows above them are
        // removed; each row is looked up again through rowToVariableTreeNode.
        for (int i=rows.length-1; i>=0; i--) {
          VariableTreeNode node = rowToVariableTreeNode(rows[i]);
          if (node != null && node.getParent() == root) {
            removeNodeByNode(node);
          }
        }
      }
    });
  }

  /**
   * Returns the live set, not a copy, so callers that change it change what this tree reloads.
   */
  public Set<String> getSetOfVariablesToAutomaticallyReload() {
    return automaticReloadVariables;
  }

  /**
   * Null names are ignored, and adding a name already present has no effect because the set holds
   * it once.
   */
  public void addToSetOfVariablesToAutomaticallyReload(String toAdd) {
    if (toAdd != null) {
      automaticReloadVariables.add(toAdd);
    }
  }

  public void removeFromSetOfVariablesToAutomaticallyReload(String toRemove) {
    if (toRemove != null) {
      automaticReloadVariables.remove(toRemove);
    }
  }

  public void clearSetOfVariablesToAutomaticallyReload() {
    automaticReloadVariables.clear();
  }

  /**
   * Removes only the variables from the automatic reload list that are in the
   * variable view.
   */
  public void clearPresentVariablesFromAutomaticReloadList() {
    // Only names of the current top-level children are dropped; marks for names not shown in the
    // view are kept.
    int childCount = root.getChildCount();
    for (int i = 0; i < childCount; i++) {
      TreeNode child = root.getChildAt(i);
      if (child != null && child instanceof VariableTreeNode) {
        automaticReloadVariables.remove(((VariableTreeNode) child).getVariableNameString());
      }
    }
  }
  
  
  public void setDebuggerInfo(CompileUnit cu) {
    displayCU = cu;
  }
  
  public void clearDebuggerInfo(){
    displayCU = null;
  }
  
  public void reload() {
    // The reload is queued on the Swing event thread, so this may be called from any thread;
    // treeModel.reload(root) tells listeners the whole structure below root has changed.
    SwingUtilities.invokeLater(new Runnable(){
      public void run() {
        treeModel.reload(root);
      }
    });
  }
  
  public void clear() {
    int childCount = root.getChildCount();
    // Children are removed from the last to the first so the index of each remaining child stays
    // valid, and removing them through treeModel notifies the view.
    for (int i = childCount - 1; i >= 0; i--) {
      TreeNode treeNode = root.getChildAt(i);
      if (treeNode != null && treeNode instanceof MutableTreeNode) {
        treeModel.removeNodeFromParent((MutableTreeNode)treeNode);
      }
    }
  }
  
  public CompileUnit GetCurrentCompileUnit(){
    return displayCU;
  }


  /**
   * If a top-level node with the same name exists, that node is moved to the front and the passed
   * node is discarded; for example, with a, b, c and a new "c", the order becomes c, a, b. Both
   * paths change root without model events, so callers must call reload to refresh the view.
   * Returns false only for a null node.
   */
  public boolean addToRoot(VariableTreeNode node) {
    VariableTreeNode existingNode = findEquivalentNodeInTree(node);
    if (existingNode != null) {
      root.insert(existingNode, 0);
      return true;
    }
    else if (node != null) {
      root.add(node);
      return true;
    }
    return false;
  }
  
  /**
   * Iterates through all the top-level nodes of the variable tree and finds the
   * node with a name that matches the given node's name.  Returns null
   * if there is no matching name in the tree.
   * @param node - The node whose variable name to check.
   */
  protected VariableTreeNode findEquivalentNodeInTree(VariableTreeNode node) {
    // Matching is by getVariableNameString only, and the first top-level match wins; a null node
    // yields null.
    if (node != null) {
      int childCount = root.getChildCount();
      String addingNodeName = node.getVariableNameString();
      for (int i = 0; i < childCount; i++) {
        TreeNode child = root.getChildAt(i);
        if (child instanceof VariableTreeNode &&
            addingNodeName.equals(((VariableTreeNode) child).getVariableNameString())) {
          return (VariableTreeNode)child;
        }
      }
    }
    return null;
  }

  public DefaultMutableTreeNode getRoot() {
    return root;
  }

  /**
   * Creates a popup list of options for the user: Go To Declaration
   * (Automatically Reload) (Remove), the parentheses indicate sections that exist
   * for these items only if the variable is in the roots child list. Clicking a
   * menu item completes the corresponding action.
   */
  private void showRightClickMenu(final int row, final int col, final int x, final int y) {
    final int[] rows = getSelectedRows();
    // The clicked row was just added to the selection, so one selected row, or an empty selection,
    // gets the single-item menu.
    if (rows.length <= 1) {
      showSingleSelectionRightClickMenu(row, col, x, y);
    }
    else {
      showMultiSelectionRightClickMenu(rows, x, y);
    }
  }
  
  /**
   * If only one item is selected.
   */
  private void showSingleSelectionRightClickMenu(final int row, final int col, final int x, final int y) {
    // Column 0 of the model holds the node itself; the menu is built for the clicked row, not for
    // any other selected row.
    Object o = getModel().getValueAt(row, 0);
    if (o != null && o instanceof VariableTreeNode) {
      final VariableTreeNode node = (VariableTreeNode) o;
      final Variable variable = node.GetVariable();
      // Fetched when the menu opens; the cast expects the "editor" component to be an
      // EditorWindow.
      final EditorView eview = (EditorView) ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
  
      // Checks if the node being clicked/selected on is an immediate child of
      // the tree's root node;
      boolean rootIsParent = (node.getParent() == root);
  
      JPopupMenu popup = new JPopupMenu();
      JMenu displayAs = null;
      // The Display As submenu is offered only when the click was in the Value column.
      if (col == 2) {
        displayAs = node.createRightClickMenuForVariable();
      }
      JMenuItem goToDecleration = new JMenuItem(new AbstractAction("Go To Declaration") {
        public void actionPerformed(ActionEvent e) {
          TextTabbedPane tabs = eview.getTextTabs();
          // All four checks must pass before navigating: a compile unit is set, tabs exist, the
          // node has a variable, and its declaration line is not negative.
          String file = (displayCU != null)? displayCU.getName() : null;
          int line = -1;
          String varName = null;
          if (variable != null) {
            line = variable.getDeclarationLine();
            varName = variable.getName();
          }
          if (file != null && tabs != null && varName != null && line >= 0) {
            eview.goToFileAndLineNumber(file, line, 0, false);
            tabs.selectVariableInFile(file, line, varName);
          }
        }
      });
      if (displayAs != null) {
        popup.add(displayAs);
      }
      popup.add(goToDecleration);
      // Checks whether the corresponding node/variable is a pointer and hence
      // presents the option to "Go to Address in Memory"
      if (node.canPointToMemory() && (col == 2)) {
        JMenuItem goToMemory = new JMenuItem(new AbstractAction("Go to Address in Memory") {
          public void actionPerformed(ActionEvent a) {
            Object value = node.getValueObject();
            // Only values held as Long are used; any other value makes the action do nothing.
            if (value != null && value instanceof Long) {
             final MemoryWindow memoryWnd = (MemoryWindow) Globals.gUIManager.getComponentFactory().getComponent("memory");
              final MemoryView memView = memoryWnd.getMemoryView();
              if (memView != null) {
                DockableWindow dockableWnd = UIManager.getDockableWindow(memView);
                if (dockableWnd != null) {
                  dockableWnd.display();
                }
                Project proj = Globals.gProject;
                if (proj != null) {
                  // Get the address value in a normalized format, i.e. so it is in the correct number format.
                  String valStr = proj.arch.convertMemoryAddressValueToString(BigInteger.valueOf((Long)value), NumberFormat.UNSIGNED_HEXADECIMAL, false, false);
                  final BigInteger addr = proj.arch.convertStringToMemoryAddressValue(valStr, NumberFormat.UNSIGNED_HEXADECIMAL);
                  // Accepted addresses run from zero up to getMaxMemoryAddress inclusive; anything
                  // outside shows the error dialog instead of moving the view.
                  if (addr.signum()>=0 && addr.compareTo(proj.arch.getMaxMemoryAddress())<=0) {
                    SwingUtilities.invokeLater(new Runnable(){
                      public void run() {
                        // Start and end are set to the same address, so the highlight covers that
                        // one address.
                        memView.highlightedStartAddr = addr;
                        memView.highlightedEndAddr = addr;
                        memView.displayAddress(addr);
                      }
                    });
                  }
                  else {
                    SwingUtilities.invokeLater(new Runnable(){
                      public void run() { 
                        JOptionPane.showMessageDialog(getParent(), "The address is outside the valid address space range.", 
                            Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)+" - Goto memory address", JOptionPane.ERROR_MESSAGE);
                      }
                    });
                  }
                }
              }
            }
          }
        });
        popup.add(goToMemory);
      }
      if (rootIsParent) {
        JMenuItem removeFromView = new JMenuItem(new AbstractAction("Remove") {
          public void actionPerformed(ActionEvent ae) {
            removeNodeByNode(node);
          }
        });
        final String titleString = node.getVariableNameString();
        // Determines whether the variable's checkbox is ticked or not.
        final boolean variableIsInListToBeReloaded = automaticReloadVariables.contains(titleString);
        JCheckBoxMenuItem automaticReload = new JCheckBoxMenuItem(new AbstractAction("Automatically Reload") {
          public void actionPerformed(ActionEvent e) {
            if (variableIsInListToBeReloaded) {
              removeFromSetOfVariablesToAutomaticallyReload(titleString);
            }
            else {
              addToSetOfVariablesToAutomaticallyReload(titleString);
            }
          }
        });
        if (variableIsInListToBeReloaded) {
          automaticReload.setSelected(true);
        }
        // The reload checkbox and Remove appear only for top-level variables, after a separator.
        popup.addSeparator();
        popup.add(automaticReload);
        popup.add(removeFromView);
      }
      // The menu opens at the click position relative to this tree.
      popup.show(this, x, y);
    }
  }
  
  /**
   * This creates the right click context sensitive menu if multiple items are selected, if only one is chosen
   * then this won't get called.
   */
  private void showMultiSelectionRightClickMenu(final int[] rows, final int x, final int y) {
    // All three actions use the row indices captured when the menu opened, looking each node up
    // again at click time and skipping rows that are not top-level variables.
    JPopupMenu popup = new JPopupMenu();
    JMenuItem markAll = new JMenuItem(new AbstractAction("Mark for Automatic Reload") {
      public void actionPerformed(ActionEvent ae) {
        for (int i=rows.length-1; i>=0; i--) {
          VariableTreeNode node = rowToVariableTreeNode(rows[i]);
          if (node != null && node.getParent() == root) {
            addToSetOfVariablesToAutomaticallyReload(node.getVariableNameString());
          }
        }
      }
    });
    markAll.setToolTipText("Adds all of the selected variables to the list of variables to be automatically reloaded.");
    
    JMenuItem unmarkAll = new JMenuItem(new AbstractAction("Unmark for Automatic Reload") {
      public void actionPerformed(ActionEvent ae) {
        for (int i=rows.length-1; i>=0; i--) {
          VariableTreeNode node = rowToVariableTreeNode(rows[i]);
          if (node != null && node.getParent() == root) {
            removeFromSetOfVariablesToAutomaticallyReload(node.getVariableNameString());
          }
        }
      }
    });
    unmarkAll.setToolTipText("Removes all of the selected variables from the list of variables to be automatically reloaded.");
  
    JMenuItem removeFromView = new JMenuItem(new AbstractAction("Remove") {
      public void actionPerformed(ActionEvent ae) {
        // Removal goes from the highest selected row down so removing a node does not shift rows
        // still to be handled.
        for (int i=rows.length-1; i>=0; i--) {
          VariableTreeNode node = rowToVariableTreeNode(rows[i]);
          if (node != null && node.getParent() == root) {
            removeNodeByNode(node);
          }
        }
      }
    });
    removeFromView.setToolTipText("Removes all the selected variables from the variable view.");
    
    popup.add(removeFromView); 
    popup.add(markAll); 
    popup.add(unmarkAll);
    popup.show(this, x, y);
  }
  
  
  private VariableTreeNode rowToVariableTreeNode(int row) {
    // Rows at or beyond the current row count, and rows whose column 0 value is not a
    // VariableTreeNode, give null.
    if (row < getRowCount()) {
      Object currentItem = getModel().getValueAt(row, 0);
      if (currentItem != null && currentItem instanceof VariableTreeNode) { 
        return (VariableTreeNode)currentItem;
      }
    }
    return null;
  }
  
  /**
   * The name's reload mark is dropped first, then the node is removed through treeModel so the
   * view updates; DefaultTreeModel throws IllegalArgumentException if the node has no parent.
   */
  private void removeNodeByNode(VariableTreeNode node) {
    automaticReloadVariables.remove(node.getVariableNameString());
    treeModel.removeNodeFromParent(node);
  }


  private class VariableTreeDataProvider implements RenderDataProvider {

    public java.awt.Color getBackground(Object o) {
      return null;
    }

    public java.lang.String getDisplayName(Object o) {
      if (o instanceof VariableTreeNode) {
        VariableTreeNode treeNode = (VariableTreeNode) o;
        // A node flagged to hide its name shows an empty label in the Name column; objects that
        // are not variable nodes show their toString().
        return treeNode.VariableNameHidden() ? "" : treeNode.getVariableNameString();
      }
      return o.toString();
    }

    public java.awt.Color getForeground(Object o) {
      // Always black here; VariableTreeCellRenderer may still turn a new variable's text red.
      return Color.BLACK;
    }

    public javax.swing.Icon getIcon(Object o) {
      return null;
    }

    public java.lang.String getTooltipText(Object o) {
      return null;
    }

    public boolean isHtmlDisplayName(Object o) {
      return false;
    }
  }

  /**
   * Supplies the Type and Value columns; its indices 0 and 1 appear as table columns 1 and 2,
   * after the tree column.
   */
  private class VariableTreeModel implements RowModel {

    private static final int TYPE_COL = 0;
    private static final int VALUE_COL = 1;
    private static final int NUM_COLS = 2;

    public int getColumnCount() {
      return NUM_COLS;
    }

    /**
     * Any column other than TYPE_COL or VALUE_COL, or an object that is not a VariableTreeNode,
     * gives null.
     */
    public Object getValueFor(Object o, int i) {
      if (o instanceof VariableTreeNode) {
        VariableTreeNode node = (VariableTreeNode) o;
        switch (i) {
          case TYPE_COL:
            return node.getTypeString();
          case VALUE_COL:
            return node.getValueDisplayString();
        }
      }
      return null;
    }

    public Class getColumnClass(int i) {
      return String.class;
    }

    public boolean isCellEditable(Object o, int i) {
      return false;
    }

    /**
     * Left empty because isCellEditable returns false for every cell, so no edits arrive.
     */
    public void setValueFor(Object o, int i, Object o1) {
    }

    public String getColumnName(int i) {
      switch (i) {
        case TYPE_COL:
          return "Type";
        case VALUE_COL:
          return "Value";
        default:
          return "";
      }
    }
  }

  /**
   * A cell renderer for the tree which gives values that are new (new on the
   * current evaluation) red text.
   */
  private class VariableTreeCellRenderer extends DefaultOutlineCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Only the tree column's value is the node itself; the Type and Value cells get strings, so
      // only the Name text turns red. This runs after the super call so it sets the foreground
      // last.
      if ((value instanceof VariableTreeNode) && ((VariableTreeNode)value).isNewVariable) {
        setForeground(Color.RED);
      }
      // The icon is cleared on every cell, so no node icons are drawn.
      setIcon(null);
      return this;
    }
  }
}
