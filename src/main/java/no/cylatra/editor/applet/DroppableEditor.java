/*
 * Extends the HTML editor so that files dragged in from the desktop become inline images or links
 * to their local file: URLs. Drops of any other kind, and any exception while handling the file
 * list, fall through to the editor's default drop handling.
 */
package no.cylatra.editor.applet;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import sferyx.administration.editors.HTMLEditor;

public class DroppableEditor extends HTMLEditor {

	@Override
	public void drop(DropTargetDropEvent event) {
		try {
	        if (event.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	            event.acceptDrop(event.getDropAction());
	            List<File> files = (List<File>)event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
	            for (File file : files) {
	            	String path = file.toURI().toURL().toString();
	            	if (EditorApplet.isImage(file.getName())) {
	            		BufferedImage image = ImageIO.read(file);
	            		// Images wider than 640 pixels get width="640". uploadLocalFiles later
	            		// reads that width and uploads a scaled copy.
	            		if (image.getWidth() > 640) {
	            			insertContent("<img width=\"640\" src=\"" + path + "\"/>");
	            		} else {
	            			insertImage(path);
	            		}
	            		
	            	} else {
	            		insertLink(path);
	            	}
	            }
	            event.dropComplete(true);
	            return;
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
		super.drop(event);
	}

}
