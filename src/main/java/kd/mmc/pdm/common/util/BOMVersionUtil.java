/*
 * Looks up BOM and routing versions in three ways. It reads a BOM type's default version rule. It
 * finds a material's earliest-effective enabled version among those visible to an organization. It
 * reads an organization's routing-version switch from the PDM parameter table.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM与工艺路线版本（bd_bomversion_new，类型A为BOM版本、B为工艺路线版本）的公共方法
 */
public class BOMVersionUtil {

    private static final String VERSION_ENTITY = "bd_bomversion_new";

    /** BOM类型及版本上的版本规则字段 */
    private static final String PROP_VERSIONRULE = "bomversionrule";

    private BOMVersionUtil() {
    }

    /**
     * BOM类型的默认版本规则；传入的BOM类型未加载该字段时从缓存中读取完整的BOM类型
     */
    public static DynamicObject getBomTypeDefVersionRule(DynamicObject bomType) {
        if (bomType == null) {
            return null;
        }
        // Uses the passed object when the rule field is loaded; otherwise it reloads the full type
        // from cache by primary key and entity name. A type missing from the cache yields null.
        DynamicObject type = bomType.containsProperty(PROP_VERSIONRULE) ? bomType
            : BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(),
                bomType.getDynamicObjectType().getName());
        return (type == null) ? null : type.getDynamicObject(PROP_VERSIONRULE);
    }

    /**
     * 物料在组织中的初始版本：该物料此类型（及版本规则）可用的版本中最早生效的一个，没有时为null
     *
     * @param type A：BOM版本，B：工艺路线版本
     * @param rule 版本规则，为空时不限
     */
    public static DynamicObject getInitVersion(DynamicObject org, DynamicObject material, String type,
        DynamicObject rule) {
        if ((org == null) || (material == null)) {
            return null;
        }
        // Starts from the organization's base-data visibility filter, so only versions that
        // organization may use are considered; the org key must be a Long.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(VERSION_ENTITY, (Long)org.getPkValue());
        filter.and(new QFilter("material", "=", material.getPkValue()));
        filter.and(new QFilter("type", "=", type));
        filter.and(new QFilter("enable", "=", "1"));
        if (rule != null) {
            filter.and(new QFilter(PROP_VERSIONRULE, "=", rule.getPkValue()));
        }
        // 生效日期最早的在前，同日的先建立（主键小）的在前
        DynamicObjectCollection versions =
            QueryServiceHelper.query(VERSION_ENTITY, "id", new QFilter[] {filter}, "effectdate,id");
        // Only ids are queried; the first row's full version is then loaded from cache.
        return versions.isEmpty() ? null
            : BusinessDataServiceHelper.loadSingleFromCache(versions.get(0).get("id"), VERSION_ENTITY);
    }

    /**
     * 组织是否启用工艺路线版本（PDM参数routeversion为true）
     */
    public static boolean isRouteVsersion(Long orgId) {
        // The comparison ignores case, so TRUE also counts; an unset parameter gives null and
        // therefore false.
        return "true".equalsIgnoreCase(PdmParamSetHelper.getOrgStringParamValue("routeversion", orgId));
    }
}
