// Stand-in of the outside helper MaterialMftQueryHelper: reads a material's manufacturing info (bd_materialmftinfo)
// by its id, or by the material master (masterid) in an organisation (createorg), from the store's cache.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialMftQueryHelper {

    private static final String ENTITY = "bd_materialmftinfo";

    private MaterialMftQueryHelper() {
    }

    /** The manufacturing info with this id, or null. */
    public static DynamicObject getDataCacheByID(Object id) {
        return (id == null) ? null : BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    /** The manufacturing info of the material master in the organisation, or null when either is missing. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if ((material == null) || (org == null)) {
            return null;
        }
        return getDataCacheByMaterialID((Long)material.getPkValue(), (Long)org.getPkValue(), null);
    }

    /**
     * The manufacturing info of the material master in the organisation, or null.
     *
     * @param selectProperties the properties to load; null loads all
     */
    public static DynamicObject getDataCacheByMaterialID(Long materialId, Long orgId, String selectProperties) {
        QFilter filter = new QFilter("masterid", "=", materialId);
        filter.and(new QFilter("createorg", "=", orgId));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {filter});
        if (row == null) {
            return null;
        }
        Object id = row.get("id");
        return (selectProperties == null) ? BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY)
            : BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY, selectProperties);
    }
}
