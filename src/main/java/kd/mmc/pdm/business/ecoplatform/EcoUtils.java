/*
 * Finds an organisation's default change type in pdm_ecotype. Both public methods share one query
 * that keeps only the types the organisation may use that are enabled and marked default,
 * optionally narrowed to one status type. The id of the first match by number is loaded in full
 * from the cache, and no match gives null.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工程变更控制平台：变更类型（pdm_ecotype）的公共方法
 */
public class EcoUtils {

    private static final String ECOTYPE = "pdm_ecotype";

    private EcoUtils() {
    }

    /**
     * 组织的默认变更类型（BOM变更）：组织可用的、标记为默认的变更类型，编码最小的一个；没有时为null
     */
    public static DynamicObject getDefaultEcoType(Long orgId) {
        return getDefaultEcoType(orgId, null);
    }

    /**
     * 组织的工艺路线默认变更类型：工艺路线只能使用状态类型A的变更类型，其中标记为默认的一个
     */
    public static DynamicObject getDefaultEcoTypeByRt(Long orgId) {
        return getDefaultEcoType(orgId, "A");
    }

    private static DynamicObject getDefaultEcoType(Long orgId, String statusType) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ECOTYPE, orgId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        if (statusType != null) {
            filter.and(new QFilter("statustype", "=", statusType));
        }
        // Sorting by number makes the type with the smallest number win when several are marked
        // default.
        DynamicObjectCollection types = QueryServiceHelper.query(ECOTYPE, "id", new QFilter[] {filter}, "number");
        return types.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(types.get(0).get("id"), ECOTYPE);
    }
}
