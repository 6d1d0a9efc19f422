/*
 * Expands a product's BOM once for each config code in a JSON request and returns the trees as
 * JSON. getProdConfigListByFeature parses the parameters and builds a fresh ExpandContext per
 * code, which loads the scheme materials per feature type and their base units. buildNode queries
 * one BOM and calls buildEntry for each of its entry rows, and buildEntry calls buildNode again
 * for the child BOM, so the two recurse down the tree. A path set shared through the recursion
 * holds the materials of the current branch to stop cycles, and getConvertRate converts a feature
 * entry to its scheme material's base unit through BomUnitConvertBusiness.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 产品配置清单：按配置号的产品配置展开BOM
 *
 * <p>Result: {"data": [{"configCodeId": id, "bom": node}]}, one item per config code ("bom" is
 * missing when the product has no BOM). A node is one BOM: {"id", "number", "materialId",
 * "bomVer", "type", "replaceno", "wbs", "auxproperty", "configCode", "qty" (its demand),
 * "entries": [...]}. An entry holds the BOM entry fields under the names of ENTRY_FIELDS, its
 * "commonused", its "convertrate" and, when expanded, the child BOM under "bom". A feature entry
 * (entrytype "B") is replaced by one entry per material that the config code's configuration
 * schemes give for its feature type, in that material's base unit with its quantity converted.
 */
public class ProductConifgListBusiness {

    /**
     * The singleton keeps no request state; everything for one expansion lives in its
     * ExpandContext.
     */
    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    /** 产品配置方案：物料(materielnum)、配置号(configuredcode)，分录featureinfo为其满足的特征类 */
    public static final String CONFIG_SCHEME_ENTITY = "pdm_proconfigscheme";

    /**
     * These names are the aliases set in BOM_SELECT, copied onto each entry unchanged.
     */
    private static final String[] ENTRY_FIELDS = {"entryid", "seq", "entrytype", "featuretype",
        "entrymaterialid", "entrymaterialattr", "entryisjumplevel", "entryversion", "entryunit",
        "entryconfiguredcode", "configproperties", "entryqtytype", "entryqtynumerator", "entryqtydenominator",
        "entryauxproperty", "entryvaliddate", "entryinvaliddate", "entryisreplace", "entryreplacegroup",
        "reppriority"};

    /**
     * Header fields read as long from the first row of the chosen BOM.
     */
    private static final String[] NODE_FIELDS = {"id", "materialId", "bomVer", "type", "replaceno", "wbs",
        "auxproperty"};

    /**
     * One flat query returns one row per BOM entry, with the header columns repeated on each row.
     */
    private static final String BOM_SELECT = "id,number,materialid materialId,version bomVer,type,replaceno,wbs,"
        + "auxproperty,entry.id entryid,entry.seq seq,entry.entrytype entrytype,entry.featuretype featuretype,"
        + "entry.entrymaterialid entrymaterialid,entry.entrymaterialattr entrymaterialattr,"
        + "entry.entryisjumplevel entryisjumplevel,entry.entryversion entryversion,entry.entryunit entryunit,"
        + "entry.entryconfiguredcode entryconfiguredcode,entry.configproperties configproperties,"
        + "entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator,"
        + "entry.entryqtydenominator entryqtydenominator,entry.entryauxproperty entryauxproperty,"
        + "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate,"
        + "entry.entryisreplace entryisreplace,entry.entryreplacegroup entryreplacegroup,"
        + "entry.reppriority reppriority";

    /** 展开超过该层数视为循环 */
    private static final int MAX_LEVEL = 50;

    private ProductConifgListBusiness() {
    }

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 按配置号取产品配置清单
     *
     * @param paramJson configCodeList, matId (the product), searchTime, org, bomVer, replaceNo, wbs,
     *            num (demand), purchaseExpand, levelCount, jumplevelExpand
     */
    public JSONObject getProdConfigListByFeature(String paramJson) {
        JSONObject params = JSONObject.parseObject(paramJson);
        JSONArray data = new JSONArray();
        JSONArray codeList = params.getJSONArray("configCodeList");
        // A missing configCodeList gives an empty "data" array; each code gets its own context, so
        // the scheme queries run once per code.
        for (Long configCodeId : codeList == null ? new ArrayList<Long>() : codeList.toJavaList(Long.class)) {
            ExpandContext ctx = new ExpandContext(params, configCodeId);
            JSONObject item = new JSONObject();
            item.put("configCodeId", configCodeId);
            // A missing num means a demand of 1; bomVer and replaceNo read as 0 when missing and
            // then do not restrict. The product is built at level 1 with auxiliary property and
            // config code 0 and an empty path.
            BigDecimal num = params.getBigDecimal("num");
            JSONObject bom = ctx.buildNode(params.getLongValue("matId"), 0L, params.getLongValue("bomVer"),
                params.getLongValue("replaceNo"), 0L, num == null ? BigDecimal.ONE : num, 1, new HashSet<Long>());
            if (bom != null) {
                item.put("bom", bom);
            }
            data.add(item);
        }
        JSONObject ret = new JSONObject();
        ret.put("data", data);
        return ret;
    }

