package monitor.ui.view.files;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import monitor.globals.Globals;
import monitor.project.Project;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;

/** A TransferHandler for importing files to project. Files are copied into the selected folder
 * and are added to the project. 
 */
@SuppressWarnings("serial")
class FileTransferHandler extends TransferHandler {

    @Override
    public boolean importData(TransferSupport support) {
        
        // Can't do anything with no project open!
        if(Globals.gProject == null || Globals.gProject.program == null) { return false; }
        
        // Each copyFile result replaces files, so each copied file is added on top of the ones
        // before it.
        ProgramFiles files = Globals.gProject.program.files;
        if(files == null) { return false; }
        
        Component comp = support.getComponent();
        Transferable transfer = support.getTransferable();
        if(!(comp instanceof FilesTree)) { return false; }
        if(!transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) { return false; }
        
        FilesTree tree = (FilesTree)comp;
        
        // Can't find the selected node, very unlikely
        FileTreeNode pathNode = getSelectedNodeForImport(tree);
        if(pathNode == null) { return false; }
        
        // Target file addresses not correctly set up
        File filePath = pathNode.getFile();
        // A drop needs a folder that exists on disk, because the dropped files are copied into it.
        if(!(filePath.exists() && filePath.isDirectory())) { return false; }
        
        try {
            @SuppressWarnings("unchecked")
            List<File> data = (List<File>)transfer.getTransferData(DataFlavor.javaFileListFlavor);
            Iterator<File> i = data.iterator();
    
            while(i.hasNext()) {
                File file = i.next();
                // Dropped folders and missing entries are skipped, not copied recursively.
                if(file.exists() && file.isFile()) {
                    files = files.copyFile(file, pathNode.getFile(), Globals.gProject.path);
                }
            }
            
            // Update the program, project
            Program newProgram = Globals.gProject.program.update(files);
            Project newProject = Globals.gProject.update(newProgram);
            
            // Tell the tree about it
            Globals.gProject = newProject;
            tree.onProjectChanged();
            monitor.globals.Makefile.write();
            
        } catch(Exception e) { return false; }
        
        return true;
    }
    
    @Override
    public boolean canImport(TransferSupport support) {
        
        Component comp = support.getComponent();
        if(!(comp instanceof FilesTree)) {
            return false;
        }
        
        if(!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }
        // Can only drop to nodes that are directories
        if(!canDropOnNode((FilesTree)comp)) {
            return false;
        }
        
        // Only copy drops are accepted. If the source offers just MOVE or LINK, the drop is
        // refused.
        int sourceActions = support.getSourceDropActions();
        if((sourceActions & COPY) != COPY) {
            return false;
        }
        
        // Set the drop action to make the cursor look as it should in the UI
        support.setDropAction(COPY);
        return true;
    }
    
    /** Verifies that current mouse position is on a filetree node that is a directory. */
    private boolean canDropOnNode(FilesTree tree) {
        
        // Check that we have nodes in the tree
        if(tree.getHiddenRoot().getChildCount() <= 0) { return false; }
        
        // Check that we have a valid mouse position
        Point mousePoint = tree.getMousePosition();
        if(mousePoint == null) { return false; }
        
        // Check that we get a valid path
        TreePath path = tree.getPathForLocation(mousePoint.x, mousePoint.y);
        if(path == null) { return false; }
        
        // Test the destination of the last path entry
        Object nodeObj = path.getLastPathComponent();
        if(nodeObj == null || !(nodeObj instanceof FileTreeNode)) { return false; }
        // Folders are identified as non-leaf nodes. A project root with no files is a leaf, so
        // nothing can be dropped on an empty project.
        return !((FileTreeNode)nodeObj).isLeaf();
    }
    
    /** Retrieves the appropriate node that is selected and turns that into the path for the
     * file that's being imported. Always returns a directory node.
     * @return The proper node. Can be null if not found.
     */
    private FileTreeNode getSelectedNodeForImport(FilesTree tree) {
        
        // No point in continuing if we cannot find the selected node
        TreePath path = tree.getSelectionPath();
        if(path == null) { return null; }
        
        // Verify that we have a correct node
        Object obj = path.getLastPathComponent();
        if(obj == null || !(obj instanceof FileTreeNode)) { return null; }
        
        FileTreeNode node = (FileTreeNode)obj;
        // Verify that directory is being selected. If it isn't, try it's parent -- it should be
        if(!node.isLeaf()) {
            return node;
        } else {
            // A leaf's parent is its folder. The real root's parent is the hidden root, which is
            // not a FileTreeNode, so this yields null.
            TreeNode parent = node.getParent();
            if(parent != null && parent instanceof FileTreeNode) {
                return (FileTreeNode)parent;
            }
        }
        return null;
    }
}
