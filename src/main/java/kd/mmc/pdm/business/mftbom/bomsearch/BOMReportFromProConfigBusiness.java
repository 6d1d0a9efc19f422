/*
 * Turns a product configuration list JSON into report data sets for one side of the report.
 * parseToDataSetFromJson walks each "data" item of the searched config code depth first through
 * the nested "bom" and "entries" objects. addRows and buildRow build one case-insensitive row map
 * per entry, and toDataSet maps those rows onto the given RowMeta. The first-level rows are kept
 * in firstDataSet, so getFirstDataSet returns null before any parse and reflects the last parse
 * after one.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 由产品配置清单(ProductConifgListBusiness的结果)生成BOM报表行
 */
public class BOMReportFromProConfigBusiness {

    /**
     * Column suffix of the side being built: "" or "1" in the compare report.
     */
    private final String no;

    /**
     * Set only by parseToDataSetFromJson and replaced on each call.
     */
    private DataSet firstDataSet;

    /**
     * no must not be null, because toDataSet calls no.isEmpty().
     */
    public BOMReportFromProConfigBusiness(String no) {
        this.no = no;
    }

    /**
     * 将配置号的配置清单展开为报表行，每个BOM分录一行，按展开顺序(父项在前)
     *
     * <p>The rows carry what the expansion of stored BOMs carries: level ("1", "--2", ...),
     * bomlevel and longnumber chained from the parent, randomId chained by "-", commonused and the
     * parent's pcommonused, tmpver (the product BOM's version), and the searched config code as
     * header and entry config code. An entry that was expanded takes the version of its child BOM.
     * Each field of rowMeta is filled from the value of the same name, or, for a name ending in the
     * side suffix, of the name without it.
     *
     * @param isShowLast true keeps only the entries that were not expanded
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject json, long configCodeId, boolean isShowLast) {
        List<Map<String, Object>> rows = new ArrayList<>(64);
        // A null json or a missing "data" array gives two empty data sets.
        JSONArray data = json == null ? null : json.getJSONArray("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            JSONObject bom = item.getJSONObject("bom");
            // Items of other config codes, or without a "bom", are skipped; a missing configCodeId
            // reads as 0.
            if (item.getLongValue("configCodeId") == configCodeId && bom != null) {
                addRows(rows, bom, null, bom, configCodeId, 1, isShowLast);
            }
        }
        List<Map<String, Object>> firstRows = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            if ("1".equals(row.get("level"))) {
                // 第一层的用量同BOM查询：需求数量*分子/分母，未换算
                Map<String, Object> firstRow = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                firstRow.putAll(row);
                // For example, pcommonused 10, numerator 2 and denominator 4 give 5.
                firstRow.put("commonused", MMCUtils.multiplyAndDivide((BigDecimal) row.get("pcommonused"),
                    (BigDecimal) row.get("entryqtynumerator"), (BigDecimal) row.get("entryqtydenominator")));
                firstRows.add(firstRow);
            }
        }
        // The first rows come from the list already filtered by isShowLast, so with isShowLast a
        // first-level entry that was expanded gets no first row.
        firstDataSet = toDataSet(firstRows, rowMeta);
        return toDataSet(rows, rowMeta);
    }

    /**
     * 第一层的行，parseToDataSetFromJson之后可用；用量未乘换算系数(convertrate)
     */
    public DataSet getFirstDataSet() {
        return firstDataSet;
    }