    /**
     * One expansion: the search values and the materials chosen per feature type.
     */
    private static class ExpandContext {

        private final Date searchTime;
        private final long orgId;
        private final long wbsId;
        private final boolean purchaseExpand;
        private final int levelCount;
        private final boolean jumplevelExpand;
        /**
         * Feature type to its distinct scheme materials, in query order.
         */
        private final Map<Long, List<Long>> featureMaterialMap = new HashMap<>(16);
        /** 方案物料的基本单位 */
        private final Map<Long, Long> baseUnitMap = new HashMap<>(16);
        private final BomUnitConvertBusiness unitConvert = new BomUnitConvertBusiness();

        ExpandContext(JSONObject params, long configCodeId) {
            searchTime = params.getDate("searchTime");
            orgId = params.getLongValue("org");
            wbsId = params.getLongValue("wbs");
            // Only an explicit false turns purchase expansion off; a missing value keeps it on.
            purchaseExpand = !Boolean.FALSE.equals(params.getBoolean("purchaseExpand"));
            // A missing levelCount reads as 0, so even the product's entries expand only as
            // jump-level entries.
            levelCount = params.getIntValue("levelCount");
            jumplevelExpand = params.getBooleanValue("jumplevelExpand");
            QFilter filter = new QFilter("configuredcode", "=", configCodeId);
            for (DynamicObject scheme : QueryServiceHelper.query(CONFIG_SCHEME_ENTITY,
                "materielnum,featureinfo.featuretype featuretype", new QFilter[] {filter})) {
                List<Long> materials = featureMaterialMap.get(scheme.getLong("featuretype"));
                if (materials == null) {
                    materials = new ArrayList<>(4);
                    featureMaterialMap.put(scheme.getLong("featuretype"), materials);
                }
                if (!materials.contains(scheme.getLong("materielnum"))) {
                    materials.add(scheme.getLong("materielnum"));
                }
                // Each scheme material is entered with 0 and then overwritten by its base unit; a
                // material the query does not return keeps 0.
                baseUnitMap.put(scheme.getLong("materielnum"), 0L);
            }
            if (!baseUnitMap.isEmpty()) {
                for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,baseunit",
                    new QFilter[] {new QFilter("id", "in", baseUnitMap.keySet())})) {
                    baseUnitMap.put(material.getLong("id"), material.getLong("baseunit"));
                }
            }
        }

        /**
         * The BOM of the material with its entries valid on the search date; null when there is
         * none. Of several BOMs the one with the smallest id is taken. Version, replace number and
         * WBS restrict only when given, the auxiliary property below the product only.
         */
        JSONObject buildNode(long materialId, long auxproperty, long version, long replaceNo, long configCode,
            BigDecimal qty, int level, Set<Long> path) {
            List<QFilter> filters = CommonUtils.getDefautQFilter();
            filters.add(new QFilter("materialid", "=", materialId));
            // The top-level call does not filter on auxiliary property, whatever value it passes.
            if (level > 1) {
                filters.add(new QFilter("auxproperty", "=", auxproperty));
            }
            // Always applied, so the top level matches only BOMs whose configuredcode equals 0.
            filters.add(new QFilter("configuredcode", "=", configCode));
            // Only BOMs with an entry valid on searchTime are found, and only those entries come
            // back.
            filters.add(new QFilter("entry.entryvaliddate", "<=", searchTime));
            filters.add(new QFilter("entry.entryinvaliddate", ">=", searchTime));
            if (orgId > 0L) {
                filters.add(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
            }
            if (version != 0L) {
                filters.add(new QFilter("version", "=", version));
            }
            if (replaceNo != 0L) {
                filters.add(new QFilter("replaceno", "=", replaceNo));
            }
            if (wbsId != 0L) {
                filters.add(new QFilter("wbs", "=", wbsId));
            }
            DynamicObjectCollection rows = QueryServiceHelper.query("pdm_mftbom", BOM_SELECT,
                filters.toArray(new QFilter[filters.size()]), "id,seq");
            if (rows.isEmpty()) {
                return null;
            }
            DynamicObject head = rows.get(0);
            JSONObject node = new JSONObject();
            for (String field : NODE_FIELDS) {
                node.put(field, head.getLong(field));
            }
            node.put("number", head.getString("number"));
            node.put("configCode", configCode);
            node.put("qty", qty);
            JSONArray entries = new JSONArray();
            // The material is on the path only while its entries are built, so it blocks repeats
            // among its own descendants but not in sibling branches. Example: for A, B, A down one
            // branch the second A gets no child BOM.
            path.add(materialId);
            for (DynamicObject row : rows) {
                // Rows of the other BOMs the query matched are ignored.
                if (row.getLong("id") == head.getLong("id")) {
                    for (Long entryMaterialId : getEntryMaterials(row)) {
                        entries.add(buildEntry(row, entryMaterialId, qty, level, path));
                    }
                }
            }
            path.remove(materialId);
            node.put("entries", entries);
            return node;
        }

        /**
         * A feature entry gives the materials chosen for its feature type, others their own.
         */
        private List<Long> getEntryMaterials(DynamicObject row) {
            // A feature type without scheme materials, or any non-feature entry, falls back to the
            // entry's own material.
            List<Long> materials = "B".equals(row.getString("entrytype"))
                ? featureMaterialMap.get(row.getLong("featuretype")) : null;
            if (materials == null) {
                materials = new ArrayList<>(1);
                materials.add(row.getLong("entrymaterialid"));
            }
            return materials;
        }

        /**
         * Quantity type "B" is a fixed quantity (numerator/denominator), others are per parent
         * quantity. The child BOM is expanded within the level count (past it only jump-level
         * entries when jump-level expansion is on), not for purchased materials ("10040") when
         * purchase expansion is off, and not when the material is already on the path.
         */
        private JSONObject buildEntry(DynamicObject row, long entryMaterialId, BigDecimal parentQty, int level,
            Set<Long> path) {
            JSONObject entry = new JSONObject();
            for (String field : ENTRY_FIELDS) {
                entry.put(field, row.get(field));
            }
            // For a feature entry this replaces the row's material with the scheme material.
            entry.put("entrymaterialid", entryMaterialId);
            BigDecimal numerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal denominator = row.getBigDecimal("entryqtydenominator");
            // Example: a parent quantity of 10 and 2/1 gives 20 per-parent, or 2 for quantity type
            // "B" whatever the parent quantity.
            BigDecimal commonused = "B".equals(row.getString("entryqtytype"))
                ? MMCUtils.divide(numerator, denominator) : MMCUtils.multiplyAndDivide(parentQty, numerator, denominator);
            BigDecimal convertrate = BigDecimal.ONE;
            // Only feature entries whose material came from a scheme get a conversion and the base
            // unit; other entries keep a rate of 1 and their own unit.
            if ("B".equals(row.getString("entrytype")) && baseUnitMap.containsKey(entryMaterialId)) {
                convertrate = getConvertRate(row.getLong("entryunit"), entryMaterialId);
                entry.put("entryunit", baseUnitMap.get(entryMaterialId));
            }
            // Example: 20 with a rate of 12 gives 240, which also becomes the child BOM's qty.
            commonused = MMCUtils.multiply(commonused, convertrate);
            entry.put("convertrate", convertrate);
            entry.put("commonused", commonused);
            // The product's BOM is level 1 and its entries build level 2 nodes. Example: with
            // levelCount 2 the level 2 BOMs are built, but their entries expand only as jump-level
            // entries.
            boolean inLevel = level < levelCount || jumplevelExpand && row.getBoolean("entryisjumplevel");
            // MAX_LEVEL caps the depth however large levelCount is; a material id of 0 is never
            // expanded.
            boolean expand = entryMaterialId != 0L && inLevel && level < MAX_LEVEL && !path.contains(entryMaterialId)
                && (purchaseExpand || !"10040".equals(row.getString("entrymaterialattr")));
            // Below the top level the replace number is 0 and does not restrict; the entry's
            // version, auxiliary property and config code select the child BOM.
            JSONObject child = expand ? buildNode(entryMaterialId, row.getLong("entryauxproperty"),
                row.getLong("entryversion"), 0L, row.getLong("entryconfiguredcode"), commonused, level + 1, path) : null;
            if (child != null) {
                entry.put("bom", child);
            }
            return entry;
        }

        /**
         * 特征件单位到方案物料基本单位的换算系数：通用换算关系，其次物料的换算关系，其次反向的通用换算关系
         */
        private BigDecimal getConvertRate(long entryUnit, long materialId) {
            // A scheme material the material query did not return has base unit 0 here.
            long baseUnit = baseUnitMap.get(materialId);
            if (baseUnit == entryUnit) {
                return BigDecimal.ONE;
            }
            Set<Long> unitSet = Collections.singleton(entryUnit);
            // The rules fetched touch entryUnit on either side, so the forward and reverse lookups
            // below both come from this one query.
            Map<String, DynamicObject> commonRules = unitConvert.getAllCommonConvertRule(unitSet);
            boolean isBackWard = false;
            DynamicObject rule = commonRules.get(entryUnit + "-" + baseUnit);
            if (rule == null) {
                // A new map on each call means the material rules are queried again for every
                // entry that reaches this step.
                rule = unitConvert.getMultiTypeUnit(materialId + "-" + entryUnit, true, new HashMap<>(4),
                    Collections.singleton(materialId), unitSet);
            }
            // The reverse rule goes from base unit to entry unit and is applied inverted. Example:
            // numerator 1000 and denominator 1 give a rate of 1 × 1 / 1000 = 0.001.
            if (rule == null) {
                isBackWard = true;
                rule = commonRules.get(baseUnit + "-" + entryUnit);
            }
            // With no rule found, convert returns the rate of 1 unchanged.
            return unitConvert.convert(rule, BigDecimal.ONE, isBackWard);
        }
    }
}
