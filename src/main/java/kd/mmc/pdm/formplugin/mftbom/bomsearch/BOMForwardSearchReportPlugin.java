/*
 * Builds the rows of a forward (top-down) BOM search report from the filter panel, or from a
 * drill-down node passed to query as JSON in its second argument. query merges the panel values
 * with the node values and turns the expansion plan into QFilter arrays. When a configured code is
 * chosen and either expansion by configured BOM is asked for or no matching BOM exists, the rows
 * come from the product configuration list via ProductConifgListBusiness; otherwise
 * BomForwardSearchBusiness builds them. The panel's head filters are then turned into a filter
 * expression through getMaterialSql and getOperation, and the panel sort is applied. getColumns
 * reads the display mode that query stored in showTypeTmp, and the demand quantity is also kept in
 * a field between calls.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 正向物料清单查询报表插件
 */
public class BOMForwardSearchReportPlugin extends AbstractReportListDataPlugin {

    /**
     * Display mode saved by query for getColumns; while it is null or not "B", no columns are
     * hidden.
     */
    private String showTypeTmp = null;
    /**
     * Stays "false" in this class; it is passed to BomForwardSearchBusiness and tested before the
     * configured-list branch is chosen.
     */
    private String isLeaf = "false";
    /**
     * Starts at one and is only overwritten, never reset, so a value set by one query call carries
     * into the next call unless that call replaces it.
     */
    private BigDecimal demandCount = BigDecimal.ONE;

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

        DataSet set = null;
        // 进入查询前获取参数
        FilterInfo filterInfo = param.getFilter();
        Date searchDate = filterInfo.getDate("searchdate");// 查询时间
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");// 物料
        DynamicObject orgObj = filterInfo.getDynamicObject("org");// 使用组织
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");// 版本
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");// 展开方案
        DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");// 配置编码
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");// 替换号码
        DynamicObject wbsObj = filterInfo.getDynamicObject("bomwbs");// wbs
        String showtype = filterInfo.getString("showtype");// 显示方式
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");// 需求数量
        // Only a positive quantity replaces the field; null or zero keeps the earlier value, which
        // is 1 on first use.
        if (demandCountTmp != null && demandCountTmp.compareTo(BigDecimal.ZERO) > 0) {
            demandCount = demandCountTmp;
        }
        int levelCount = filterInfo.getInt("levelcount");// 层级
        Long wbsId = PlatformUtils.getDynamicObjectId(wbsObj);
        this.showTypeTmp = showtype;
        // The two expansion switches default to true and false when the filter form has no such
        // property.
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        boolean purchaseexpand = true;
        if (filterInfo.containProp("purchaseexpand")) {
            purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }
        boolean jumplevelexpand = false;
        if (filterInfo.containProp("jumplevelexpand")) {
            jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
        }
        // 下钻参数：物料、版本、需求数量、辅助属性
        String materialIds = materialObj == null ? "0" : String.valueOf(materialObj.get("id"));
        // "0" means no version chosen; it later parses to 0, which skips the version validity
        // check.
        String versionId = bomVerObj == null ? "0" : String.valueOf(bomVerObj.get("id"));
        String configcodeIds = configcodeObj == null ? "0" : String.valueOf(configcodeObj.get("id"));
        String auxPropertys = "0";
        String randomId = "";

        boolean expandByConfigBom = false;
        boolean isTopQuery = true;// 是否是顶层物料查询

