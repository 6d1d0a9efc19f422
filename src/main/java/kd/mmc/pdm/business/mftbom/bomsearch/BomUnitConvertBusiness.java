/*
 * Loads unit conversion rules and applies them to a conversion rate. Common rules are returned in
 * a map keyed "source-destination" and material rules in a caller-owned map keyed "material-unit",
 * so callers look them up by joined ids. convert then scales a rate forward by numerator over
 * denominator or backward by the inverse. The class holds no state of its own.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM计量单位换算：通用换算关系与物料多计量单位换算关系
 */
public class BomUnitConvertBusiness {

    /** 通用换算：1个srcunit = numerator/denominator个destunit */
    public static final String COMMON_CONVERT_ENTITY = "bd_measureunitconv";
    /** 物料多计量单位：1个measureunitid = numerator/denominator个物料基本单位 */
    public static final String MATERIAL_UNIT_ENTITY = "bd_multimeasureunit";

    /**
     * 与这些单位有关(源或目标)的通用换算关系，键为"源单位-目标单位"
     */
    public Map<String, DynamicObject> getAllCommonConvertRule(Set<Long> unitSet) {
        Map<String, DynamicObject> ruleMap = new HashMap<>(16);
        if (unitSet == null || unitSet.isEmpty()) {
            return ruleMap;
        }
        // Either direction matches, so a caller can look up both "a-b" and "b-a" for a unit in the
        // set.
        QFilter filter = new QFilter("srcunit", "in", unitSet).or(new QFilter("destunit", "in", unitSet));
        for (DynamicObject rule : QueryServiceHelper.query(COMMON_CONVERT_ENTITY,
            "srcunit,destunit,numerator,denominator", new QFilter[] {filter})) {
            // When two rules share the same source and destination, the later one read replaces
            // the earlier in the map.
            ruleMap.put(rule.getLong("srcunit") + "-" + rule.getLong("destunit"), rule);
        }
        return ruleMap;
    }

    /**
     * 物料的换算关系，键为"物料-单位"。The first call loads the rules of all given materials and units
     * into unitMap; later calls only look up.
     */
    public DynamicObject getMultiTypeUnit(String key, boolean isFirstLoad, Map<String, DynamicObject> unitMap,
        Set<Long> materialIds, Set<Long> unitSet) {
        // Rules are queried only on a first load with both sets non-empty; otherwise this is a
        // plain lookup in unitMap, and a key that was never loaded gives null.
        if (isFirstLoad && !materialIds.isEmpty() && !unitSet.isEmpty()) {
            QFilter filter = new QFilter("materialid", "in", materialIds)
                .and(new QFilter("measureunitid", "in", unitSet));
            for (DynamicObject rule : QueryServiceHelper.query(MATERIAL_UNIT_ENTITY,
                "materialid,measureunitid,numerator,denominator", new QFilter[] {filter})) {
                unitMap.put(rule.getLong("materialid") + "-" + rule.getLong("measureunitid"), rule);
            }
        }
        return unitMap.get(key);
    }

    /**
     * 按换算关系换算系数：正向乘以 分子/分母，反向除以；没有换算关系时不变
     */
    public BigDecimal convert(DynamicObject rule, BigDecimal convertrate, boolean isBackWard) {
        if (rule == null) {
            return convertrate;
        }
        BigDecimal numerator = rule.getBigDecimal("numerator");
        BigDecimal denominator = rule.getBigDecimal("denominator");
        // Example: a rule with numerator 12 and denominator 1 turns a rate of 2 into 24 forward
        // and a rate of 24 into 2 backward.
        return isBackWard ? MMCUtils.multiplyAndDivide(convertrate, denominator, numerator)
            : MMCUtils.multiplyAndDivide(convertrate, numerator, denominator);
    }
}
