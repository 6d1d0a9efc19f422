// Stand-in of the platform's business data service: loads detached copies of stored records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.Store;
import kd.bos.orm.StoreQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /** Copies of the records of those ids, in the order given; unknown ids are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(type.getName(), pk);
            if (o != null) {
                list.add(Store.copy(o));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Records matching the filters; every field is loaded whatever the select list names. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : StoreQuery.find(entityName, filters)) {
            list.add(Store.copy(o));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = Store.get(entityName, pk);
        return o == null ? null : Store.copy(o);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * This stub reads straight from the store, and the selectProperties argument of the overload
     * below is ignored; the platform's version serves these records from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * There is no cache here; each call runs a fresh store query. The platform's version reads
     * from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
