// Stand-in of the platform's entry property: its value is the collection of entry rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    private String caption;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    /** The entry's caption (its name when none is given), as the change description names its rows. */
    public String getCaption() {
        return caption == null ? getName() : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object newValue() {
        return new DynamicObjectCollection(itemType);
    }

    /** Setting a collection replaces the rows; the owner's collection object stays. */
    @Override
    public void setValue(DynamicObject obj, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(getOrdinal());
        if (value == rows) {
            return;
        }
        rows.clear();
        if (value != null) {
            for (Object row : (Iterable<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        obj.getDataEntityState().setBizChanged(getOrdinal(), true);
    }
}
