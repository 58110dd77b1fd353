/*
 * Gives table cells: a value per column index for a row object, plus column types.
 */
package no.cylatra.editor.applet;

import java.util.List;

public interface ColumnValueProvider<T> {

	public Object getColumnValue(int columnIndex, T object);
	
	public List<Class> getColumnClasses();
	
}
