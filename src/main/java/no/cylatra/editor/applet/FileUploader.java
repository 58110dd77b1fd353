/*
 * Uploads local files and folders into a server folder over WebDAV on its own thread. doUpload
 * first makes sure the target folder chain exists, then PUTs each file under target. For each
 * directory it creates a collection and recurses into the children with a longer relative path.
 * Any exception stops the remaining uploads and is shown in a dialog.
 */
package no.cylatra.editor.applet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;

import org.apache.jackrabbit.webdav.DavException;

public class FileUploader implements Runnable {

	private String target;
	private List<File> uploadFiles;
	
	public FileUploader(String target, List<File> uploadFiles) {
		this.target = target;
		this.uploadFiles = uploadFiles;
	}
	
	public static void upload(String target, List<File> files) {
		FileUploader uploader = new FileUploader(target, files);
		new Thread(uploader).start();
	}
	
	public void run() {
		try {
			doUpload("", uploadFiles.toArray(new File[uploadFiles.size()]));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Feil under opplasting", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void doUpload(String relativePath, File[] files) throws IOException, DavException {
        ensureFolderExists(target);
		
        for (File file : files) { 
	        // Folders
	        if (file.isDirectory()) {
	        	String newRelativePath = relativePath + "/" + file.getName();
	        	createFolder(target, newRelativePath);
	        	
	        	DavSupport.createCollection(target + newRelativePath);
	        	doUpload(newRelativePath, file.listFiles());
	        	
	        // Files	
	        } else {
	        	// The progress monitor can show a dialog named after the file while put streams
	        	// it, and put closes the stream.
	        	InputStream in = new BufferedInputStream(new ProgressMonitorInputStream(null, "Laster opp " + file.getName(), new FileInputStream(file)));
	        	DavSupport.put(in, target + relativePath + "/" + file.getName(), file.length());
	        }
        }
	}
	
	/**
	 * Only a missing path is walked. "/files/article/42/" is checked as "/", "/files/",
	 * "/files/article/" and "/files/article/42/", and each missing level is created parent first.
	 */
	public void ensureFolderExists(String folderName) throws IOException, DavException {
        if (!DavSupport.folderExists(folderName)) {
        	String[] elements = folderName.split("/");
            String incremental = "";
			for (String element : elements) {
				incremental += element + "/";
				if (!DavSupport.folderExists(incremental)) {
					DavSupport.createCollection(incremental);
				}
			}
        }
	}
	
    private void createFolder(String target, String child) throws IOException {
    	DavSupport.createCollection(target + child);
    }
	
}
