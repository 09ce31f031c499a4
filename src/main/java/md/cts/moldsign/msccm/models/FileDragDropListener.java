/*
 * Accepts each drop as a copy, reads the payload as a Java file list and appends one row per
 * dropped file, holding its absolute path, to the table model given at construction. A payload
 * that isn't a file list, or that fails to read, is logged as a warning and the drop is reported
 * as failed.
 */
package md.cts.moldsign.msccm.models;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;

/**
 * Adds the path of each file dropped on a table as a row of its model.
 */
public class FileDragDropListener extends DropTargetAdapter {

	private final DefaultTableModel model;

	public FileDragDropListener(DefaultTableModel model) {
		this.model = model;
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		// The drop has to be accepted before its transferable data can be read.
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			for (Object file : files) {
				// Each row carries a single value, the absolute path, which goes into the model's
				// first column.
				model.addRow(new String[]{((File) file).getAbsolutePath()});
			}
			event.dropComplete(true);
		} catch (UnsupportedFlavorException | IOException ex) {
			Logger.getLogger(FileDragDropListener.class.getName()).log(Level.WARNING, null, ex);
			event.dropComplete(false);
		}
	}
}
