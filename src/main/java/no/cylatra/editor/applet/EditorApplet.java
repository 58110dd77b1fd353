/*
 * Applet that loads one article, edits its content and, when its class has one, its ingress in
 * rich-text tabs, and saves it back. init copies credentials, host, instance and article id from
 * applet parameters into the static user and article. AppletServiceLoader and DavSupport read host
 * and credentials from that user. On save, a worker thread uploads every file: reference in the
 * HTML to the article's server folder and rewrites the references. The event thread then stores
 * the article and reloads the editors.
 */
package no.cylatra.editor.applet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

import no.cylatra.domain.Article;
import no.cylatra.domain.Instance;
import no.cylatra.domain.InstanceSetting;
import no.cylatra.domain.User;
import no.cylatra.imaging.ImageTools;
import no.cylatra.remoting.services.Service;

import sferyx.administration.editors.HTMLEditor;

public class EditorApplet extends JApplet implements DocumentListener {

	/**
	 * Base URL that icon() puts in front of an icon file name.
	 */
	public static final String ICONS = "http://static.cms.example/icons/";
	
	private HTMLEditor contentEditor, ingressEditor;
	
	/**
	 * Server folder for this article's files; id 42 gives "/files/article/42/". Local references
	 * are rewritten to point into it.
	 */
	private String articlePath;
	
	/**
	 * These are static so DavSupport and AppletServiceLoader can reach them without an applet
	 * instance; each holds a single value.
	 */
	public static User user;
	public static Article article;
	
	@Override
	public void init() {
		// GUI crap
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { /* ignored */ }

		articlePath = "/files/article/" + getParameter("id") + "/";
		
		// Logged in user (client side only)
		user = new User();
		// The user is filled in before the service calls that follow.
		user.setUsername(getParameter("username"));
		user.setPassword(getParameter("password"));
		user.setHost(getParameter("host"));
		// A missing or non-numeric instance parameter throws NumberFormatException and aborts
		// init.
		user.setInstance(new Instance(Integer.valueOf(getParameter("instance"))));
	
		// Article is edited
		article = Service.tornado.getArticle(Integer.valueOf(getParameter("id")));
		// The article's class is replaced by the full record fetched by id, so getHasIngress below
		// reads the server's class data.
		article.setArticleClass(Service.tornado.articleClassById(article.getArticleClass().getId()));
		
		// Content & Ingress editors
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
		add(tabs, BorderLayout.CENTER);
		
		contentEditor = new DroppableEditor();
		configureEditor(contentEditor);
		tabs.add("Innhold", contentEditor);
		
		// ingressEditor stays null for classes without an ingress, and every later use checks for
		// that.
		if (article.getArticleClass().getHasIngress()) {
			ingressEditor = new DroppableEditor();
			configureEditor(ingressEditor);
			tabs.add("Ingress", ingressEditor);
		}
		
		setEditorContent();
	}
	
	/**
	 * Reloads both editors from the shared article. It runs in init and after each save, so the
	 * editors show the rewritten server paths.
	 */
	private void setEditorContent() {
		contentEditor.setContent(createBody(EditorApplet.article.getContent()));
		if (ingressEditor != null) {
			ingressEditor.setContent(createBody(EditorApplet.article.getIngress()));
		}
	}
	
	private void setEditorContent(HTMLEditor editor) {
		if (editor.equals(contentEditor)) {
			contentEditor.setContent(createBody(EditorApplet.article.getContent()));
		} else if (editor.equals(ingressEditor)) {
			ingressEditor.setContent(createBody(EditorApplet.article.getIngress()));
		}
	}
	
	/**
	 * The head carries the instance's editorHeader setting and a base href for the host, so
	 * root-relative paths such as /files/article/42/a.png resolve on the server. Null content
	 * gives an empty body.
	 */
	private String createBody(String content) {
		StringBuilder body = new StringBuilder();
		body.append("<html><head>");
		body.append(getEditorHeader());
		body.append("<base href=\"http://").append(user.getHost()).append("\"/>");
		body.append("</head><body>");
		body.append(content != null ? content : "");
		body.append("</body></html>");
		return body.toString();
	}
	
