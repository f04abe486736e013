/*
 * Wraps a File as the node's user object so a Swing tree can show files: the label is the bare
 * file name, which getChildWithName also uses to match path elements. The tooltip shows a
 * standardized absolute path that is computed once, when the node is built.
 */
package monitor.ui.view.files;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import monitor.Util;

/** A simple extension of DefaultMutableTreeNode that makes handling file objects easier. */
@SuppressWarnings("serial")
public class FileTreeNode extends DefaultMutableTreeNode {
    
    /**
     * Set only in the constructor, so it keeps the path of the File the node was built with even
     * if the user object is later replaced.
     */
    private String filePathFrontSlash;
    
    public FileTreeNode(File file) {
        super(file);
        filePathFrontSlash = Util.standardizePath(file.getAbsolutePath(), true); 
    }
    public FileTreeNode(String filePath) {
        this(new File(filePath));
    }
    
    public File getFile() {
        if(this.userObject != null && userObject instanceof File) {
            return (File)userObject;
        }
        return null;
    }
    
    /**
     * Linear scan of the direct children, comparing each one's file name. Returns the first match,
     * or null if none matches; children that are not FileTreeNode are skipped.
     */
    public FileTreeNode getChildWithName(String fileElement) {
        int childCount = this.getChildCount();
        for(int i=0; i<childCount; i++) {
            TreeNode tmp = this.getChildAt(i);
            if(tmp instanceof FileTreeNode) {
                FileTreeNode tmpTreeNode = (FileTreeNode)tmp;
                if(tmpTreeNode.toString().equals(fileElement)) {
                    return tmpTreeNode;
                }
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        File file = getFile();
        return (file != null) ? (file.getName()) : ("");
    }
    
    public String getToolTipText() {
        return filePathFrontSlash;
    }
}
