/*
 * Reads a BOM expansion scheme into one map. The purposes "A", "B" and "C" each map priority to
 * BOM type id, kept in ascending priority by TreeMap, and "version", "replace" and "wbs" each hold
 * one rule under key 0. The other public methods take that map and filter lists of row maps, one
 * map per BOM entry, whose column names end in the side suffix no. They filter by the
 * replace-number or WBS rule, by the first type of a purpose present in the rows, or by replace
 * group. getLongValue turns null, numbers, records and text into a long, so every comparison is
 * made on long values.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM展开方案：各用途的BOM类型及优先级，版本、替代编号、WBS规则，替代组过滤
 */
public class BOMExpandConfigBusiness {

    /** 展开方案 */
    public static final String EXPAND_CONFIG_ENTITY = "pdm_bomexpandconfig";
    /** BOM类型，用途为A普通、B可配置、C配置 */
    public static final String BOM_TYPE_ENTITY = "pdm_bomtype";

    /**
     * Keys of the config map besides the purposes "A", "B" and "C", each holding its rule under
     * key 0.
     */
    private static final String KEY_VERSION = "version";
    private static final String KEY_REPLACE = "replace";
    private static final String KEY_WBS = "wbs";
    /**
     * getBomType walks the purposes in this order, so types of "A" come before those of "B" and
     * "C".
     */
    private static final String[] PURPOSES = {"A", "B", "C"};

    private BOMExpandConfigBusiness() {
    }

