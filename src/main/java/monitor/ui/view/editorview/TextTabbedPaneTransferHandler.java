/*
 * Lets files dragged onto the editor tabs open as tabs: canImport accepts only file-list drops
 * whose source allows copy, and importData passes each dropped file to
 * TextTabbedPane.openSingleFile.
 */
package monitor.ui.view.editorview;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.TransferHandler;

class TextTabbedPaneTransferHandler extends TransferHandler {

	@Override 
	public boolean importData(TransferSupport support) {

		Component comp = support.getComponent();
		Transferable transfer = support.getTransferable();
    
		if (!(comp instanceof TextTabbedPane)) {
			return false;
		}
    
		if (!transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
			return false;
		}

		TextTabbedPane tabs = (TextTabbedPane) comp;

		// Any failure while reading the transfer rejects the drop, but files opened before the
		// failure stay open.
		try {
      @SuppressWarnings("unchecked")
			List<File> data = (List<File>) transfer.getTransferData(
					DataFlavor.javaFileListFlavor);

			Iterator<File> i = data.iterator();
			while(i.hasNext()) {
				File file = i.next();
				// Missing files are logged by openSingleFile and skipped, and already-open files
				// are only selected.
				tabs.openSingleFile(file, true);
			}

			return true;
		}
		catch (Exception e) {
      // reject the drop
		}

		return false;
	}

	@Override 
	public boolean canImport(TransferHandler.TransferSupport support) {

		Component comp = support.getComponent();
    
		if (!(comp instanceof TextTabbedPane)) {
			return false;
		}
			
		if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
			return false;
		}

		// Only drops whose source allows COPY are accepted, and the action is then forced to COPY.
		if ((support.getSourceDropActions() & DnDConstants.ACTION_COPY) 
				== DnDConstants.ACTION_COPY) {
			support.setDropAction(DnDConstants.ACTION_COPY);
			return true;
		}

		return false;
	}

}
