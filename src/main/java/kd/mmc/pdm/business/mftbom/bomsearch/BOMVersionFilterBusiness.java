/*
 * Decides which BOM versions apply on a search date and filters BOM rows by version. Rows are maps
 * whose version id sits under "bomVer" plus the suffix no, so one row can carry the version of
 * either side of a comparison. getIsEnableVersionIdSet queries the version entity for enabled
 * versions whose date range covers the search date, and isVerEnable wraps it for a single id.
 * getTheLastVerOfMaterial picks the latest effective version among the rows, and its four-argument
 * form first narrows the rows to a given set of version ids. All methods are static and keep no
 * state.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM版本过滤：版本是否可用、物料最新生效版本、按版本过滤BOM
 */
public class BOMVersionFilterBusiness {

    /** BOM版本 */
    public static final String VERSION_ENTITY = "bd_bomversion_new";

    /**
     * Only static methods are offered, so instances are not needed.
     */
    private BOMVersionFilterBusiness() {
    }

    /**
     * 只保留指定版本的BOM行。Version 0 keeps the BOMs without a version, and -1 (a version not enabled)
     * keeps none. The date has been checked by the caller through isVerEnable.
     */
    public static List<Map<String, Object>> versionFilter(List<Map<String, Object>> list, long verId,
        Date searchDate, String no) {
        // Each row's version is read through getLongValue and compared with verId, keeping row
        // order; searchDate is not read here. Example: rows with versions 5, 0, 5 and verId 5 give
        // the first and third rows.
        List<Map<String, Object>> retList = new ArrayList<>(list.size());
        for (Map<String, Object> row : list) {
            if (BOMExpandConfigBusiness.getLongValue(row.get("bomVer" + no)) == verId) {
                retList.add(row);
            }
        }
        return retList;
    }

    /**
     * 版本在查询日期是否可用：已启用，生效日期不晚于、失效日期不早于查询日期
     */
    public static boolean isVerEnable(long verId, Date searchDate, String no) {
        // One query for the single id; the suffix no is not used.
        return !getIsEnableVersionIdSet(Collections.singleton(verId), searchDate).isEmpty();
    }

    /**
     * 查询日期可用的版本
     */
    public static Set<Long> getIsEnableVersionIdSet(Set<Long> versionIds, Date searchDate) {
        Set<Long> enableSet = new HashSet<>(versionIds.size());
        // An empty id set returns the empty result without a query.
        if (versionIds.isEmpty()) {
            return enableSet;
        }
        // Only enabled versions are fetched; the date range check runs per returned row with
        // isInDateRange on effectdate and invaliddate.
        QFilter filter = new QFilter("id", "in", versionIds).and(new QFilter("enable", "=", "1"));
        for (DynamicObject version : QueryServiceHelper.query(VERSION_ENTITY, "id,effectdate,invaliddate",
            new QFilter[] {filter})) {
            if (MMCUtils.isInDateRange(searchDate, version.getDate("effectdate"), version.getDate("invaliddate"))) {
                enableSet.add(version.getLong("id"));
            }
        }
        return enableSet;
    }

    /**
     * 物料最新版本：BOM行的版本中已生效(生效日期不晚于查询日期)且生效日期最晚的，同日取id大者；没有时为0
     */
    public static long getTheLastVerOfMaterial(List<Map<String, Object>> list, Date searchDate, String no) {
        // Distinct nonzero version ids of the rows; 0 stands for a row without a version and is
        // skipped.
        Set<Long> versionIds = new HashSet<>(16);
        for (Map<String, Object> row : list) {
            long verId = BOMExpandConfigBusiness.getLongValue(row.get("bomVer" + no));
            if (verId != 0L) {
                versionIds.add(verId);
            }
        }
        // Rows that all have version 0, or an empty list, give 0 without a query.
        if (versionIds.isEmpty()) {
            return 0L;
        }
        long lastId = 0L;
        Date lastDate = null;
        for (DynamicObject version : QueryServiceHelper.query(VERSION_ENTITY, "id,effectdate",
            new QFilter[] {new QFilter("id", "in", versionIds)})) {
            Date effectDate = version.getDate("effectdate");
            // Passing null as the end keeps only the start check, so versions that take effect
            // after searchDate are skipped.
            if (!MMCUtils.isInDateRange(searchDate, effectDate, null)) {
                continue;
            }
            long id = version.getLong("id");
            // cmp ranks this row's effectDate against the best so far, with a null date counting
            // as earliest: both null gives 0, a date against a null best gives 1, a null against a
            // dated best gives -1. Example: version 7 and version 9 both effective on day 10 tie,
            // and 9 wins on id; version 4 effective on day 20 then wins on date.
            int cmp = lastDate == null ? (effectDate == null ? 0 : 1)
                : (effectDate == null ? -1 : effectDate.compareTo(lastDate));
            // lastId 0 means nothing has been chosen yet, so the first row that passes the date
            // check is always taken.
            if (lastId == 0L || cmp > 0 || cmp == 0 && id > lastId) {
                lastId = id;
                lastDate = effectDate;
            }
        }
        return lastId;
    }

    /**
     * 物料最新的可用版本：先在可用版本的BOM行中取，都不可用时取全部行的最新版本(调用方据此判定不可用)
     */
    public static long getTheLastVerOfMaterial(List<Map<String, Object>> list, Date searchDate, String no,
        Set<Long> enableVersionIds) {
        // Rows whose version is in enableVersionIds, in their original order.
        List<Map<String, Object>> enableList = new ArrayList<>(list.size());
        for (Map<String, Object> row : list) {
            if (enableVersionIds.contains(BOMExpandConfigBusiness.getLongValue(row.get("bomVer" + no)))) {
                enableList.add(row);
            }
        }
        // Example: rows with versions 3 and 8 and an enable set {3} give 3 even when 8 is later;
        // with an enable set {} all rows stay and the later of 3 and 8 wins.
        return getTheLastVerOfMaterial(enableList.isEmpty() ? list : enableList, searchDate, no);
    }
}
