// Stand-in of the platform's multi-select basedata property: rows holding the record in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends EntryProp {

    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.addProperty(new DynamicProperty("id", "long"));
        t.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return t;
    }

    /** A row, a record or an id is accepted for each element. */
    @Override
    protected DynamicObject toRow(Object v) {
        if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
            return (DynamicObject) v;
        }
        DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
        row.set("fbasedataid", v);
        return row;
    }
}
