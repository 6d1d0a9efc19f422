// Stand-in of the outside helper DynamicObjDataUtil: null-safe reads of a data entity's values.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /** The value as text; null when the entity is null, lacks the property or holds no value. */
    public static String getDynamicObjectStringData(DynamicObject data, String key) {
        if ((data == null) || !data.containsProperty(key) || (data.get(key) == null)) {
            return null;
        }
        return data.get(key).toString();
    }
}
