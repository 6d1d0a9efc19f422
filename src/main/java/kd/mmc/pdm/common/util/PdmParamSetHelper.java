/*
 * Reads PDM parameter values by parameter code, optionally limited to one organization, and
 * converts integer parameters using a per-key fallback table.
 */
package kd.mmc.pdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * PDM参数设置（pdm_paramset：参数编码number、参数值value、组织org）的读取
 */
public class PdmParamSetHelper {

    private static final String ENTITY = "pdm_paramset";

    /** 未设置时使用的整数参数默认值 */
    private static final Map<String, Integer> INT_DEFAULTS = new HashMap<String, Integer>(4);

    static {
        // BOM正查每批并行展开的任务数，必须大于0
        INT_DEFAULTS.put("bomforwordsearch-thread-count", 4);
    }

    private PdmParamSetHelper() {
    }

    /**
     * 参数值，未设置时为null
     */
    public static String getStringParamValue(String key) {
        return getOrgStringParamValue(key, null);
    }

    /**
     * 组织的参数值，orgId为空时不区分组织；未设置时为null
     */
    public static String getOrgStringParamValue(String key, Long orgId) {
        QFilter filter = new QFilter("number", "=", key);
        if (orgId != null) {
            filter.and(new QFilter("org", "=", orgId));
        }
        // Without orgId, the filter matches the code in every organization.
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "value", filter.toArray());
        return (param == null) ? null : param.getString("value");
    }

    /**
     * 整数参数值，未设置或不是正整数时取默认值（没有默认值为0）
     */
    public static int getIntParamValue(String key) {
        String value = getStringParamValue(key);
        // Only plain digits are accepted, so -3, 0, +5 or 2.0 fall back to the default; a digit
        // string beyond int range makes parseInt throw NumberFormatException.
        if ((value != null) && value.trim().matches("\\d+") && (Integer.parseInt(value.trim()) > 0)) {
            return Integer.parseInt(value.trim());
        }
        Integer def = INT_DEFAULTS.get(key);
        // For example, bomforwordsearch-thread-count set to 0 gives 4, and an unknown key left
        // unset gives 0.
        return (def == null) ? 0 : def;
    }
}
