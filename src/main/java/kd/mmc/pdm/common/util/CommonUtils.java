/*
 * Supplies the starting filter list for BOM queries. Each call builds a new list, so callers can
 * append conditions without affecting other calls.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.enums.StatusEnum;

/**
 * BOM查询通用方法
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * BOM查询的默认过滤：已审核且可用。返回可追加条件的新列表。
     */
    public static List<QFilter> getDefautQFilter() {
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(new QFilter("status", "=", StatusEnum.AUDITED.getValue()));
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }
}
