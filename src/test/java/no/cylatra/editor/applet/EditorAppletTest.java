/*
 * Tests the editor applet's main flow against the local server: opening an article into one or two
 * tabs, the save reminder, saving from the File menu and the toolbar, uploading local files on
 * save, upload errors, and server errors passed back through the service. Saved state is checked
 * by reading the server's data directory with FileCmsService. Saves are awaited through the status
 * lines of both tabs.
 */
package no.cylatra.editor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.text.html.HTMLDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cms.FileCmsService;
import no.cylatra.domain.Article;
import no.cylatra.remoting.services.Service;
import sferyx.administration.editors.HTMLEditor;

public class EditorAppletTest extends AppletTestSupport {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	/**
	 * Article 1's class has an ingress, so it gets content and ingress tabs, while article 2 gets
	 * one. The document base is the server, so relative /files URLs resolve against it. The page
	 * style sheet is in the pane, and the status starts as a single space.
	 */
	@Test
	public void opensTheArticleWithAnIngressTabOnlyWhenItsClassHasOne() throws Exception {
		EditorApplet applet = open(1);
		final List<HTMLEditor> editors = editors(applet);
		assertEquals(2, editors.size());
		final JEditorPane content = pane(editors.get(0));
		onEdt(new Callable<Object>() {
			public Object call() {
				assertTrue(editors.get(0).getBodyUnicodeContent().contains("Når sola står høyt"));
				assertTrue(editors.get(1).getBodyUnicodeContent().contains("Blåbær, bølger og lange kvelder på Ærøy."));
				HTMLDocument document = (HTMLDocument)content.getDocument();
				assertEquals("http://" + host, document.getBase().toString());
				assertTrue(content.getText().contains("h1 { color: #1f4e79 }"));
				assertEquals(" ", status(editors.get(0)));
				return null;
			}
		});

		assertEquals(1, editors(open(2)).size());
	}

	/**
	 * An edit in the ingress tab alone sets the reminder in both tabs' status lines.
	 */
	@Test
	public void anEditRemindsToSave() throws Exception {
		final List<HTMLEditor> editors = editors(open(1));
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				pane(editors.get(1)).getDocument().insertString(pane(editors.get(1)).getCaretPosition(), "Nytt: ", null);
				assertEquals("Husk å lagre før du avslutter!", status(editors.get(0)));
				assertEquals("Husk å lagre før du avslutter!", status(editors.get(1)));
				return null;
			}
		});
	}

	/**
	 * Article 3; text typed at the caret lands before the existing text. The save item is the
	 * second item of the first menu. After the second save, the ingress starts with the newest
	 * text followed by the earlier one, so both tabs are saved each time.
	 */
	@Test
	public void savesBothTabsFromTheFileMenuAndTheToolbar() throws Exception {
		final List<HTMLEditor> editors = editors(open(3));
		type(editors.get(0), "Innhold fra menyen. ");
		type(editors.get(1), "Ingress fra menyen. ");
		JMenuItem save = ((JMenu)editors.get(0).getJMenuBar().getComponent(0)).getItem(1);
		clickLater(save);
		waitForSaved(editors);
		Article saved = new FileCmsService(data).getArticle(3);
		assertTrue(saved.getContent().contains("Innhold fra menyen. Vi får besøk"));
		assertTrue(saved.getIngress().contains("Ingress fra menyen. Høstens program"));

		type(editors.get(1), "Fra verktøylinjen. ");
		clickLater(button(editors.get(1), "save file"));
		waitForSaved(editors);
		assertTrue(new FileCmsService(data).getArticle(3).getIngress().contains("Fra verktøylinjen. Ingress fra menyen."));
	}

	/**
	 * The 400x200 picture shown at width 100 is uploaded at 100x50, since 200 * 100 / 400 = 50.
	 * The folder is uploaded with its subfolder, and saved references point under
	 * /files/article/3/ with spaces as %20. The file check waits for the upload; 12 is the UTF-8
	 * byte length of "Høstprogram", where ø takes two bytes.
	 */
	@Test
	public void uploadsLocalImagesAndFoldersOnSaveAndRewritesTheirReferences() throws Exception {
		File picture = new File(local.newFolder("bilder"), "stor bilde.png");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
		File folder = local.newFolder("mine vedlegg");
		new File(folder, "under").mkdir();
		Files.write(new File(folder, "under/program.txt").toPath(), "Høstprogram".getBytes("UTF-8"));

		final List<HTMLEditor> editors = editors(open(3));
		insert(editors.get(0), "<img width=\"100\" src=\"" + picture.toURI() + "\">");
		insert(editors.get(1), "<a href=\"" + folder.toURI() + "\">vedlegg</a>");
		clickLater(button(editors.get(0), "save file"));
		waitForSaved(editors);

		Article saved = new FileCmsService(data).getArticle(3);
		assertTrue(saved.getContent(), saved.getContent().contains("src=\"/files/article/3/stor%20bilde.png\""));
		assertTrue(saved.getIngress(), saved.getIngress().contains("href=\"/files/article/3/mine%20vedlegg\""));
		final File uploaded = new File(data, "files/article/3/stor bilde.png");
		final File uploadedInner = new File(data, "files/article/3/mine vedlegg/under/program.txt");
		waitFor("opplastingen", new Callable<Boolean>() {
			public Boolean call() {
				return uploaded.length() > 0 && uploadedInner.length() == 12;
			}
		});
		BufferedImage resized = ImageIO.read(new URL("http://" + host + "/files/article/3/stor%20bilde.png"));
		assertEquals(100, resized.getWidth());
		assertEquals(50, resized.getHeight());
	}

	/**
	 * A missing local file opens an error dialog naming it. The save still completes, and nothing
	 * is written under the article's folder.
	 */
	@Test
	public void aMissingLocalFileShowsTheUploadError() throws Exception {
		final List<HTMLEditor> editors = editors(open(3));
		insert(editors.get(0), "<img src=\"" + new File(local.getRoot(), "borte.png").toURI() + "\">");
		clickLater(button(editors.get(0), "save file"));
		assertTrue(find(dialog(JDialog.class, "Feil under opplasting"), JOptionPane.class).getMessage().toString().contains("borte.png"));
		waitForSaved(editors);
		assertFalse(new File(data, "files/article/3/borte.png").exists());
	}

	/**
	 * The service call rethrows the server's exception with its type and message, here
	 * IllegalArgumentException for article 404.
	 */
	@Test
	public void anErrorOnTheServerIsThrownByTheProxy() throws Exception {
		open(1);
		try {
			Service.tornado.getArticle(404);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Artikkel 404 finnes ikke", e.getMessage());
		}
	}

	/**
	 * Inserts plain text at the caret through the document on the EDT, which fires the same
	 * document events as typing.
	 */
	private static void type(final HTMLEditor editor, final String text) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				pane(editor).getDocument().insertString(pane(editor).getCaretPosition(), text, null);
				return null;
			}
		});
	}

	/**
	 * Inserts HTML through the editor's insertContent on the EDT.
	 */
	private static void insert(final HTMLEditor editor, final String html) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				editor.insertContent(html);
				return null;
			}
		});
	}

	/**
	 * Both tabs must show the saved message for article 3, so the wait covers content and ingress
	 * alike.
	 */
	private static void waitForSaved(final List<HTMLEditor> editors) throws Exception {
		waitFor("lagringen", new Callable<Boolean>() {
			public Boolean call() {
				return status(editors.get(0)).equals("Artikkelen Nytt fra biblioteket er lagret.") && status(editors.get(1)).equals(status(editors.get(0)));
			}
		});
	}
}