    private void addRows(List<Map<String, Object>> rows, JSONObject node, Map<String, Object> parent, JSONObject root,
        long configCodeId, int level, boolean isShowLast) {
        JSONArray entries = node.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject child = entry.getJSONObject("bom");
            Map<String, Object> row = buildRow(node, entry, parent, root, configCodeId, level);
            if (child != null) {
                // Put after buildRow so the child BOM's bomVer overrides the entry's own
                // entryversion.
                row.put("entryversion", child.getLongValue("bomVer"));
            }
            // A hidden row is still passed as the parent, so its children chain bomlevel,
            // longnumber and randomId through it.
            if (!isShowLast || child == null) {
                rows.add(row);
            }
            if (child != null) {
                addRows(rows, child, row, root, configCodeId, level + 1, isShowLast);
            }
        }
    }

    private Map<String, Object> buildRow(JSONObject node, JSONObject entry, Map<String, Object> parent,
        JSONObject root, long configCodeId, int level) {
        Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String field : new String[] {"id", "materialId", "bomVer", "type", "replaceno", "wbs", "auxproperty"}) {
            // Fields missing from the node read as 0.
            row.put(field, node.getLongValue(field));
        }
        row.put("number", node.getString("number"));
        // The name columns materialname, entrymaterialname and featuretypename carry the ids, not
        // text.
        row.put("materialname", node.getLongValue("materialId"));
        row.put("configCode", configCodeId);
        row.put("entryConfigCode", configCodeId);
        row.put("productMaterialId", root.getLongValue("materialId"));
        row.put("tmpver", root.getLongValue("bomVer"));
        row.put("pcommonused", node.getBigDecimal("qty"));

        long entryId = entry.getLongValue("entryid");
        String seq = entry.getString("seq");
        row.put("entry_Id", entryId);
        // For example, entry id 88 is stored as the text "-88".
        row.put("entryId", "-" + entryId);
        row.put("entrySeq", seq);
        for (String field : new String[] {"entrymaterialid", "entrymaterialname"}) {
            row.put(field, entry.getLongValue("entrymaterialid"));
        }
        for (String field : new String[] {"featuretype", "featuretypename"}) {
            row.put(field, entry.getLongValue("featuretype"));
        }
        for (String field : new String[] {"entryversion", "entryunit", "entryauxproperty", "reppriority"}) {
            row.put(field, entry.getLongValue(field));
        }
        for (String field : new String[] {"entrytype", "entrymaterialattr", "entryqtytype", "entryreplacegroup"}) {
            row.put(field, entry.getString(field));
        }
        row.put("entryconfigproperties", entry.getString("configproperties"));
        row.put("entryisjumplevel", entry.getBooleanValue("entryisjumplevel"));
        row.put("entryisreplace", entry.getBooleanValue("entryisreplace"));
        row.put("entryqtynumerator", entry.getBigDecimal("entryqtynumerator"));
        row.put("entryqtydenominator", entry.getBigDecimal("entryqtydenominator"));
        row.put("entryvaliddate", entry.getDate("entryvaliddate"));
        row.put("entryinvaliddate", entry.getDate("entryinvaliddate"));
        row.put("commonused", entry.getBigDecimal("commonused"));
        row.put("convertrate", entry.getBigDecimal("convertrate"));

        StringBuilder levelStr = new StringBuilder();
        // Each level below the first adds "--", so level 3 gives "----3".
        for (int i = 1; i < level; i++) {
            levelStr.append("--");
        }
        row.put("level", levelStr.append(level).toString());
        String randomId = UUID.randomUUID().toString().replace("-", "");
        // For example, parent bomlevel "1" and seq "2" give "1-2". longnumber chains entry ids the
        // same way, and randomId appends a fresh dashless UUID per row to the parent's.
        row.put("bomlevel", parent == null ? seq : parent.get("bomlevel") + "-" + seq);
        row.put("longnumber", parent == null ? String.valueOf(entryId) : parent.get("longnumber") + "-" + entryId);
        row.put("randomId", parent == null ? randomId : parent.get("randomId") + "-" + randomId);
        return row;
    }

    private DataSet toDataSet(List<Map<String, Object>> rows, RowMeta rowMeta) {
        List<Map<String, Object>> sideRows = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> sideRow = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : rowMeta.getFieldNames()) {
                // For example, with no "1" and a field "entryversion1" absent from the row, the
                // value of "entryversion" is used. A name present as it stands keeps its own
                // value, and with no "" every field reads its own name.
                String key = !row.containsKey(name) && !no.isEmpty() && name.endsWith(no)
                    ? name.substring(0, name.length() - no.length()) : name;
                sideRow.put(name, row.get(key));
            }
            sideRows.add(sideRow);
        }
        // The row maps are handed to MMCUtils.parseToDataSet along with this instance.
        return MMCUtils.parseToDataSet(this, sideRows, rowMeta);
    }
}
