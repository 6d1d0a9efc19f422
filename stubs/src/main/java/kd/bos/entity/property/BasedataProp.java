// Stand-in of the platform's basedata property: holds the referenced record, settable by its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /**
     * A record is kept as given; an id (number or numeric text) is looked up in the store. An id
     * not held there gives a record of the referenced type holding only that id; 0, blank or any
     * other value is empty.
     */
    @Override
    protected Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        String s = v instanceof Number ? String.valueOf(((Number) v).longValue()) : v.toString().trim();
        if (!(v instanceof Number || v instanceof String) || !s.matches("-?\\d{1,18}") || Long.parseLong(s) == 0L) {
            return null;
        }
        DynamicObject ref = Store.get(baseEntityId, s);
        if (ref == null) {
            ref = new DynamicObject(getComplexType());
            ref.set("id", s);
        }
        return ref;
    }
}
