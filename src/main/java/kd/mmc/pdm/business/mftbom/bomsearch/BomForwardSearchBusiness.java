package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.formplugin.report.BOMSearchRptQuery;

/**
 * 正向BOM查询：展开一个物料的BOM
 *
 * <p>The expansion is the first side (suffix "") of the BOM compare's BOMSearchRptQuery, used as
 * it is: first-level priorities, the parallel expansion of the lower levels, quantities, feature
 * types and versions. This class adds the forward search's columns, the values the tree report
 * builds its node ids from (pcommonused, tmpver, randomId) and the summing of show type B.
 */
public class BomForwardSearchBusiness extends BOMSearchRptQuery {

    private final String isLeaf;
    private final BigDecimal demandCount;
    private final boolean purchaseExpand;
    private final String purpose;
    private final boolean jumpLevelExpand;

    /**
     * @param isLeaf "true" when the searched material has no BOM to expand
     * @param demandCount 需求数量，空为1
     * @param onlyFirstLevel true expands the first level only (jump-level entries still go on)
     * @param bomExpandConfigObj 展开方案，空为默认方案
     * @param purchaseExpand 外购件是否展开
     * @param purpose 物料用途
     * @param levelCount 展开层数
     * @param jumpLevelExpand 跳层展开
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean onlyFirstLevel,
        DynamicObject bomExpandConfigObj, boolean purchaseExpand, String purpose, int levelCount,
        boolean jumpLevelExpand) {
        super(demandCount == null ? BigDecimal.ONE : demandCount,
            BOMExpandConfigBusiness
                .getBomExpandConfig(bomExpandConfigObj == null ? -1L : bomExpandConfigObj.getLong("id")),
            onlyFirstLevel ? 1 : levelCount);
        this.isLeaf = isLeaf;
        this.demandCount = demandCount == null ? BigDecimal.ONE : demandCount;
        this.purchaseExpand = purchaseExpand;
        this.purpose = purpose;
        this.jumpLevelExpand = jumpLevelExpand;
    }

    /**
     * 展开BOM。Show type A gives every entry row in expansion order; B sums commonused per
     * getShowTogeterItems, with isshowlast only over the entries that were not expanded further.
     *
     * <p>Each row gets pcommonused (the parent row's commonused, the demand count on the first
     * level) and tmpver (the version of the first-level BOM it descends from). A lower-level query
     * (not isTopQuery) from a drilled node puts the node's randomId in front of every randomId.
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType,
        boolean isshowlast, Date searchDate, DynamicObject insteadObj, String randomId, String verConfig,
        long bomVerId, Long wbsId, boolean isTopQuery) throws Exception {
        if ("true".equals(isLeaf)) {
            return getLeverDate(new QFilter[] {new QFilter("id", "=", -1L)}).addField("bomVer", "tmpver");
        }
        getQtyEntry();
        DataSet dataSet = getDataSet(allDataFilter, globalDataFilter, "A", false, searchDate, insteadObj,
            purchaseExpand, purpose, verConfig, bomVerId, jumpLevelExpand, wbsId).addField("bomVer", "tmpver");
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Map<String, Object>> rows = MMCUtils.parseToList(dataSet);

        Map<String, Map<String, Object>> randomMap = new HashMap<>(rows.size());
        Set<String> parentIds = new HashSet<>(rows.size());
        for (Map<String, Object> row : rows) {
            String rowRandomId = (String)row.get("randomId");
            randomMap.put(rowRandomId, row);
            if (rowRandomId.lastIndexOf('-') > 0) {
                parentIds.add(rowRandomId.substring(0, rowRandomId.lastIndexOf('-')));
            }
        }
        String prefix = !isTopQuery && !StringUtils.isEmpty(randomId) ? randomId + "-" : "";
        boolean lastOnly = "B".equals(showType) && isshowlast;
        List<Map<String, Object>> retRows = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            String rowRandomId = (String)row.get("randomId");
            int split = rowRandomId.lastIndexOf('-');
            Map<String, Object> parent = split > 0 ? randomMap.get(rowRandomId.substring(0, split)) : null;
            Map<String, Object> root = randomMap.get(rowRandomId.split("-")[0]);
            row.put("pcommonused", parent == null ? demandCount : parent.get("commonused"));
            row.put("tmpver", root == null ? row.get("bomVer") : root.get("bomVer"));
            // Feature rows took their scheme material during the expansion.
            row.put("entrymaterialname", row.get("entrymaterialId"));
            row.put("randomId", prefix + rowRandomId);
            if (!lastOnly || !parentIds.contains(rowRandomId)) {
                retRows.add(row);
            }
        }
        DataSet retSet = MMCUtils.parseToDataSet(this, retRows, rowMeta);
        if ("B".equals(showType)) {
            retSet = retSet.groupBy(getShowTogeterItems().split(",")).sum("commonused").finish()
                .orderBy(new String[] {"entrymaterialId"});
        }
        return retSet;
    }

    /**
     * 展开的取数字段：BOM对比第一侧的字段，加物料名称、分录物料名称、特征类名称列(取其id)和父项共用数量
     */
    @Override
    public String getSelectItems(String bomLevel) {
        return super.getSelectItems(bomLevel) + ",materialid materialname,entry.entrymaterialid entrymaterialname"
            + ",entry.featuretype featuretypename," + demandCount + " pcommonused";
    }

    /**
     * 汇总显示的分组字段，含树形报表取用的配置号与tmpver
     */
    @Override
    public String getShowTogeterItems() {
        return "entrymaterialId,entrymaterialname,entrymaterialattr,entryversion,entryunit,entryqtytype,"
            + "entryauxproperty,entryisreplace,featuretype,featuretypename,entryConfigCode,wbs,tmpver";
    }
}