    /**
     * 读取展开方案。Id -1 (or an id not found) takes the scheme marked default; without any scheme
     * every BOM type serves its own purpose, ordered by number, with version rule "A" and
     * replace/WBS rule "B".
     *
     * @return purpose ("A", "B", "C") -> priority -> BOM type id, and "version", "replace", "wbs"
     *         -> {0: rule}
     */
    public static Map<String, TreeMap<Integer, Object>> getBomExpandConfig(long configId) {
        String select = "versionrule,replacerule,wbsrule,entryentity.bomtype bomtype,"
            + "entryentity.bomtype.purpose purpose,entryentity.priority priority";
        DynamicObjectCollection rows = QueryServiceHelper.query(EXPAND_CONFIG_ENTITY, select,
            new QFilter[] {new QFilter("id", "=", configId)});
        // When no row comes back for the id, the schemes marked default are read instead, ordered
        // by id.
        if (rows.isEmpty()) {
            rows = QueryServiceHelper.query(EXPAND_CONFIG_ENTITY, select,
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)}, "id");
        }
        // All three purposes get an empty map up front, so looking up "A", "B" or "C" never
        // returns null.
        Map<String, TreeMap<Integer, Object>> configMap = new HashMap<>(8);
        for (String purpose : PURPOSES) {
            configMap.put(purpose, new TreeMap<Integer, Object>());
        }
        // These defaults stay in place when no scheme is found or a scheme leaves a rule field
        // empty.
        String verRule = "A";
        String repRule = "B";
        String wbsRule = "B";
        if (rows.isEmpty()) {
            // Without any scheme, each BOM type gets its position in number order as its priority
            // (0, 1, 2, ...) under its own purpose.
            DynamicObjectCollection types = QueryServiceHelper.query(BOM_TYPE_ENTITY, "id bomtype,purpose", null,
                "number");
            for (int i = 0; i < types.size(); i++) {
                putType(configMap, types.get(i), i);
            }
        } else {
            // Only the rows of the first scheme found count.
            verRule = ruleOrDefault(rows.get(0), "versionrule", verRule);
            repRule = ruleOrDefault(rows.get(0), "replacerule", repRule);
            wbsRule = ruleOrDefault(rows.get(0), "wbsrule", wbsRule);
            // The rule fields are read from the first row only. A row whose bomtype reads as 0
            // adds no type.
            for (DynamicObject row : rows) {
                if (getLongValue(row.get("bomtype")) != 0L) {
                    putType(configMap, row, row.getInt("priority"));
                }
            }
        }
        putRule(configMap, KEY_VERSION, verRule);
        putRule(configMap, KEY_REPLACE, repRule);
        putRule(configMap, KEY_WBS, wbsRule);
        return configMap;
    }

    private static String ruleOrDefault(DynamicObject row, String field, String defaultRule) {
        String rule = row.getString(field);
        return StringUtils.isEmpty(rule) ? defaultRule : rule;
    }

    /**
     * Two types of one priority keep both: the later one takes the next free priority.
     */
    private static void putType(Map<String, TreeMap<Integer, Object>> configMap, DynamicObject row, int priority) {
        TreeMap<Integer, Object> types = configMap.get(row.getString("purpose"));
        // A purpose other than "A", "B" or "C" has no map, so the row is dropped.
        if (types == null) {
            return;
        }
        int key = priority;
        // Collisions move forward. For example, if priority 1 is taken, a second type at 1 goes to
        // 2, or to 3 if 2 is also taken, so the order then depends on row order.
        while (types.containsKey(key)) {
            key++;
        }
        // Stored as a Long, which getBomTypeOfPurpose casts back.
        types.put(key, getLongValue(row.get("bomtype")));
    }

    private static void putRule(Map<String, TreeMap<Integer, Object>> configMap, String key, String rule) {
        TreeMap<Integer, Object> ruleMap = new TreeMap<>();
        ruleMap.put(0, rule);
        configMap.put(key, ruleMap);
    }

    private static String getRule(Map<String, TreeMap<Integer, Object>> configMap, String key) {
        TreeMap<Integer, Object> ruleMap = configMap == null ? null : configMap.get(key);
        // Returns the value under the lowest key, which is 0. The result is null when there is no
        // map, no entry for the key, or an empty entry.
        return ruleMap == null || ruleMap.isEmpty() ? null : (String)ruleMap.firstEntry().getValue();
    }

    /**
     * 版本规则：A取分录指定版本，B取最新生效版本
     */
    public static String getExpandVerConfig(Map<String, TreeMap<Integer, Object>> configMap) {
        return getRule(configMap, KEY_VERSION);
    }

    /**
     * 替代编号规则：A只取指定替代编号，B指定替代编号不存在时取无替代编号的BOM
     */
    public static String getExpandReplaceConfig(Map<String, TreeMap<Integer, Object>> configMap) {
        return getRule(configMap, KEY_REPLACE);
    }

    /**
     * 物料用途：可配置物料(配置属性2、3)有配置号时为C，无配置号时为B，其余为A
     */
    public static String getPurPose(DynamicObject material, DynamicObject configcode, long configcodeId) {
        // A null material counts as not configurable and gives "A".
        String configProperties = material == null ? "" : material.getString("configproperties");
        if (!"2".equals(configProperties) && !"3".equals(configProperties)) {
            return "A";
        }
        // Either a config code record or a non-zero config code id is enough to give "C".
        return configcode != null || configcodeId != 0L ? "C" : "B";
    }

    /**
     * 用途对应的BOM类型，按优先级排列
     */
    public static Set<Long> getBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> configMap, String purpose) {
        Set<Long> typeSet = new LinkedHashSet<>(16);
        TreeMap<Integer, Object> types = configMap == null ? null : configMap.get(purpose);
        if (types != null) {
            for (Object type : types.values()) {
                // The cast relies on putType having stored Long values.
                typeSet.add((Long)type);
            }
        }
        return typeSet;
    }

    /**
     * 方案中所有用途的BOM类型
     */
    public static Set<Long> getBomType(Map<String, TreeMap<Integer, Object>> configMap) {
        Set<Long> typeSet = new LinkedHashSet<>(16);
        for (String purpose : PURPOSES) {
            // A type listed under two purposes appears once, at its first position, because the
            // set keeps insertion order.
            typeSet.addAll(getBomTypeOfPurpose(configMap, purpose));
        }
        return typeSet;
    }

    /**
     * WBS优先级：指定WBS的BOM；规则B下没有时取无WBS的BOM。Without a WBS only BOMs without one stay.
     */
    public static List<Map<String, Object>> firstLevelPriorityFilterByWBS(List<Map<String, Object>> list,
        Map<String, TreeMap<Integer, Object>> configMap, Long wbsId, String no) {
        // A null WBS is read as 0, so only rows without a WBS match it.
        return filterByRule(list, "wbs" + no, wbsId == null ? 0L : wbsId, getRule(configMap, KEY_WBS));
    }

    /**
     * 替代编号优先级：指定替代编号的BOM；规则B下没有时取无替代编号的BOM。Without a replace number only
     * BOMs without one stay.
     */
    public static List<Map<String, Object>> firstLevelPriorityFilterByReplaceNo(List<Map<String, Object>> list,
        Map<String, TreeMap<Integer, Object>> configMap, long replaceNo, String no) {
        return filterByRule(list, "replaceno" + no, replaceNo, getRule(configMap, KEY_REPLACE));
    }

    /**
     * Rows whose field equals value. Rule "B" falls back to the rows with 0 when a value was asked
     * for and no row has it.
     */
    private static List<Map<String, Object>> filterByRule(List<Map<String, Object>> list, String field, long value,
        String rule) {
        // The rule is applied in one pass. For example, with value 5 and rule B, rows with 5, 0
        // and 7 give [5], and rows with 0 and 7 give [0]; under rule A the second list gives [].
        // Rows with any other non-zero value are never kept.
        List<Map<String, Object>> matched = new ArrayList<>(list.size());
        List<Map<String, Object>> empty = new ArrayList<>(list.size());
        for (Map<String, Object> row : list) {
            long rowValue = getLongValue(row.get(field));
            if (rowValue == value) {
                matched.add(row);
            } else if (rowValue == 0L) {
                empty.add(row);
            }
        }
        return matched.isEmpty() && value != 0L && "B".equals(rule) ? empty : matched;
    }

    /**
     * 类型优先级：只保留用途中优先级最高且存在的BOM类型
     */
    public static List<Map<String, Object>> firstLevelPriorityFilterByType(List<Map<String, Object>> list,
        Map<String, TreeMap<Integer, Object>> configMap, String purpose, String no) {
        // When none of the purpose's types is present, type 0 is used, which keeps only the rows
        // whose type reads as 0.
        return bomTypeFilter(list, getFirstPresentType(list, configMap, purpose, no), no);
    }

    /**
     * 子项BOM的类型：同物料、辅助属性、配置号的BOM中，用途优先级最高的类型，没有时为0
     */
    public static long getPriorityBomType(List<Map<String, Object>> list, long materialId, long auxproperty,
        long configCode, Map<String, TreeMap<Integer, Object>> configMap, String purpose, String no) {
        List<Map<String, Object>> sameList = new ArrayList<>(list.size());
        for (Map<String, Object> row : list) {
            // Missing fields read as 0 through getLongValue, so a zero argument matches rows that
            // lack the field.
            if (getLongValue(row.get("materialId" + no)) == materialId
                && getLongValue(row.get("auxproperty" + no)) == auxproperty
                && getLongValue(row.get("configCode" + no)) == configCode) {
                sameList.add(row);
            }
        }
        return getFirstPresentType(sameList, configMap, purpose, no);
    }

    private static long getFirstPresentType(List<Map<String, Object>> list,
        Map<String, TreeMap<Integer, Object>> configMap, String purpose, String no) {
        // Types are walked in priority order and the first one present in the rows wins. For
        // example, with priorities [7, 3] and rows of types 3 and 9, the result is 7 if present,
        // otherwise 3.
        Set<Long> present = new LinkedHashSet<>(16);
        for (Map<String, Object> row : list) {
            present.add(getLongValue(row.get("type" + no)));
        }
        for (Long type : getBomTypeOfPurpose(configMap, purpose)) {
            if (present.contains(type)) {
                return type;
            }
        }
        return 0L;
    }

    /**
     * 只保留指定BOM类型的行
     */
    public static List<Map<String, Object>> bomTypeFilter(List<Map<String, Object>> list, long bomType, String no) {
        List<Map<String, Object>> retList = new ArrayList<>(list.size());
        for (Map<String, Object> row : list) {
            if (getLongValue(row.get("type" + no)) == bomType) {
                retList.add(row);
            }
        }
        return retList;
    }

    /**
     * 替代组过滤：同一BOM同一替代组内只保留查询日期有效、替代优先级最高(数值最小)的分录，不在替代组的分录不变
     */
    public static List<Map<String, Object>> replaceGroupFilter(List<Map<String, Object>> list, Date searchDate,
        String no) {
        // The first pass finds the lowest reppriority per group among the rows valid on
        // searchDate. The second pass keeps the rows outside any group and the valid rows that tie
        // that lowest value, so ties are all kept.
        Map<String, Long> bestMap = new HashMap<>(16);
        for (Map<String, Object> row : list) {
            String groupKey = getReplaceGroupKey(row, no);
            if (groupKey != null && isValidOn(row, searchDate, no)) {
                long priority = getLongValue(row.get("reppriority" + no));
                Long best = bestMap.get(groupKey);
                bestMap.put(groupKey, best == null ? priority : Math.min(best, priority));
            }
        }
        List<Map<String, Object>> retList = new ArrayList<>(list.size());
        for (Map<String, Object> row : list) {
            String groupKey = getReplaceGroupKey(row, no);
            if (groupKey == null || isValidOn(row, searchDate, no)
                && bestMap.get(groupKey) == getLongValue(row.get("reppriority" + no))) {
                retList.add(row);
            }
        }
        return retList;
    }

    /**
     * BOM, version and group number; null outside a replace group. Rows without a BOM id share one.
     */
    private static String getReplaceGroupKey(Map<String, Object> row, String no) {
        Object group = row.get("entryreplacegroup" + no);
        if (group == null || MMCUtils.isEmptyString(group.toString())) {
            return null;
        }
        // For example, id 10, bomVer 3 and group " G1 " give "10_3_G1". A null id gives
        // "null_3_G1", so rows without an id share groups.
        return row.get("id") + "_" + row.get("bomVer" + no) + "_" + group.toString().trim();
    }

    private static boolean isValidOn(Map<String, Object> row, Date date, String no) {
        // The values must be Date or null, or the cast throws; the range check itself is left to
        // MMCUtils.isInDateRange.
        return MMCUtils.isInDateRange(date, (Date)row.get("entryvaliddate" + no),
            (Date)row.get("entryinvaliddate" + no));
    }

    /**
     * 取长整型值：空为0，基础资料取主键
     */
    public static long getLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        if (value instanceof DynamicObject) {
            // A record is read as its primary key, recursively, so a record with key 42 gives 42.
            return getLongValue(((DynamicObject)value).getPkValue());
        }
        String text = value.toString().trim();
        // Text is parsed as a BigDecimal and truncated, so "12.9" gives 12. Text that is not
        // numeric throws NumberFormatException.
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
}
