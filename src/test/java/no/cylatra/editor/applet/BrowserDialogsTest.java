/*
 * Drives the insert-image and insert-hyperlink dialogs end to end: open the applet, click the
 * toolbar button later so that the modal dialog doesn't block, wait for the dialog, browse its
 * table and check the HTML the editor ends up with. Article 1 has a folder of its own files and
 * article 2 has none, so the dialogs start on different sources. The local-disk tests point
 * user.home at a temporary folder, and each test then puts it back.
 */
package no.cylatra.editor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sferyx.administration.editors.HTMLEditor;

public class BrowserDialogsTest extends AppletTestSupport {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	/**
	 * Read when JUnit builds the test instance, before the test changes it, so restoreUserHome
	 * puts back the original value.
	 */
	private String userHome = System.getProperty("user.home");

	@After
	public void restoreUserHome() {
		System.setProperty("user.home", userHome);
	}

	/**
	 * Entries are sorted by name with folders and files mixed, as in eng.jpg, natur, sol.png, and
	 * "Opp ett nivå" goes back to the archive root.
	 */
	@Test
	public void insertImageBrowsesTheArticlesFolderAndTheArchive() throws Exception {
		HTMLEditor editor = editors(open(1)).get(0);
		clickLater(button(editor, "insert image"));
		ImageBrowser browser = dialog(ImageBrowser.class, "Sett inn bilde");
		assertTrue(button(browser, "Bilder til artikkel").isSelected());
		assertEquals(Arrays.asList("fjord.png"), names(browser));

		click(browser, "Filarkivet");
		assertEquals(Arrays.asList("article", "bilder", "dokumenter"), names(browser));
		doubleClick(browser, "bilder");
		assertEquals(Arrays.asList("eng.jpg", "natur", "sol.png"), names(browser));
		click(browser, "Opp ett nivå");
		assertEquals(Arrays.asList("article", "bilder", "dokumenter"), names(browser));
		doubleClick(browser, "bilder");
		select(browser, "sol.png");
		click(browser, "OK");
		// The archive path /bilder/sol.png goes into the src with the /files prefix of the WebDAV
		// URL.
		assertTrue(body(editor).contains("<img src=\"/files/bilder/sol.png\">"));
	}

	/**
	 * Article 2 has no folder of its own, so its source button is missing and the local disk is
	 * the default, starting in user.home; notat.txt is kept out of the image list. The first pass
	 * checks that Cancel leaves the body unchanged.
	 */
	@Test
	public void insertImageFromLocalDiskWithoutAnArticleFolderAndCancel() throws Exception {
		File wide = new File(local.newFolder("mine bilder"), "bred.png");
		ImageIO.write(new BufferedImage(900, 100, BufferedImage.TYPE_INT_RGB), "png", wide);
		local.newFile("notat.txt");
		System.setProperty("user.home", local.getRoot().getPath());
		HTMLEditor editor = editors(open(2)).get(0);
		String before = body(editor);
		clickLater(button(editor, "insert image"));
		ImageBrowser browser = dialog(ImageBrowser.class, "Sett inn bilde");
		assertNull(button(browser, "Bilder til artikkel"));
		assertTrue(button(browser, "Lokalt bilde").isSelected());
		assertEquals(Arrays.asList("mine bilder"), names(browser));
		doubleClick(browser, "mine bilder");
		assertEquals(Arrays.asList("bred.png"), names(browser));
		select(browser, "bred.png");
		click(browser, "Avbryt");
		assertEquals(before, body(editor));

		clickLater(button(editor, "insert image"));
		browser = dialog(ImageBrowser.class, "Sett inn bilde");
		doubleClick(browser, "mine bilder");
		select(browser, "bred.png");
		click(browser, "OK");
		// The 900x100 picture is wider than 640, so it is inserted with width 640, no height and
		// its file URI as src.
		assertTrue(body(editor).contains("<img width=\"640\" src=\"" + wide.toURI() + "\">"));
	}

