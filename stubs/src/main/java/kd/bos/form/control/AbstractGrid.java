// Stand-in of the platform's grid control: selected rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final GridState state = new GridState();

    public AbstractGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public GridState getEntryState() {
        return state;
    }

    public int[] getSelectRows() {
        return state.getSelectedRows();
    }

    /**
     * Only stores a copy of the rows; the platform grid also selects them on the client page.
     */
    public void selectRows(int... rows) {
        state.selectedRows = rows.clone();
    }

    public void clearEntryState() {
        state.selectedRows = new int[0];
    }

    /** The grid's state on the client: its selected rows, ascending. */
    public static class GridState {

        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            int[] rows = selectedRows.clone();
            java.util.Arrays.sort(rows);
            return rows;
        }
    }
}
