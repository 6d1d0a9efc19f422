package kd.mmc.pdm.common.bom;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM报表表头过滤
 */
public class BomRptHeadFilterHelper {

    private BomRptHeadFilterHelper() {
    }

    /**
     * 对比报表的基础资料列(小写)及其实体，两侧各一列，第二侧列名以1结尾
     */
    public static void buildDefaultBaseDataMap(Map<String, String> fieldEntityMap) {
        String[][] fieldEntities = {{"entrymaterialid", "bd_material"}, {"productmaterialid", "bd_material"},
            {"entryunit", "bd_measureunit"}, {"entryversion", "bd_bomversion_new"},
            {"featuretype", "mpdm_featuretype"}};
        for (String[] fieldEntity : fieldEntities) {
            fieldEntityMap.put(fieldEntity[0], fieldEntity[1]);
            fieldEntityMap.put(fieldEntity[0] + "1", fieldEntity[1]);
        }
    }

    /**
     * 按表头过滤条件过滤数据集，条件之间为AND。A basedata column compares the entered text with the
     * numbers of its entity and becomes "column in (ids)"; other columns filter on their own values.
     */
    public static DataSet setHeadFilter(ReportQueryParam queryParam, DataSet dataSet,
        Map<String, String> fieldEntityMap) {
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        if (headFilters == null || headFilters.isEmpty()) {
            return dataSet;
        }
        StringJoiner expr = new StringJoiner(" AND ");
        for (QFilter headFilter : headFilters) {
            String field = headFilter.getProperty();
            String entity = fieldEntityMap.get(field.toLowerCase());
            expr.add(entity == null ? headFilter.toString() : getBaseDataExpr(headFilter, entity, field));
        }
        return dataSet.filter(expr.toString());
    }

    /**
     * Empty checks need no lookup (id 0 is empty); a text without matching numbers matches no row.
     */
    private static String getBaseDataExpr(QFilter headFilter, String entity, String field) {
        if (headFilter.getCP().contains("not null")) {
            return field + " > 0";
        }
        if (headFilter.getCP().contains("null")) {
            return field + " = 0";
        }
        // The filter is turned in place into a filter on the entity's number.
        headFilter.__setProperty("number");
        for (QFilter.QFilterNest nest : headFilter.getNests(true)) {
            nest.getFilter().__setProperty("number");
        }
        StringJoiner ids = new StringJoiner(",", field + " in (", ")").setEmptyValue(field + " = -1");
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", headFilter.toArray())) {
            ids.add(row.getString("id"));
        }
        return ids.toString();
    }
}