	/**
	 * Pages keep the order the service gives them, not alphabetical order, and a page links to its
	 * path. In the archive, double-clicking a file inserts the link at once, without OK.
	 */
	@Test
	public void insertLinkToAPageOrAFileOfTheArchiveOrTheArticle() throws Exception {
		HTMLEditor editor = editors(open(1)).get(0);
		clickLater(button(editor, "insert hyperlink"));
		HyperlinkBrowser browser = dialog(HyperlinkBrowser.class, "Sett inn fil");
		assertEquals(Arrays.asList("Om oss", "Kontakt", "Nyheter 2026"), names(browser));
		select(browser, "Nyheter 2026");
		click(browser, "OK");
		assertTrue(body(editor).contains("<a href=\"/nyheter/2026\">"));

		clickLater(button(editor, "insert hyperlink"));
		browser = dialog(HyperlinkBrowser.class, "Sett inn fil");
		click(browser, "Filer til artikkel");
		assertEquals(Arrays.asList("fjord.png"), names(browser));
		click(browser, "Filarkivet");
		doubleClick(browser, "dokumenter");
		doubleClick(browser, "apningstider.txt");
		assertTrue(body(editor).contains("<a href=\"/files/dokumenter/apningstider.txt\">"));
	}

	/**
	 * Cancel must leave the body as it was. After that, "Lokal fil" switches to the disk under
	 * user.home and the chosen file is linked by its file URI.
	 */
	@Test
	public void insertLinkToALocalFileAndCancel() throws Exception {
		File note = new File(local.newFolder("mine filer"), "notat.txt");
		note.createNewFile();
		System.setProperty("user.home", local.getRoot().getPath());
		HTMLEditor editor = editors(open(2)).get(0);
		String before = body(editor);
		clickLater(button(editor, "insert hyperlink"));
		HyperlinkBrowser browser = dialog(HyperlinkBrowser.class, "Sett inn fil");
		click(browser, "Avbryt");
		assertEquals(before, body(editor));

		clickLater(button(editor, "insert hyperlink"));
		browser = dialog(HyperlinkBrowser.class, "Sett inn fil");
		click(browser, "Lokal fil");
		doubleClick(browser, "mine filer");
		select(browser, "notat.txt");
		click(browser, "OK");
		assertTrue(body(editor).contains("<a href=\"" + note.toURI() + "\">"));
	}

	/**
	 * Column 0 of the dialog's table, read on the EDT in row order.
	 */
	private static List<String> names(final JDialog browser) throws Exception {
		return onEdt(new Callable<List<String>>() {
			public List<String> call() {
				VortexTable table = find(browser.getContentPane(), VortexTable.class);
				List<String> names = new ArrayList<String>();
				for (int row = 0; row < table.getRowCount(); row++) {
					names.add(table.getValueAt(row, 0).toString());
				}
				return names;
			}
		});
	}

	/**
	 * The row index comes from names, so an unknown name gives -1 and setRowSelectionInterval
	 * throws an IllegalArgumentException.
	 */
	private static VortexTable select(final JDialog browser, final String name) throws Exception {
		final int row = names(browser).indexOf(name);
		return onEdt(new Callable<VortexTable>() {
			public VortexTable call() {
				VortexTable table = find(browser.getContentPane(), VortexTable.class);
				table.setRowSelectionInterval(row, row);
				return table;
			}
		});
	}

	/**
	 * Selects the row, then sends a synthetic click with click count 2 at (5,5). That point lies
	 * in the first row, yet "bilder" in row 1 still opens, so the dialog acts on the selected row
	 * and not on the point.
	 */
	private static void doubleClick(JDialog browser, String name) throws Exception {
		final VortexTable table = select(browser, name);
		onEdt(new Callable<Object>() {
			public Object call() {
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
				return null;
			}
		});
	}

	/**
	 * doClick runs at once on the EDT and blocks there, unlike clickLater, so it suits only
	 * buttons that open no modal dialog. With no matching button it throws a NullPointerException.
	 */
	private static void click(final JDialog browser, final String text) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				button(browser.getContentPane(), text).doClick();
				return null;
			}
		});
	}

	/**
	 * Body HTML as the editor gives it, read on the EDT.
	 */
	private static String body(final HTMLEditor editor) throws Exception {
		return onEdt(new Callable<String>() {
			public String call() {
				return editor.getBodyUnicodeContent();
			}
		});
	}
}
