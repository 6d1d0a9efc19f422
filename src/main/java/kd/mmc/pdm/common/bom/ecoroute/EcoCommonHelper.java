/*
 * Copies header values from a freshly generated ECO object onto an existing one, so the existing
 * object keeps its entries and any field the caller excludes.
 */
package kd.mmc.pdm.common.bom.ecoroute;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * ECO（BOM、工艺路线）公共方法
 */
public class EcoCommonHelper {

    private EcoCommonHelper() {
    }

    /**
     * 把源对象单据头的属性值写入目标对象；分录、排除的字段和目标对象没有的属性不处理
     *
     * @param source 新生成的eco对象
     * @param target 已存在的eco对象
     * @param unIncludeFields 不覆盖的字段（如主键、创建组织）
     */
    public static void putHeadProperties(DynamicObject source, DynamicObject target, Set<String> unIncludeFields) {
        // Iterates over the source type's properties, so a property that exists only on the target
        // stays unchanged.
        for (DynamicProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if ((prop instanceof EntryProp) || unIncludeFields.contains(name) || !target.containsProperty(name)) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }
}
