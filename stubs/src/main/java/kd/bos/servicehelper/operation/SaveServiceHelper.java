// Stand-in of the platform's save service: writes copies of the entities into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    /** Gives ids to the new header and entry rows (on the given objects too), then stores copies. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            assignIds(o);
            Store.write(Store.copy(o));
        }
        return dataEntities;
    }

    private static void assignIds(DynamicObject o) {
        if (o.getLong("id") == 0L) {
            o.set("id", Store.newId());
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }
}
