package no.cylatra.editor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.ElementIterator;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sferyx.administration.editors.HTMLEditor;

/**
 * Tests dropping files into the editor and the picture properties dialog. A drop is simulated on
 * the EDT by calling drop on the pane's DropTarget with an event whose transferable offers a Java
 * file list. The picture tests put the caret on an image, click the popup menu's picture item
 * later, and read and change the dialog's private fields by reflection, firing focusLost to
 * trigger the updates a real focus change would.
 */
public class DropAndPictureTest extends AppletTestSupport {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	/**
	 * Worked sizes: the 800x100 picture is wider than 640 and gets width 640, the 50x50 one keeps
	 * its size with no width attribute, and the text file becomes a link to its file URI.
	 */
	@Test
	public void dropsWideImagesAtWidth640SmallImagesAsTheyAreAndOtherFilesAsLinks() throws Exception {
		final File wide = new File(local.getRoot(), "bred.png");
		ImageIO.write(new BufferedImage(800, 100, BufferedImage.TYPE_INT_RGB), "png", wide);
		final File small = new File(local.getRoot(), "liten.png");
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", small);
		final File text = local.newFile("notat.txt");
		final HTMLEditor editor = editors(open(2)).get(0);
		String body = onEdt(new Callable<String>() {
			public String call() {
				DropTarget target = pane(editor).getDropTarget();
				// Overriding getTransferable lets a plain event carry the files, with no native
				// drag session; the point and the copy action are fixed.
				target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
					public Transferable getTransferable() {
						return new Transferable() {
							public DataFlavor[] getTransferDataFlavors() {
								return new DataFlavor[] { DataFlavor.javaFileListFlavor };
							}

							public boolean isDataFlavorSupported(DataFlavor flavor) {
								return DataFlavor.javaFileListFlavor.equals(flavor);
							}

							public Object getTransferData(DataFlavor flavor) {
								return Arrays.asList(wide, small, text);
							}
						};
					}
				});
				return editor.getBodyUnicodeContent();
			}
		});
		assertTrue(tag(body, "img", wide.toURI().toString()).contains("width=\"640\""));
		assertFalse(tag(body, "img", small.toURI().toString()).contains("width"));
		assertTrue(body.contains("<a href=\"" + text.toURI() + "\">"));
	}

	/**
	 * Article 1's image is read back as alignment index 2, margins top, right, bottom, left of 10,
	 * 5, 10 and 5 px, and width 320. With the stored 320x200 size, a width of 160 keeps the ratio:
	 * 200 * 160 / 320 = 100.
	 */
	@Test
	public void picturePropertiesShowTheImageAndSaveItInItsPlace() throws Exception {
		final HTMLEditor editor = editors(open(1)).get(0);
		PictureEditor properties = openPictureProperties(editor);
		assertEquals(2, ((JComboBox)field(properties, "alignment")).getSelectedIndex());
		assertEquals("10px 5px 10px 5px", text(properties, "topMargin") + " " + text(properties, "rightMargin") + " " + text(properties, "bottomMargin") + " " + text(properties, "leftMargin"));
		assertEquals("320", text(properties, "width"));

		((JTextField)field(properties, "width")).setText("160");
		// Firing focusLost is what makes the dialog work out the height from the new width.
		loseFocus((JTextField)field(properties, "width"));
		assertEquals("100", text(properties, "height"));
		clickLater(button(properties, "Save"));
		waitFor("lagret bilde", new Callable<Boolean>() {
			public Boolean call() {
				return editor.getBodyUnicodeContent().contains("width=\"160\"");
			}
		});
		String body = onEdt(new Callable<String>() {
			public String call() {
				return editor.getBodyUnicodeContent();
			}
		});
		String image = tag(body, "img", "/files/article/1/fjord.png");
		assertTrue(image, image.contains("height=\"100\"") && image.contains("alt=\"Fjorden\"") && image.contains("float: right") && image.contains("margin-top: 10px") && image.contains("margin-left: 5px"));
		// Saving replaces the image in place: one img remains and it still comes before "Les
		// også".
		assertEquals(body.indexOf("<img"), body.lastIndexOf("<img"));
		assertTrue(body.indexOf("<img") < body.indexOf("Les også"));
	}

	/**
	 * Left and right values that are equal must stay on those sides. After the style field loses
	 * focus, left margin is 5px, while the top and bottom margins and the top padding stay empty
	 * instead of being filled from them.
	 */
	@Test
	public void equalLeftAndRightMarginAndPaddingAloneStayOnThoseSides() throws Exception {
		final HTMLEditor editor = editors(open(2)).get(0);
		onEdt(new Callable<Object>() {
			public Object call() {
				editor.insertContent("<img src=\"/files/article/1/fjord.png\" style=\"float: left; margin-left: 5px; margin-right: 5px; padding-left: 2px; padding-right: 2px\">");
				return null;
			}
		});
		PictureEditor properties = openPictureProperties(editor);
		loseFocus((JTextField)field(properties, "style"));
		assertEquals("5px", text(properties, "leftMargin"));
		assertEquals("", text(properties, "topMargin") + text(properties, "bottomMargin") + text(properties, "topPadding"));
	}

	/**
	 * With the width emptied, "Set actual size" fetches the picture from the CMS by its src and
	 * fills in 320 by 200. For a src the server doesn't have, it opens an error dialog holding an
	 * option pane.
	 */
	@Test
	public void setActualSizeReadsTheImageFromTheCmsOrShowsTheError() throws Exception {
		PictureEditor properties = openPictureProperties(editors(open(1)).get(0));
		((JTextField)field(properties, "width")).setText("");
		clickLater(button(properties, "Set actual size"));
		final JTextField width = (JTextField)field(properties, "width");
		waitFor("bildets størrelse", new Callable<Boolean>() {
			public Boolean call() {
				return "320".equals(width.getText());
			}
		});
		assertEquals("200", text(properties, "height"));

		((JTextField)field(properties, "src")).setText("/files/article/1/borte.png");
		clickLater(button(properties, "Set actual size"));
		assertTrue(find(dialog(JDialog.class, "Feil under henting av bildestørrelse"), JOptionPane.class) != null);
	}

	/**
	 * Moves the caret to the start of the last img element in the document, as the loop goes on
	 * past earlier matches. It then clicks each popup item with the picture text later, because
	 * the dialog it opens is modal.
	 */
	private static PictureEditor openPictureProperties(final HTMLEditor editor) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				JEditorPane pane = pane(editor);
				ElementIterator elements = new ElementIterator(pane.getDocument());
				for (Element element = elements.first(); element != null; element = elements.next()) {
					if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) {
						pane.setCaretPosition(element.getStartOffset());
					}
				}
				return null;
			}
		});
		for (Component item : editor.getVisualEditorPopupMenu().getComponents()) {
			if (item instanceof JMenuItem && "Picture Properties...".equals(((JMenuItem)item).getText())) {
				clickLater((JMenuItem)item);
			}
		}
		return dialog(PictureEditor.class, "Image properties");
	}

	/**
	 * Calls each focus listener directly with a FOCUS_LOST event instead of moving real focus,
	 * which would need a focused window.
	 */
	private static void loseFocus(final JTextField field) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				for (FocusListener listener : field.getFocusListeners()) {
					listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
				}
				return null;
			}
		});
	}

	/**
	 * Text of a private text field of the dialog, read by reflection.
	 */
	private static String text(PictureEditor properties, String name) throws Exception {
		return ((JTextField)field(properties, name)).getText();
	}

	/**
	 * First tag of that name whose text contains containing literally; quoting keeps characters
	 * such as "." and "/" in URIs from acting as regex syntax. When no tag matches it gives an
	 * empty string.
	 */
	private static String tag(String body, String name, String containing) {
		Matcher tag = Pattern.compile("<" + name + "[^>]*" + Pattern.quote(containing) + "[^>]*>").matcher(body);
		return tag.find() ? tag.group() : "";
	}
}
