// Stand-in of the platform's query service: plain rows and data sets from the store.
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.StoreQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys, -1).toCollection();
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, null, 1).toCollection();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored here, unlike the platform, which passes it on to the data
     * set it builds.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        StoreQuery q = StoreQuery.query(entityName, selectFields, filters, orderBys, -1);
        return Algo.fromRows(q.getNames(), q.getRows());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !StoreQuery.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }
}
