/*
 * Checks VortexTable, a Swing table of Article entries. The first test builds columns from bean
 * property paths, reads a value and a renderer, then swaps in a ColumnValueProvider with header
 * values. The second test shows the table in a frame and sends it mouse events for selection, a
 * double click and the right-click menu.
 */
package no.cylatra.editor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.junit.Test;

import no.cylatra.domain.Article;
import no.cylatra.domain.ArticleClass;

public class VortexTableTest {

	/**
	 * Class ids equal the row index plus one, so row 1 is "Vinter" with id 2 and row 2 is "Høst".
	 */
	private List<Article> articles = Arrays.asList(article("Sommer", 1), article("Vinter", 2), article("Høst", 3));

	private static Article article(String title, Integer classId) {
		Article article = new Article();
		article.setTitle(title);
		article.setArticleClass(new ArticleClass(classId, Boolean.TRUE));
		return article;
	}

	@Test
	public void columnsComeFromPropertyPathsOrFromAProvider() throws Exception {
		VortexTable<Article> table = new VortexTable<Article>(Article.class);
		table.addPropertyNames("title", "articleClass.id");
		table.create();
		table.setEntries(articles);
		table.refresh();
		// The int 2 boxes to an Integer, so this passes only if the id cell holds an Integer, not
		// a Long or a String.
		assertEquals(2, table.getValueAt(1, 1));
		assertEquals("articleClass.id", table.getColumnName(1));
		table.moveColumn(1, 0);
		// JTable picks a cell renderer by column class and walks up the superclasses, so view
		// column 0 gets the Number renderer only if it now reports the id's Integer class.
		assertSame(table.getDefaultRenderer(Number.class), table.getCellRenderer(0, 0));

		table.addHeaderValues("Tittel", "Klasse");
		table.setColumnValueProvider(new ColumnValueProvider<Article>() {
			public Object getColumnValue(int columnIndex, Article article) {
				return article.getTitle().toUpperCase();
			}

			public List<Class> getColumnClasses() {
				return Arrays.<Class>asList(String.class);
			}
		});
		// The model is rebuilt after the headers and the provider are set, and its column count
		// follows the provider's one-entry class list, so only "Tittel" is used.
		table.setModel(table.createTableModel());
		assertEquals(1, table.getColumnCount());
		assertEquals("Tittel", table.getColumnName(0));
		assertEquals("HØST", table.getValueAt(2, 0));
	}

	@Test
	public void selectionDoubleClickAndRightClickMenu() throws Exception {
		AppletTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				final VortexTable<Article> table = new VortexTable<Article>(Article.class);
				table.addPropertyNames("title");
				JFrame frame = new JFrame();
				frame.add(table.create());
				frame.pack();
				frame.setVisible(true);
				try {
					table.setEntries(articles);
					table.refresh();
					table.addRowSelectionInterval(0, 0);
					table.addRowSelectionInterval(2, 2);
					assertEquals(articles, table.getSelection());

					final List<Object> defaults = new ArrayList<Object>();
					table.setDefaultAction(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							defaults.add(e.getSource());
						}
					});
					// The click counts are 1 and then 2, and the expected list holds the table
					// once, so only the double click fires the default action, with the table as
					// the event source.
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
					assertEquals(Arrays.<Object>asList(table), defaults);

					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
					assertFalse(table.popupMenu.isVisible());
					table.getActions().add(new AbstractAction("Slett") {
						public void actionPerformed(ActionEvent e) {
						}
					});
					// The same right press that showed nothing before now shows a menu with one
					// item, one for each added action.
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
					assertTrue(table.popupMenu.isVisible());
					assertEquals(1, table.popupMenu.getComponentCount());
				} finally {
					frame.dispose();
				}
				return null;
			}
		});
	}
}
