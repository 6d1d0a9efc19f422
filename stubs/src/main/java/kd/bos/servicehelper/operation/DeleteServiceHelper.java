// Stand-in of the platform's delete service: removes matching records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.StoreQuery;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the records matching the filters and returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : StoreQuery.find(entityName, filters)) {
            n += Store.remove(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
