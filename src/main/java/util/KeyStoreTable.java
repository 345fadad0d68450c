/*
 * A two-column JTable (alias, subject CN) that keeps its KeyStoreEntry objects in a list in the
 * same order as its model rows, so a selected row maps back to its entry.
 */
package util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class KeyStoreTable extends JTable {
	private final List<KeyStoreEntry> entries = new ArrayList<KeyStoreEntry>();
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Alias", "Subject CN" }, 0);

	public KeyStoreTable() {
		setModel(model);
	}
	public void setEntries(List<KeyStoreEntry> list) {
		entries.clear();
		entries.addAll(list);
		model.setRowCount(0);
		for (KeyStoreEntry e : list)
			model.addRow(new Object[] { e.getAlias(), e.getSubjectCN() });
	}
	public KeyStoreEntry getSelectedEntry() {
		int row = getSelectedRow();
		// No selection gives null; converting the view index to a model index keeps the lookup
		// right if the view is sorted.
		return row < 0 ? null : entries.get(convertRowIndexToModel(row));
	}
}
