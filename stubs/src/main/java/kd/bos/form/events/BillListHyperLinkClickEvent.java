// Stand-in of the platform's click on a hyperlink cell of a bill list.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final int rowIndex;

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.currentRow = currentRow;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
