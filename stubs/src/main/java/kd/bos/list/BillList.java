// Stand-in of the platform's bill list control: the records of the list entity that match its
// filters, the rows the user selected, refreshes shown to the user.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormRuntime;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {

    private final String entityId;

    private final ListFilterParameter filterParameter;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, String entityId, ListFilterParameter filterParameter) {
        super(key);
        this.entityId = entityId;
        this.filterParameter = filterParameter;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
        FormRuntime.show("list " + getKey() + " filter: " + filter);
    }

    public void refresh() {
        FormRuntime.show("list " + getKey() + " refreshed: " + entityId + " " + filterParameter + " -> "
            + queryBillDataCount() + " records");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The number of stored records of the list entity matching every filter of the list. */
    public int queryBillDataCount() {
        return QueryServiceHelper.query(entityId, "id", filterParameter.all().toArray(new QFilter[0])).size();
    }
}
