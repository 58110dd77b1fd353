/*
 * Shows a list of objects in a Swing table, one row per entry, with each cell read either from a
 * ColumnValueProvider or as a nested bean property through a shared commons-beanutils
 * PropertyUtilsBean. Callers set property names or header values (or a provider) and entries, then
 * call create(), which installs a model that reads those fields live and wraps the table in a
 * scroll pane. Column headers come from explicit header values, else from a resource bundle, else
 * from the property name. A double click runs the default action listener, and a popup trigger
 * shows a menu built from the current action list.
 */
package no.cylatra.editor.applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.beanutils.PropertyUtilsBean;

public class VortexTable<T> extends JTable {

   /**
    * Column i shows the property at index i when no provider is set; appending the same name twice
    * gives two identical columns.
    */
   private List<String> propertyNames = new ArrayList<>();
   /**
    * Row i is entries.get(i), read on every model call, so call refresh after changing or
    * replacing the list.
    */
   private List<T> entries;
   private ResourceBundle resourceBundle;
   private Class modelObjectClass;
   /**
    * Static, so one instance serves every table.
    */
   public static PropertyUtilsBean propertyUtils = BeanUtilsBean2.getInstance().getPropertyUtils();
   private ActionListener defaultAction;
   private List<String> headerValues;
   private ColumnValueProvider columnValueProvider;

   protected JPopupMenu popupMenu;
   protected List<Action> actions = new ArrayList<>();

   public VortexTable(Class modelObjectClass) {
      this.modelObjectClass = modelObjectClass;
      setConverters();
      entries = new ArrayList<>();
      createPopupMenu();
   }

   private void createPopupMenu() {
      popupMenu = new JPopupMenu();
      addMouseListener(new PopupListener());
   }

   public List<Action> getActions() {
      return actions;
   }

   public void setActions(List<Action> actions) {
      this.actions = actions;
   }

   /**
    * Takes every row from the lowest to the highest selected index inclusive; a minimum of -1
    * means no selection and yields an empty list.
    */
   public List<T> getSelection() {
      int first = this.getSelectionModel().getMinSelectionIndex();
      if (first > -1) {
         int last = this.getSelectionModel().getMaxSelectionIndex();

         List<T> selected = new ArrayList<T>();
         for (int i = first; i <= last; i++) {
            selected.add(entries.get(i));
         }
         return selected;
      } else {
         return new ArrayList<>();
      }
   }

   public void setDefaultAction(ActionListener action) {
      defaultAction = action;
   }

   /**
    * Empty hook run from the constructor before entries and the popup menu exist, so an override
    * must not rely on them.
    */
   public void setConverters() {
   }

   // Prefer the default renderer registered for the cell value's own class
   public TableCellRenderer getCellRenderer(int row, int column) {
      Object object = getValueAt(row, column);
      if (object != null) {
         TableCellRenderer renderer = getDefaultRenderer(object.getClass());
         if (renderer != null) {
            return renderer;
         }
      }
      // Null values fall back to JTable's per-column lookup.
      return super.getCellRenderer(row, column);
   }

   public JScrollPane create() {
      // Installing the model builds the columns from it, so property names or the provider should
      // be set before this call.
      setModel(createTableModel());
      addDefaultActionHandler();
      return new JScrollPane(this);
   }

   private void addDefaultActionHandler() {
      addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
               // Listeners get the mouse event's source and id, with the fixed command "x".
               ActionEvent ae = new ActionEvent(e.getSource(), e.getID(), "x");
               if (defaultAction != null) {
                  defaultAction.actionPerformed(ae);
               }
            }
         }
      });
   }

   /**
    * Once any header value is added, these replace the bundle lookup for every column, so there
    * must be one for each column index.
    */
   public void addHeaderValues(String... headerValues) {
      if (this.headerValues == null) {
         this.headerValues = new ArrayList<>();
      }
      this.headerValues.addAll(Arrays.asList(headerValues));
   }

   public void addPropertyNames(String... propertyNames) {
      this.propertyNames.addAll(Arrays.asList(propertyNames));
   }

   public String getHeaderValue(int column) {
      if (headerValues != null) {
         return headerValues.get(column);
      } else {
         String propertyName = propertyNames.get(column);
         try {
            // For class a.b.Person and property "name" the key is "a.b.Person.name"; any failure,
            // such as a missing key or no bundle, falls through to the raw property name.
            return resourceBundle.getString(modelObjectClass.getCanonicalName() +
              "." +
              propertyName);
         } catch (Exception e) {
            return propertyName;
         }
      }
   }

   public Object getColumnValue(
     int columnIndex, Object entry
   ) {
      // A provider overrides the property names here, and the model also takes its column count
      // from it.
      if (columnValueProvider != null) {
         return columnValueProvider.getColumnValue(columnIndex, entry);
      } else {
         String propertyName = propertyNames.get(columnIndex);
         try {
            // Accepts dotted paths such as "address.city"; failures are rethrown unchecked, naming
            // the property and the entry.
            return propertyUtils.getNestedProperty(entry, propertyName);
         } catch (Exception e) {
            throw new RuntimeException("Error while getting column value for " + propertyName + " on " + entry, e);
         }
      }
   }

   public TableModel createTableModel() {
      return new AbstractTableModel() {
         public int getRowCount() {
            return entries.size();
         }

         public int getColumnCount() {
            return columnValueProvider != null ? columnValueProvider.getColumnClasses().size() : propertyNames.size();
         }

         public Object getValueAt(int rowIndex, int columnIndex) {
            T entry = entries.get(rowIndex);
            return getColumnValue(columnIndex, entry);
         }

         public String getColumnName(int column) {
            return getHeaderValue(column);
         }
      };
   }

   public void setEntries(List<T> entries) {
      this.entries = entries;
   }

   public List<T> getEntries() {
      return entries;
   }

   public ResourceBundle getResourceBundle() {
      return resourceBundle;
   }

   public void refresh() {
      // A whole-table data change makes the table re-read the row count and every value.
      tableChanged(new TableModelEvent(getModel()));
   }

   private class PopupListener extends MouseAdapter {
      public void mousePressed(MouseEvent e) {
         showPopup(e);
      }

      public void mouseReleased(MouseEvent e) {
         showPopup(e);
      }

      private void showPopup(MouseEvent e) {
         if (e.isPopupTrigger()) {
            // The menu is rebuilt on each trigger so that actions replaced through setActions show
            // up; with no actions nothing appears.
            popupMenu.removeAll();
            List<Action> actions = getActions();
            if (actions.size() > 0) {
               for (Action action : actions) {
                  popupMenu.add(action);
               }
               popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
         }
      }
   }

   public ColumnValueProvider getColumnValueProvider() {
      return columnValueProvider;
   }

   public void setColumnValueProvider(ColumnValueProvider columnValueProvider) {
      this.columnValueProvider = columnValueProvider;
   }
}
