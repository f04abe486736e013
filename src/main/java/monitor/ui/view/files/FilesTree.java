/*
 * Shows the current project's files as a tree under an invisible root that holds a single visible
 * node for the project directory. onProjectChanged rebuilds every node from Globals.gProject by
 * splitting each file's relative path on "/" into folder nodes and a leaf that points at the
 * file's absolute path. Leaves open in the editor on double-click, Enter or the "Open" popup item.
 * "Remove Reference" and the FileTransferHandler drop both replace Globals.gProject with an
 * updated project, rebuild the tree through onProjectChanged and write the Makefile.
 */
package monitor.ui.view.files;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import monitor.globals.Globals;
import monitor.project.Project;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;
import monitor.project.ui.ProjectSettingsDialog;
import monitor.ui.EventNames;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.windows.EditorWindow;

/** JTree implementation that contains and handles files which belong to the current project. */
@SuppressWarnings("serial")
public class FilesTree extends JTree {
    
    private final FilesView parentFilesView;
    /**
     * Invisible model root; consructFileTree gives it exactly one FileTreeNode child for the
     * project directory, which getRealRoot and Reload rely on.
     */
    private DefaultMutableTreeNode hiddenRoot;
    
    /**
     * Decides only whether the leaf popup offers "Remove Reference"; it starts as true in
     * setUpTree.
     */
    private boolean canRemoveFiles;

    public FilesTree(FilesView parentView) {
        this.parentFilesView = parentView;
        setUpTree();
    }
    