        // A drill-down node overrides the panel values; e.g. panel material "100" with node
        // material "205" sets isTopQuery to false and every later query uses 205.
        if (obj != null) {
            JSONObject nodeParams = JSONObject.parseObject(obj.toString());
            if (!materialIds.equals(nodeParams.getString("materialId"))) {
                isTopQuery = false;
            }
            materialIds = nodeParams.getString("materialId");
            versionId = nodeParams.getString("version");
            String nodeDemandCount = nodeParams.getString("demandCount");
            if (nodeDemandCount != null && !"".equals(nodeDemandCount)) {
                demandCount = new BigDecimal(nodeDemandCount);
            }
            auxPropertys = nodeParams.getString("auxproperty");
            randomId = nodeParams.getString("randomId");
            // For a node that is not expanded by configured BOM, the node's own configured code
            // replaces the one from the panel.
            expandByConfigBom = nodeParams.getBoolean("expandByConfigBom");
            if (!expandByConfigBom) {// 普通物料
                configcodeIds = nodeParams.getString("configureCodeId");
            }
        }
        // In every display mode except "A", the raw filter quantity wins, even over a node
        // quantity, and it may be null or zero here.
        if (!"A".equals(showtype)) {
            demandCount = demandCountTmp;
        }
        // With no expansion plan selected, the id -1 is passed to the plan lookup.
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness
                .getBomExpandConfig(bomExpandConfigObj == null ? -1L : bomExpandConfigObj.getLong("id"));
        // 取到BOM清单展开物料配置的信息
        Long materialId = Long.valueOf(materialIds);
        Long configcodeId = Long.valueOf(configcodeIds);
        // The material is read only for configproperties; a missing material counts as "1", which
        // keeps the configured-code filter off.
        DynamicObject matObj = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
                "id,configproperties");
        String configproperties = matObj == null ? "1" : matObj.getString("configproperties");
        String purpose = BOMExpandConfigBusiness.getPurPose(matObj, null, configcodeId);// 物料用途
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        // The BOM types allowed for the material's purpose come from the expansion plan and limit
        // the BOM query.
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);

        // 过滤条件：状态为已审核、启用，且在查询日期内有效
        QFilter material = new QFilter("materialid", "=", materialId);
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        long bomVerId = Long.parseLong(versionId);
        QFilter version = new QFilter("version", "=", bomVerId);// 面单上的版本字段
        // A chosen version that is not enabled at the search date is swapped for version -1, so
        // the version filter matches no BOM.
        if (bomVerId != 0) {
            boolean isVerEnable = BOMVersionFilterBusiness.isVerEnable(Long.parseLong(versionId), searchDate, "");
            if (!isVerEnable) {// 版本失效
                version = new QFilter("version", "=", -1L);
            }
        }
        QFilter configCode = new QFilter("configuredcode", "=", configcodeId);
        // 时间过滤
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);

        QFilter enable = new QFilter("enable", "=", "1");// 已启用
        QFilter status = new QFilter("status", "=", "C");// 已审核
        QFilter auxProPerty = null;
        if (auxPropertys != null && !"".equals(auxPropertys) && !"0".equals(auxPropertys)) {
            auxProPerty = new QFilter("auxproperty", "=", Long.parseLong(auxPropertys));// 辅助属性过滤条件
        }
        // 基础数据组织过滤
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
        // These common conditions go to the business class as they are, for child lookups;
        // globalDataFilter adds the conditions for the starting BOM.
        QFilter[] allDataFilter = new QFilter[] {status, enable, effect, invalid, orgFilter};

        QFilter[] globalDataFilter = null;// 用于查看是否存在顶层母版本
        globalDataFilter = ArrayUtils.add(allDataFilter, bomType);
        globalDataFilter = ArrayUtils.add(globalDataFilter, material);
        // Version is a condition only for a top-level query with a chosen version, or when the
        // plan's version setting is "A".
        if ((isTopQuery && bomVerId != 0) || "A".equals(verConfig)) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, version);
        }
        // The configured code only narrows the BOM when one is given and the material's
        // configproperties is neither empty nor "1".
        if (configcodeId != null && !configcodeId.equals(0L) && !"".equals(configproperties)
                && !"1".equals(configproperties)) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, configCode);// 配置过滤
        }
        if (auxProPerty != null) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, auxProPerty);
        }
        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(this.isLeaf, this.demandCount, false,
                bomExpandConfigObj, purchaseexpand, purpose, levelCount, jumplevelexpand);
        if (configcodeObj != null) {
            // 按配置展开或不存在物料清单时，取配置物料清单(工程特性表)
            if (expandByConfigBom
                    || ((!"true".equals(this.isLeaf)) && (!QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)))) {
                List<Long> list = new ArrayList<>();
                list.add(Long.valueOf(configcodeObj == null ? -1L : configcodeObj.getLong("id")));
                JSONObject params = new JSONObject();
                params.put("searchTime", searchDate);
                params.put("isNeedProRoute", false);
                params.put("model", "model_pdm");
                params.put("configCodeList", list);
                params.put("org", orgObj == null ? -1L : orgObj.getLong("id"));
                params.put("matId", materialId);
                params.put("bomVer", Long.parseLong(versionId));
                // With no replacement number selected, 0 is sent as replaceNo.
                params.put("replaceNo", insteadObj == null ? Long.valueOf(0L) : insteadObj.get("id"));
                params.put("purchaseExpand", purchaseexpand);
                params.put("wbs", wbsId);
                params.put("num", this.demandCount);
                params.put("isTopQuery", isTopQuery);
                params.put("levelCount", levelCount);
                params.put("jumplevelExpand", jumplevelexpand);
                JSONObject retObj = ProductConifgListBusiness.getInstance()
                        .getProdConfigListByFeature(params.toJSONString());

                // The column layout is taken from an empty BOM query, so configured-list rows get
                // the same columns as normal BOM rows.
                RowMeta rowMeta = getRowMeta(forwardBusiness);

                // 将json组织为树状数据结构
                long configCodeId = configcodeObj == null ? 0L : configcodeObj.getLong("id");
                BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
                set = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId, false);
                // Display mode "B" merges rows that share the show-together columns, sums
                // commonused, and orders the result by entrymaterialId.
                if ("B".equals(showtype)) {
                    String showItems = forwardBusiness.getShowTogeterItems();
                    set = set.groupBy(showItems.split(",")).sum("commonused").finish()
                            .orderBy(new String[] {"entrymaterialId"});
                }
            } else {
                set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate,
                        insteadObj, randomId, verConfig, bomVerId, wbsId, isTopQuery);
            }
        } else {
            set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate,
                    insteadObj, randomId, verConfig, bomVerId, wbsId, isTopQuery);
        }

        // 查询条件面板过滤
        ReportQueryParam queryParam = super.getQueryParam();
        // Each supported head filter becomes one SQL-like part; the parts are joined with AND and
        // applied to the result set.
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        String headFilterSql = "";
        boolean hasUnmatchedFilter = false;
        if (!headFilters.isEmpty()) {
            for (QFilter headFilter : headFilters) {
                String partSql = "";
                String field = headFilter.getProperty();
                if ("entrymaterialattr".equals(field)) {
                    partSql = headFilter.toString();
                } else if ("materialid".equals(field) && "A".equals(showtype)) {
                    partSql = getMaterialSql(headFilter, "bd_material", "materialid", "number");
                } else if ("entrymaterialid".equals(field)) {
                    partSql = getMaterialSql(headFilter, "bd_material", "entrymaterialid", "number");
                } else if ("materialname".equals(field) && "A".equals(showtype)) {
                    partSql = getMaterialSql(headFilter, "bd_material", "materialname", "name");
                } else if ("entrymaterialname".equals(field)) {
                    partSql = getMaterialSql(headFilter, "bd_material", "entrymaterialname", "name");
                } else if ("featuretype".equals(field)) {
                    // Reference fields are matched by number or name on their base data entity and
                    // rewritten as id lists.
                    partSql = getMaterialSql(headFilter, "mpdm_featuretype", "featuretype", "number");
                } else if ("featuretypename".equals(field)) {
                    partSql = getMaterialSql(headFilter, "mpdm_featuretype", "featuretypename", "name");
                } else if ("entryconfigcode".equals(field)) {
                    partSql = getMaterialSql(headFilter, "bd_configuredcode", "entryconfigcode", "number");
                } else if ("wbs".equals(field)) {
                    partSql = getMaterialSql(headFilter, "bd_wbs", "wbs", "name");
                } else if ("entryqtytype".equals(field)) {
                    partSql = headFilter.toString();
                } else if ("bomlevel".equals(field) && "A".equals(showtype)) {
                    partSql = getOperation(headFilter, field, partSql);
                } else if ("level".equals(field) && "A".equals(showtype)) {
                    partSql = getOperation(headFilter, field, partSql);
                }

                // A head filter that yields no SQL, such as an unsupported field or a name or
                // number with no matching ids, is skipped and recorded in hasUnmatchedFilter.
                if ("".equals(partSql)) {
                    hasUnmatchedFilter = true;
                    continue;
                }
                if (!"".equals(headFilterSql)) {
                    headFilterSql += " AND " + partSql;
                } else {
                    headFilterSql = partSql;
                }
            }
            // In mode "A" a single unmatched filter replaces all parts with materialid = 0; in
            // other modes unmatched filters are dropped and the rest still apply.
            if (hasUnmatchedFilter && "A".equals(showtype)) {
                set = set.filter("materialid = 0 ");
            } else if (!"".equals(headFilterSql)) {
                set = set.filter(headFilterSql);
            }
        }

        // The panel sort is applied after filtering, as one sort expression.
        if (queryParam.getSortInfo() != null) {
            set = set.orderBy(new String[] {queryParam.getSortInfo()});
        }

        return set;
    }

    /**
     * Null checks on level columns become comparisons with an empty string; any other operator
     * keeps the filter's own text.
     */
    private String getOperation(QFilter headFilter, String field, String partSql) {
        if (headFilter.getCP().contains("is null")) {
            QFilter filter = new QFilter(field, "=", "");
            partSql = filter.toString();
        } else if (headFilter.getCP().contains("not null")) {
            QFilter filter = new QFilter(field, "!=", "");
            partSql = filter.toString();
        } else {
            partSql = headFilter.toString();
        }
        return partSql;
    }

    /**
     * 按编码或名称查出基础资料id，转为 id in (...) 的过滤条件
     */
    public String getMaterialSql(QFilter qFilter, String entityName, String field, String filterField) {

        String retPartSql = "";
        StringBuilder partSql = new StringBuilder();
        if (qFilter.getCP().contains("is null")) {
            return field + " = 0";
        } else if (qFilter.getCP().contains("not null")) {
            return field + " > 0";
        }

        // The filter and each nested filter are switched to number or name so they can run against
        // the base data entity; the nests are added back with and.
        qFilter.__setProperty(filterField);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        QFilter filter;
        if (nests != null) {
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                filter = qFilterNest.getFilter();
                filter.__setProperty(filterField);
                qFilter.addFirstNest(filter, "and");
            }
        }
        // Every matching id is read from the base data entity; the column in the report data set
        // holds these ids.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        Iterator<DynamicObject> iterator = rows.iterator();
        List<String> ids = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            ids.add(next.getString("id"));
        }
        // E.g. ids 11 and 12 give "entrymaterialid in (11,12)", one id gives "entrymaterialid in
        // (11)", and no id gives "", which query counts as unmatched.
        if (!ids.isEmpty()) {
            partSql.append(field);
            partSql.append(" in (");
            if (ids.size() == 1) {
                partSql.append(ids.get(0));
                retPartSql = partSql.toString();
            } else {
                for (String id : ids) {
                    partSql.append(id);
                    partSql.append(",");
                }
                retPartSql = partSql.toString();
                // Drops the trailing comma left by the loop before the closing bracket is added.
                retPartSql = retPartSql.substring(0, retPartSql.length() - 1);
            }
            retPartSql += ")";
        }

        return retPartSql;
    }

    /**
     * Returns the BOM report's column layout without loading any rows, for use as the schema of
     * configured-list results.
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");// 控制显示那些列
        // Adds randomId, a fresh 32-character UUID prefix joined to version, and tmpver, so the
        // layout has the same extra columns as the normal BOM path.
        selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
                new QFilter[] {new QFilter("id", "=", -1L)}, null);// 返回空数据集，用于获取报表表头
        dataSet = dataSet.orderBy(new String[] {"entrySeq"});
        dataSet.close();
        return dataSet.getRowMeta();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // In mode "B" rows are merged across parents, so parent material, level and
        // numerator/denominator columns are removed before the base class builds the columns.
        List<AbstractReportColumn> hideCol = new ArrayList<>(columns.size());
        int i = 0;
        if ("B".equals(this.showTypeTmp)) {
            for (; i < columns.size(); ++i) {
                AbstractReportColumn reportCol = columns.get(i);
                String dataIndex = (String)(reportCol.createColumn().get("dataIndex"));
                if ("level".equals(dataIndex) || "bomlevel".equals(dataIndex)
                        || "basedatapropfield".equals(dataIndex) || "entryqtynumerator".equals(dataIndex)
                        || "entryqtydenominator".equals(dataIndex) || "materialid".equals(dataIndex)
                        || "materialname".equals(dataIndex)) {
                    hideCol.add(reportCol);
                }
            }
            columns.removeAll(hideCol);
        }
        return super.getColumns(columns);
    }

}
