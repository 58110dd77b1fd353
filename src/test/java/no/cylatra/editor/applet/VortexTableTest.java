package no.cylatra.editor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import org.junit.Test;

public class VortexTableTest {

	public static class Town {
		private String name;
		private Town county;

		public Town(String name, Town county) {
			this.name = name;
			this.county = county;
		}

		public String getName() {
			return name;
		}

		public Town getCounty() {
			return county;
		}
	}

	private List<Town> towns = Arrays.asList(new Town("Bergen", new Town("Vestland", null)), new Town("Bodø", new Town("Nordland", null)), new Town("Tromsø", new Town("Troms", null)));

	@Test
	public void columnsComeFromPropertyPathsOrFromAProvider() throws Exception {
		VortexTable<Town> table = new VortexTable<Town>(Town.class);
		table.addPropertyNames("name", "county.name");
		table.create();
		table.setEntries(towns);
		table.refresh();
		assertEquals("Nordland", table.getValueAt(1, 1));
		assertEquals("county.name", table.getColumnName(1));

		table.addHeaderValues("By", "Fylke");
		table.setColumnValueProvider(new ColumnValueProvider<Town>() {
			public Object getColumnValue(int columnIndex, Town town) {
				return town.getName().toUpperCase();
			}

			public List<Class> getColumnClasses() {
				return Arrays.<Class>asList(String.class);
			}
		});
		table.setModel(table.createTableModel());
		assertEquals(1, table.getColumnCount());
		assertEquals("By", table.getColumnName(0));
		assertEquals("TROMSØ", table.getValueAt(2, 0));
	}

	@Test
	public void selectionDoubleClickAndRightClickMenu() throws Exception {
		AppletTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				final VortexTable<Town> table = new VortexTable<Town>(Town.class);
				table.addPropertyNames("name");
				JFrame frame = new JFrame();
				frame.add(table.create());
				frame.pack();
				frame.setVisible(true);
				try {
					table.setEntries(towns);
					table.refresh();
					table.addRowSelectionInterval(0, 0);
					table.addRowSelectionInterval(2, 2);
					assertEquals(towns, table.getSelection());

					final List<Object> defaults = new ArrayList<Object>();
					table.setDefaultAction(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							defaults.add(e.getSource());
						}
					});
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
					assertEquals(Arrays.<Object>asList(table), defaults);

					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
					assertFalse(table.popupMenu.isVisible());
					table.getActions().add(new AbstractAction("Slett") {
						public void actionPerformed(ActionEvent e) {
						}
					});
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