	private String getEditorHeader() {
		InstanceSetting setting = Service.tornado.getInstanceSetting("editorHeader");
		return setting != null ? setting.getVal() : "";
	}
	
	private void configureEditor(final HTMLEditor editor) {
		// These three settings are static on HTMLEditor, so they affect every editor.
		HTMLEditor.setForcedSpanGeneration(false);
		HTMLEditor.setForcedCSSGeneration(true);
		HTMLEditor.setDefaultLocale(new Locale("no"));
		
		editor.setDefaultCharset("UTF-8");
		editor.setDiscardAllProprietaryMSWordTagsAndComments(true);
		editor.setMainMenuVisible(true);
		editor.setResizeImagesAlwaysKeepAspectRatio(true);
		
		// Hide some tools
		editor.setRemovedMenuItems("newFileMenuItem,openFileMenuItem,insertInsertImageMenuItem,closeFileMenuItem,openLocationMenuItem,saveasFileMenuItem,exitFileMenuItem,insertBreakMenuItem,insertParagraphMenuItem,insertSpaceMenuItem,menuForm,pagePropertiesMainMenuItem,newWindowMenuItem"); 	    	  
		editor.setRemovedToolbarItems("newFileButton,openFileButton,saveToolbarSeparator,printToolbarSeparator,printFileButton,zoomoutTextButton,zoominTextButton,pdfExportButton,imageMapRectButton,imageMapCircleButton,imageMapPolyButton");
	    editor.setRemovedPopupMenuItems("imagePropertiesMenuItem");
	    
		// Listen for document changes
		editor.addDocumentListener(this);

		// Only allow a fixed set of fonts
	    editor.setRestrictedFontList("Helvetica,Lucida Grande,Tahoma,Verdana,Courier New,Microsoft Sans,Serif,Times New Roman,Arial,Geneva,Monaco,Trebuchet MS,Lucida Console,Comic Sans MS,Impact,Courier,Georgia,Lucida Sans Unicode,Palatino Linotype,Arial Black,Franklin Gothic Medium,Times,Century Schoolbook L,Sylfaen,Helvetica Neue,MV Boli,Gautami");
	    
		// Custom component for browsing hyperlinks
	    editor.setHyperlinkCustomBrowsableComponent(new HyperlinkBrowsableComponent(editor, articlePath));
	    
	    // Custom editing of images
	    JMenuItem pictureEditItem = new JMenuItem("Picture Properties...", icon("image.png"));
	    pictureEditItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PictureEditor pictureEditor = new PictureEditor((AbstractDocument.LeafElement)editor.getSelectedImageElement(), editor);
		        pictureEditor.setLocationRelativeTo(editor.getVisualEditorPopupMenu());
		        pictureEditor.setVisible(true);
			}
		});

	    editor.getVisualEditorPopupMenu().add(pictureEditItem);
	    
		// Custom save file
	    JMenu fileMenu = (JMenu)editor.getJMenuBar().getComponent(0);
	    JMenuItem saveItem = (JMenuItem)fileMenu.getMenuComponent(1);
		saveItem.removeActionListener(saveItem.getActionListeners()[0]);
		saveItem.addActionListener(new SaveAction());

		// Custom image uploading
		Component[] components = editor.getEditingToolBar().getComponents();	
	    // Toolbar buttons are matched by their tooltip client property, and all their listeners
	    // are removed. The image button then opens ImageBrowser and the save button runs
	    // SaveAction.
	    for (Component component : components) {
	      if (component instanceof JButton) {
	        JButton button = (JButton) component;	
	        if ("insert image".equals(button.getClientProperty("ToolTipText"))) {
	        	for (ActionListener listener : button.getActionListeners()) {
	        		button.removeActionListener(listener);
	        	}
	        	button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						new ImageBrowser(editor, articlePath).setVisible(true);
					}
				});
	        } else if ("save file".equals(button.getClientProperty("ToolTipText"))) {
	        	for (ActionListener listener : button.getActionListeners()) {
	        		button.removeActionListener(listener);
	        	}
	        	button.addActionListener(new SaveAction());
	        }
	      }
	    }
	}
	
	/**
	 * Case-insensitive check on the file ending, used by the drop handler and by uploadLocalFiles.
	 */
	public static boolean isImage(String name) {
		String filename = name.toLowerCase();
		return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith("gif");
	}
	
	/**
	 * Returns null after printing the trace when the URL can't be formed.
	 */
	public static ImageIcon icon(String file) {
		try {
			return new ImageIcon(new URL(ICONS + file));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any edit in either editor puts the unsaved-changes reminder on both; the three callbacks do
	 * the same.
	 */
	public void insertUpdate(DocumentEvent e) {
		contentEditor.setStatusMessage("Husk å lagre før du avslutter!");
		if (ingressEditor != null) {
			ingressEditor.setStatusMessage("Husk å lagre før du avslutter!");
		}
	}
	public void removeUpdate(DocumentEvent e) {
		contentEditor.setStatusMessage("Husk å lagre før du avslutter!");
		if (ingressEditor != null) {
			ingressEditor.setStatusMessage("Husk å lagre før du avslutter!");
		}
	}
	public void changedUpdate(DocumentEvent e) {
		contentEditor.setStatusMessage("Husk å lagre før du avslutter!");
		if (ingressEditor != null) {
			ingressEditor.setStatusMessage("Husk å lagre før du avslutter!");
		}
	}
	
	/**
	 * Saves in two stages. A worker thread fills the article's content and ingress, including file
	 * scanning and queuing uploads. The service save and editor reload are then posted to the
	 * event thread.
	 */
	private class SaveAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			contentEditor.setStatusMessage("Lagrer...");
		    if (ingressEditor != null) {
		    	ingressEditor.setStatusMessage("Lagrer...");
		    }
		    
		    final Runnable doAfter = new Runnable() {
				public void run() {
					Service.tornado.saveArticle(article);
					setEditorContent();
					contentEditor.setStatusMessage("Artikkelen " + article.getTitle() + " er lagret.");
					if (ingressEditor != null) {
						ingressEditor.setStatusMessage("Artikkelen " + article.getTitle() + " er lagret.");
					}
				}
		    };
		    
		    new Thread() {
		      @Override
		      public void run() {
		    	try {	    		  
		    		article.setContent(uploadLocalFiles(contentEditor.getBodyUnicodeContent()));
		    		if (ingressEditor != null) {
		    			article.setIngress(uploadLocalFiles(ingressEditor.getBodyUnicodeContent()));
		    		}
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		JOptionPane.showMessageDialog(contentEditor.getParent(), e.getMessage(), "Feil under lagring", JOptionPane.ERROR_MESSAGE);
		    		// Returning skips doAfter, so nothing is sent to the server, though content
		    		// set before the failure stays in the article.
		    		return;
		    	}
		    	SwingUtilities.invokeLater(doAfter);
		      }
		    }.start();
		}
	}
	
	/**
	 * Finds img src and a href values that use the file: scheme and collects the files plus their
	 * exact reference strings. It returns the body with those references pointing into
	 * articlePath. FileUploader starts the upload on its own thread, which may still be running
	 * when this returns.
	 */
	private String uploadLocalFiles(String body) {
		Source source = new Source(body); 
	    List<Element> images = source.getAllElements(HTMLElementName.IMG);
	    List<Element> as = source.getAllElements(HTMLElementName.A);
	    
	    List<File> files = new ArrayList();
	    List<String> fileRefs = new ArrayList();
	    
	    try {
		    if (images != null) {
			    for (Element element : images) {
			    	Integer width = null;
			    	Integer height = null;
			    	Boolean found = false;
			    	File file = null;
			    	// A width or height that isn't a plain integer, such as "50%", stays null and
			    	// is ignored.
			    	for (Attribute attr : element.getAttributes()) {
			    		if ("width".equals(attr.getName())) {
			    			try {
			    				width = Integer.valueOf(attr.getValue());
			    			} catch (Exception e) { /* swallow */ }
			    		}
			    		if ("height".equals(attr.getName())) {
			    			try {
			    				height = Integer.valueOf(attr.getValue());
			    			} catch (Exception e) { /* swallow */ }
			    		}
						if ("src".equals(attr.getName()) && attr.getValue().startsWith("file:")) {
							file = new File(new URL(attr.getValue()).toURI());
							// A reference to a file already in the list is not added again.
							if (!files.contains(file)) {
								fileRefs.add(attr.getValue());
								found = true;
							}
				    	}
					}
			    	
			    	if (found) {
			    		// Sized images are scaled with ImageTools and written to the temp
			    		// directory under the same name. The format comes from the text after the
			    		// last dot, so "photo.png" writes "png". The body and the last fileRefs
			    		// entry switch to the temp file's URL, so the rewrite and upload below use
			    		// the scaled copy.
			    		if (EditorApplet.isImage(file.getName()) && (width != null || height != null)) {
			    			try {
				    			BufferedImage resizedImage = ImageTools.resizePicture(file, width, height);
				    			File resizedFile = new File(System.getProperty("java.io.tmpdir"), file.getName());
				    			ImageIO.write(resizedImage, file.getName().substring(file.getName().lastIndexOf(".") + 1), resizedFile);
				    			String fileRef = fileRefs.remove(fileRefs.size() - 1);
				    			String replacedWith = resizedFile.toURI().toURL().toString();
				    			body = body.replace(fileRef, replacedWith);
				    			fileRefs.add(replacedWith);
				    			files.add(resizedFile);
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
			    			
			    		} else {
			    			// Unsized images and other files are uploaded as they are.
			    			files.add(file);
			    		}
			    	}
				}
		    }
		    
		    if (as != null) {
			    for (Element element : as) {
					for (Attribute attr : element.getAttributes()) {
						if ("href".equals(attr.getName()) && attr.getValue().startsWith("file:")) {
							File file = new File(new URL(attr.getValue()).toURI());
							if (!files.contains(file)) {
								fileRefs.add(attr.getValue());
								files.add(file);
							}
				    	}
					}
			    }
		    }
	    } catch (Exception e) {
	    	// The dialog reports the failure, and whatever was collected so far is still rewritten
	    	// and uploaded below.
	    	JOptionPane.showMessageDialog(contentEditor.getParent(), e.getMessage(), "Feil under opplasting av filer", JOptionPane.ERROR_MESSAGE);
	    }
	    
	    // When no file was collected, the body is returned as it is.
	    if (files.size() > 0) {
		    try {
		    	body = rewriteLocalReferences(fileRefs, body);
		    } catch (IOException e) {
		    	JOptionPane.showMessageDialog(null, e.getMessage(), "Feil under omskrivning av kildekode", JOptionPane.ERROR_MESSAGE);
		    }
		    FileUploader.upload(articlePath, files);
	    }
	    
	    return body;
	}
	
	/**
	 * Each reference is replaced everywhere it appears by articlePath plus its last path segment.
	 * For example, "file:/home/u/pic.png" becomes "/files/article/42/pic.png".
	 */
	private String rewriteLocalReferences(List<String> fileRefs, String body) throws MalformedURLException {
		for (String ref : fileRefs) {
			String filename = (new File(ref)).getName();
			String rewrite = articlePath + filename;
			body = body.replace(ref, rewrite);
		}
		return body;
	}
}
