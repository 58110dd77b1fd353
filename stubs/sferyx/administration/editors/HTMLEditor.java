package sferyx.administration.editors;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;

import sferyx.administration.editors.extensions.BrowsableComponent;

/**
 * Stand-in for the commercial HTML editor bean, which no registry serves: a JEditorPane with
 * Swing's HTMLEditorKit, a File menu (Print, Save), a toolbar (save file, insert image, insert
 * hyperlink), a popup menu and a status line, with only the members that the applet calls.
 */
public class HTMLEditor extends JPanel {

	private JEditorPane pane = new JEditorPane();
	private HTMLEditorKit kit = new HTMLEditorKit();
	private JMenuBar menuBar = new JMenuBar();
	private JToolBar toolBar = new JToolBar();
	private JPopupMenu popupMenu = new JPopupMenu();
	private JLabel status = new JLabel(" ");
	private List<DocumentListener> documentListeners = new ArrayList<DocumentListener>();
	private BrowsableComponent hyperlinkComponent;

	public HTMLEditor() {
		super(new BorderLayout());
		pane.setEditorKit(kit);

		JMenu fileMenu = new JMenu("File");
		JMenuItem printItem = new JMenuItem("Print...");
		printItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					pane.print();
				} catch (PrinterException ex) {
					setStatusMessage(ex.getMessage());
				}
			}
		});
		fileMenu.add(printItem);
		ActionListener save = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showSaveDialog(HTMLEditor.this) == JFileChooser.APPROVE_OPTION) {
					try (Writer out = new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), "UTF-8")) {
						pane.write(out);
					} catch (IOException ex) {
						setStatusMessage(ex.getMessage());
					}
				}
			}
		};
		fileMenu.add(new JMenuItem("Save")).addActionListener(save);
		menuBar.add(fileMenu);

		toolBar.add(button("Save", "save file", save));
		// The applet gives the image button its own dialog
		toolBar.add(button("Image", "insert image", null));
		toolBar.add(button("Link", "insert hyperlink", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hyperlinkComponent.show();
				String url = hyperlinkComponent.getResultingURL();
				if (!hyperlinkComponent.isActionCancelled() && url != null) {
					insertLink(url);
				}
			}
		}));

		popupMenu.add(new DefaultEditorKit.CutAction()).setText("Cut");
		popupMenu.add(new DefaultEditorKit.CopyAction()).setText("Copy");
		popupMenu.add(new DefaultEditorKit.PasteAction()).setText("Paste");
		pane.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					pane.setCaretPosition(pane.viewToModel2D(e.getPoint()));
					popupMenu.show(pane, e.getX(), e.getY());
				}
			}
		});

		// The caret follows a drag, so that what is dropped lands where the mouse is
		new DropTarget(pane, new DropTargetAdapter() {
			public void dragOver(DropTargetDragEvent e) {
				pane.setCaretPosition(pane.viewToModel2D(e.getLocation()));
			}

			public void drop(DropTargetDropEvent e) {
				HTMLEditor.this.drop(e);
			}
		});

		JPanel bars = new JPanel(new BorderLayout());
		bars.add(menuBar, BorderLayout.NORTH);
		bars.add(toolBar, BorderLayout.SOUTH);
		add(bars, BorderLayout.NORTH);
		add(new JScrollPane(pane), BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
	}

	private JButton button(String text, String toolTip, ActionListener action) {
		JButton button = new JButton(text);
		button.setToolTipText(toolTip);
		button.addActionListener(action);
		return button;
	}

	/**
	 * A new document, which keeps the document listeners, so that loading is no edit.
	 */
	public void setContent(String html) {
		Document document = kit.createDefaultDocument();
		try {
			kit.read(new StringReader(html), document, 0);
		} catch (Exception e) {
			setStatusMessage(e.getMessage());
		}
		for (DocumentListener listener : documentListeners) {
			document.addDocumentListener(listener);
		}
		pane.setDocument(document);
		pane.setCaretPosition(((HTMLDocument)document).getElement(document.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY).getStartOffset());
	}

	/**
	 * The inner HTML of the body, unwrapped and unindented, with the characters that Swing's
	 * writer escapes as numeric references put back.
	 */
	public String getBodyUnicodeContent() {
		StringWriter out = new StringWriter();
		try {
			new HTMLWriter(out, (HTMLDocument)pane.getDocument()) {
				{
					setCanWrapLines(false);
					setIndentSpace(0);
				}
			}.write();
		} catch (Exception e) {
			setStatusMessage(e.getMessage());
		}
		Matcher body = Pattern.compile("(?s)<body[^>]*>(.*)</body>").matcher(out.toString());
		Matcher reference = Pattern.compile("&#(\\d+);").matcher(body.find() ? body.group(1).trim() : "");
		StringBuffer content = new StringBuffer();
		while (reference.find()) {
			reference.appendReplacement(content, Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(reference.group(1)))));
		}
		reference.appendTail(content);
		return content.toString();
	}

	/**
	 * Inserts the HTML at the caret, from its first tag on.
	 */
	public void insertContent(String html) {
		HTMLDocument document = (HTMLDocument)pane.getDocument();
		int offset = pane.getCaretPosition();
		Element element = document.getCharacterElement(offset);
		Matcher tag = Pattern.compile("<(\\w+)").matcher(html);
		try {
			// At the start of a run the run's own paragraph takes it, not the one before the caret
			if (element.getStartOffset() == offset) {
				document.insertBeforeStart(element, html);
			} else {
				kit.insertHTML(document, offset, html, 0, 0, tag.find() ? HTML.getTag(tag.group(1).toLowerCase()) : null);
			}
		} catch (Exception e) {
			setStatusMessage(e.getMessage());
		}
	}

	public void insertImage(String src) {
		insertContent("<img src=\"" + src + "\">");
	}

	/**
	 * The selected text becomes the link's text; without a selection, the URL does.
	 */
	public void insertLink(String url) {
		String text = pane.getSelectedText();
		pane.replaceSelection("");
		insertContent("<a href=\"" + url + "\">" + (text != null ? text : url) + "</a>");
	}

	/**
	 * The IMG leaf at the start of the selection, or just before the caret, else null.
	 */
	public Element getSelectedImageElement() {
		HTMLDocument document = (HTMLDocument)pane.getDocument();
		int start = pane.getSelectionStart();
		for (int offset = start; offset >= Math.max(start - 1, 0); offset--) {
			Element element = document.getCharacterElement(offset);
			if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Dropped text is inserted at the caret; anything else is refused.
	 */
	public void drop(DropTargetDropEvent event) {
		try {
			if (event.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY);
				pane.replaceSelection((String)event.getTransferable().getTransferData(DataFlavor.stringFlavor));
				event.dropComplete(true);
				return;
			}
		} catch (Exception e) {
			setStatusMessage(e.getMessage());
		}
		event.rejectDrop();
	}

	public void addDocumentListener(DocumentListener listener) {
		documentListeners.add(listener);
		pane.getDocument().addDocumentListener(listener);
	}

	public void setStatusMessage(String message) {
		status.setText(message);
	}

	public JMenuBar getJMenuBar() {
		return menuBar;
	}

	public JToolBar getEditingToolBar() {
		return toolBar;
	}

	public JPopupMenu getVisualEditorPopupMenu() {
		return popupMenu;
	}

	public void setHyperlinkCustomBrowsableComponent(BrowsableComponent component) {
		hyperlinkComponent = component;
	}

	public void setMainMenuVisible(boolean visible) {
		menuBar.setVisible(visible);
	}

	// Options of the commercial bean that this stand-in has no use for

	public static void setForcedSpanGeneration(boolean forced) {
	}

	public static void setForcedCSSGeneration(boolean forced) {
	}

	public static void setDefaultLocale(Locale locale) {
	}

	public void setDefaultCharset(String charset) {
	}

	public void setDiscardAllProprietaryMSWordTagsAndComments(boolean discard) {
	}

	public void setResizeImagesAlwaysKeepAspectRatio(boolean keep) {
	}

	public void setRemovedMenuItems(String names) {
	}

	public void setRemovedToolbarItems(String names) {
	}

	public void setRemovedPopupMenuItems(String names) {
	}

	public void setRestrictedFontList(String fonts) {
	}
}