    /**
     * Creates hiddenRoot and the model, so it must run before any rebuild; the constructor calls
     * it right after storing the parent view.
     */
    private void setUpTree() {
        hiddenRoot = new DefaultMutableTreeNode("root");
        setModel(new DefaultTreeModel(hiddenRoot));
        setRootVisible(false);
        canRemoveFiles = true;
        
        // Double click handlers etc
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int button = e.getButton();
                switch(button) {
                case MouseEvent.BUTTON1: {
                    // The check is for a click count of exactly 2, so a third fast click opens
                    // nothing more.
                    if(e.getClickCount() == 2) {
                        handleNodeDoubleClick(e);
                    }
                    break;
                } case MouseEvent.BUTTON3: {
                    // Runs on press rather than release, so the popup appears as soon as the right
                    // button goes down.
                    showRightClickMenu(e.getX(), e.getY());
                    break;
                }
                }
            }
        };
        
        KeyListener kl = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    handleEnterClicked();
                }
            }
        };
        
        addMouseListener(ml);
        addKeyListener(kl);
        // Without registering, the tooltip manager never asks this tree for text and the
        // overridden getToolTipText(MouseEvent) is never called.
        ToolTipManager.sharedInstance().registerComponent(this);

        this.setDragEnabled(true);
        // Dropped file lists go through FileTransferHandler, which copies the files into the
        // selected folder.
        this.setTransferHandler(new FileTransferHandler());
    }
    
    /** Should be called when the files in the currently opened project change. */
    public void onProjectChanged() {
        Project project = Globals.gProject;
        // The tree is always rebuilt from scratch rather than patched; with no project or no
        // program it is left empty.
        clearTree();
        if(project != null && project.program != null) {
            consructFileTree(project.program.files, project.path);
        }
        // Needed because nodes are added straight to hiddenRoot without firing model events, so
        // the view would not otherwise show them.
        Reload();
    }
    
    public void canRemoveFiles(boolean canRemove) {
        this.canRemoveFiles = canRemove;
    }
    
    private void consructFileTree(ProgramFiles files, String baseDirStr) {
        // Each file is added on its own from this one root; files that share folders end up under
        // the same folder node because addFileNode reuses children with a matching name.
        FileTreeNode root = new FileTreeNode(baseDirStr);
        hiddenRoot.add(root);
        if(files != null) {
            for(ProgramFiles.ProgramFile file : files) {
                addFileNode(root, file.absolute, file.relative, baseDirStr);
            }
        }
    }
    
    /**
     * Recursive: each call uses the first "/" element of relPath and passes on the rest. For base
     * "/p" and relPath "src/a/b.c", the first call makes "src" with File "/p/src", the next makes
     * "a" with "/p/src/a", and the last, a single element, makes "b.c" with absPath. An existing
     * child with the same name is reused, so a file listed twice adds no second node.
     */
    private void addFileNode(FileTreeNode root, String absPath, String relPath, String runningPath) {
        // Check that we have something to add
        if(relPath == null || relPath.length() <= 0) { return; }
        // Check that we are not trying to add to nothing
        if(root == null) { return; }
        String split[] = relPath.split("/");
        if(split.length <= 0) {
            return;
        }
        String nextElement = split[0];
        // Update the running path
        runningPath = runningPath + "/" + split[0];
        FileTreeNode child = root.getChildWithName(nextElement);
        if(child == null) {
            // Figure out which kind of file to create
            if(split.length == 1) {
                // Final element, use absolute path
                child = new FileTreeNode(new File(absPath));
            } else {
                // Not a file, use the tracked file location
                child = new FileTreeNode(new File(runningPath));
            }
            root.add(child);
        }
        // The amount by which we'll move everything forward.
        int moveIndex = split[0].length() + 1;
        // Add stuff to the next element
        if(moveIndex < relPath.length()) {
            String nextPath = relPath.substring(moveIndex);
            addFileNode(child, absPath, nextPath, runningPath);
        }
    }
    
    /** Handles a double-click event on some tree node that has been perfomed via the mouseListener. */
    public void handleNodeDoubleClick(MouseEvent e) {
        // Uses the node under the pointer rather than the selection, and only leaves are opened.
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if(path != null) {
            Object nodeObj = path.getLastPathComponent();
            if(nodeObj instanceof FileTreeNode) {
                FileTreeNode node = (FileTreeNode)nodeObj;
                if(node.isLeaf() == true) {
                    File file = node.getFile();
                    if(file != null) {
                        // Looks the editor up by the "editor" key on every click and casts it to
                        // EditorWindow; the same lookup is repeated in handleEnterClicked and the
                        // "Open" item.
                        EditorView editorView = (EditorView) ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
                        TextTabbedPane tabs = editorView.getTextTabs();
                        if(tabs != null) {
                            tabs.openSingleFile(file, true);
                        }
                    }
                }
            }
        }
    }
    
    /** Called when somebody clicks the enter key when the FilesTree is in focus.
     * This method opens the currently selected files in the editor.
     */
    public void handleEnterClicked() {
        // Opens every selected leaf as its own tab; selected folders are skipped and the loop goes
        // on with the other paths.
        EditorView editorView = (EditorView) ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
        TextTabbedPane tabs = editorView.getTextTabs();
        if(tabs != null) {
            TreePath[] selectedPaths = getSelectionPaths();
            if(selectedPaths != null) {
                for(TreePath path : selectedPaths) {
                    Object nodeObj = path.getLastPathComponent();
                    if(nodeObj == null || !(nodeObj instanceof FileTreeNode)) { continue; }
                    FileTreeNode node = (FileTreeNode) nodeObj;
                    if(node.isLeaf() == false) { continue; }
                    tabs.openSingleFile(node.getFile(), true);
                }
            }
        }
    }
    
    /** Reload the model, expand stuff if possible. */
    public void Reload() {
        // reload() fires a structure change that collapses the view, so the visible project root
        // at row 0 is expanded again afterwards to show its top-level entries.
        TreeModel model = getModel();
        if(model != null && model instanceof DefaultTreeModel) {
            ((DefaultTreeModel)model).reload();
        }
        if(hiddenRoot.getChildCount() > 0) {
            expandRow(0);
        }
    }
    
    private void clearTree() {
        hiddenRoot.removeAllChildren();
    }
    
    /** Get the hidden root of the tree. All visible folders should be children to this node. */
    public DefaultMutableTreeNode getHiddenRoot() {
        return hiddenRoot;
    }
    
    /** Returns the only visible, "real" root node of the tree. May be null, if no actual root nodes can be found. */
    public FileTreeNode getRealRoot() {
        if(hiddenRoot.getChildCount() <= 0) { return null; }
        // The cast holds for trees built by consructFileTree, whose only child of hiddenRoot is a
        // FileTreeNode.
        return (FileTreeNode)hiddenRoot.getChildAt(0);
    }
    
    @Override
    public String getToolTipText(MouseEvent e) {
        // Gives each node under the pointer its own tooltip; returning null over empty space shows
        // none.
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if(path != null) {
            Object nodeObj = path.getLastPathComponent();
            if(nodeObj != null && nodeObj instanceof FileTreeNode) {
                return ((FileTreeNode)nodeObj).getToolTipText();
            }
        }
        return null;
    }
    
    private void showRightClickMenu(int x, int y) {
        TreePath path = getPathForLocation(x, y);
        if(path != null) {
            Object obj = path.getLastPathComponent();
            // Right-clicking selects the row before any menu appears, so selection-based actions
            // such as the drop target follow the node clicked, even for folders that get no menu.
            setSelectionPath(path);
            if(obj != null && obj instanceof FileTreeNode) {
            
                // Can only "open" leaves of the tree (trailing nodes)
                FileTreeNode node = (FileTreeNode)obj;
                // Folder nodes get no popup; only file leaves can be opened or removed.
                if(node.isLeaf()) {
                
                    JMenuItem openAction = new JMenuItem(
                            new AbstractAction("Open") {
                                public void actionPerformed(ActionEvent e) {
                                    EditorView editorView = (EditorView) ((EditorWindow)Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
                                    TextTabbedPane tabs = editorView.getTextTabs();
                                    if(tabs != null) {
                                        tabs.openSingleFile(node.getFile(), true);
                                    }
                                }
                            }
                    );
                    
                    JMenuItem removeAction = new JMenuItem(
                            new AbstractAction("Remove Reference") {
                                public void actionPerformed(ActionEvent e) {
                                    // Project state is read again when the item is clicked, since
                                    // it may have changed after the popup was shown.
                                    if(Globals.gProject == null || Globals.gProject.program == null) { return; }
                                    ProgramFiles files = Globals.gProject.program.files;
                                    File file = node.getFile();
                                    if(file != null && files != null) {
                                        ProgramFiles newFiles = files.removeFile(file);
                                        // An identical instance from removeFile means nothing was
                                        // removed, so the rebuild and the Makefile write are
                                        // skipped.
                                        if(files != newFiles) {
                                            Program newProgram = Globals.gProject.program.update(newFiles);
                                            Project newProject = Globals.gProject.update(newProgram);
                                            // Must be assigned before onProjectChanged, which
                                            // rebuilds the tree from Globals.gProject.
                                            Globals.gProject = newProject;
                                            onProjectChanged();
                                            monitor.globals.Makefile.write();
                                        }
                                    }
                                }
                            }
                    );
                    
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(openAction);
                    if(canRemoveFiles) {
                        popup.add(removeAction);
                    }
                    popup.show(this, x, y);
                }
            }
        } else {
            // A click on empty space offers project file management, but only while a project is
            // open and the config-system action is enabled.
            if(Globals.gProject != null) {
                if(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM).isEnabled() == true) {
                    JPopupMenu popup = new JPopupMenu();
                    JMenuItem manageFilesItem = new JMenuItem(new AbstractAction(
                    "Manage project files...") {
                        public void actionPerformed(ActionEvent ae) {
                            // Open the dialog on the program files tab
                            ProjectSettingsDialog dialog = new ProjectSettingsDialog(Globals.gUIManager.getUserInterface().getMainFrame());
                            int result = dialog.showDialog(3);
                            // Project reloaded, should kill current debug session
                            if(result == 2) {
                                Globals.gDebuggingSessionManager.clearSession();
                            }
                        }
                    });
                    popup.add(manageFilesItem);
                    popup.show(this, x, y);
                }
            }
        }
    }
}
