/*
 * Builds the nodes of a forward BOM search tree report. query reads the filter and picks root rows
 * in one of two ways: from a product-configuration expansion, when a config code is given and no
 * pdm_mftbom record matches, or from pdm_mftbom rows narrowed by a chain of priority filters. It
 * then fetches the descendant rows, and getTreeList looks up child material names, adds root nodes
 * through dealFirstLevel and child nodes through createTreeNode, then closes the data sets. Node
 * ids and parent ids are JSON strings built by getNodeAndPNodeId, so a child attaches to a parent
 * only when their key fields serialize to identical text. When nothing is found, a single root
 * node for the chosen material is returned instead.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * @Description 正向搜索查询-树层级表格报表插件
 *
 */
public class BomFowordSearchReportTreePlugin extends AbstractReportTreeDataPlugin {

    /**
     * 查询树层级报表插件
     */
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable {
        // Every filter value is read up front. The demand count must be present, because every
        // node-building path calls stripTrailingZeros on it.
        FilterInfo filterInfo = queryParam.getFilter();
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        DynamicObject orgObj = filterInfo.getDynamicObject("org");
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
        DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
        DynamicObject wbsObj = filterInfo.getDynamicObject("bomwbs");
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
        int levelCount = filterInfo.getInt("levelcount");
        boolean showtree = filterInfo.getBoolean("showtree");
        String showtype = filterInfo.getString("showtype");
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        Long wbsId = PlatformUtils.getDynamicObjectId(wbsObj);

        // 获取bom展开的规则
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness
                .getBomExpandConfig(bomExpandConfigObj == null ? -1 : bomExpandConfigObj.getLong("id"));
        // The version rule read here is compared with "B" further down to decide whether the
        // latest version is picked when no version is chosen.
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);

        // 采购展开、跳层展开开关
        boolean purchaseexpand = true;
        // Purchase expansion defaults to on, and jump-level expansion (below) defaults to off,
        // when the filter form has no such field.
        if (filterInfo.containProp("purchaseexpand")) {
            purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }

        boolean jumplevelexpand = false;
        if (filterInfo.containProp("jumplevelexpand")) {
            jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
        }

        // A version id of 0 means no version was chosen. The priority filtering below may replace
        // it with a picked version or -1 before the descendant query runs.
        long versionId = bomVerObj == null ? 0 : bomVerObj.getLong("id");
        // 只显示第一层
        if (!showtree) {
            // With the tree switched off, no BOM is queried at all; only a placeholder root for
            // the material is returned.
            return getDefaultTreeNodeList(versionId, materialObj, demandCountTmp, showtype, configcodeObj, false);
        }

        // 获取用途集合
        String purpose = BOMExpandConfigBusiness.getPurPose(materialObj, configcodeObj, 0L);
        // The purpose derived from material and config code selects which BOM types are searched
        // at the root.
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);

        // When the material or config code is missing, id 0 is used in these conditions.
        QFilter material = new QFilter("materialid", "=", materialObj == null ? 0L : materialObj.getLong("id"));
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        QFilter version = new QFilter("version", "=", versionId);
        QFilter configCode = new QFilter("configuredcode", "=",
                configcodeObj == null ? Long.valueOf(0L) : configcodeObj.get("id"));
        // The searchDate must lie within each entry's validity window, with both ends inclusive.
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");

        long replaceNo = insteadObj == null ? 0l : insteadObj.getLong("id");
        // allDataFilter holds only the conditions shared by every level: status C, enabled, the
        // date window and an optional org base-data filter. It is passed to the recursive
        // expansion without the root-only conditions, so children are not limited to the root
        // material.
        QFilter[] allDataFilter = null;
        if (orgObj != null) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
            allDataFilter = new QFilter[]{status, enable, effect, invalid, orgFilter};
        } else {
            allDataFilter = new QFilter[]{status, enable, effect, invalid};
        }

        // Cloning keeps the root-only conditions added below out of allDataFilter.
        QFilter[] globalDataFilter = allDataFilter.clone();
        globalDataFilter = ArrayUtils.add(globalDataFilter, bomType);
        globalDataFilter = ArrayUtils.add(globalDataFilter, material);
        if (configcodeObj != null) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, configCode);
        }

        // 不指定版本的情况，不需要使用版本过滤数据
        if (bomVerObj != null) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, version);
        }

        // The same business object drives the root query, the recursive expansion and the column
        // list used by getRowMeta.
        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness("false", demandCountTmp, false,
                bomExpandConfigObj, purchaseexpand, purpose, levelCount, jumplevelexpand);
        DataSet firstSet = null;
        DataSet dataSet = null;
        // Set to true only in the platform branch below. It makes every node id carry the filter's
        // config code instead of the row's own value.
        boolean expandByConfigBom = false;

        // 走平台，获取展开数据，优先以该数据为准
        if (configcodeObj != null
                && !QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)) {

            // 获取展开数据
            List<Long> list = new ArrayList<>(2);
            list.add(configcodeObj == null ? -1 : configcodeObj.getLong("id"));
            JSONObject params = new JSONObject();
            params.put("searchTime", searchDate);
            params.put("isNeedProRoute", false);
            params.put("model", "model_pdm");
            params.put("configCodeList", list);
            params.put("org", orgObj == null ? -1 : orgObj.getLong("id"));
            params.put("matId", materialObj == null ? -1 : materialObj.getLong("id"));
            params.put("bomVer", bomVerObj == null ? Long.valueOf(0L) : bomVerObj.get("id"));
            params.put("replaceNo", replaceNo);
            params.put("wbs", wbsId);
            params.put("purchaseExpand", purchaseexpand);
            params.put("num", demandCountTmp);
            params.put("levelCount", levelCount);
            params.put("jumplevelExpand", jumplevelexpand);

            // The service gets the request as a JSON string. Its answer is parsed into a DataSet
            // with the same columns as the regular query, so tree building treats both paths
            // alike.
            JSONObject retObj = ProductConifgListBusiness.getInstance()
                    .getProdConfigListByFeature(params.toJSONString());

            // 动态生成数据
            RowMeta rowMeta = getRowMeta(forwardBusiness);
            long configCodeId = configcodeObj == null ? 0 : configcodeObj.getLong("id");
            BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
            dataSet = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId, false);

            // Filtering a copy leaves dataSet unread for building the tree. The copy is read
            // through firstSet, so it stays open until firstSet is closed.
            DataSet setTmp = dataSet.copy();
            // Root rows are those whose level is '1'.
            firstSet = setTmp.filter("level='1'");
            expandByConfigBom = true;
        }

        // firstSet is still null only when the platform branch was skipped, so the regular
        // priority filtering applies.
        if (firstSet == null) {
            // 获取根节点数据集
            firstSet = forwardBusiness.getLeverDate(globalDataFilter);
            // The rows become a list so the filters can be chained; the order of the calls below
            // is the order of priority.
            List<Map<String, Object>> firstList = MMCUtils.parseToList(firstSet);
            boolean isFilterByWbs = false;
            boolean isFilterByReplace = false;
            // 一级优先级为：WBS、替代编号、非默认、默认
            if (null != wbsId && !wbsId.equals(0L)) {
                // A chosen WBS filters first, and the flags stop the WBS and replace-number
                // filters from running a second time later.
                firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstList, bomExpandMap, wbsId, "");
                isFilterByWbs = true;
            }
            if (0l != replaceNo) {
                firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstList, bomExpandMap,
                        replaceNo, "");
                isFilterByReplace = true;
            }

            // 二级优先级为：类型
            firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(firstList, bomExpandMap, purpose, "");

            // 三级优先级为：版本
            if (!isFilterByWbs) {
                // Without an earlier WBS pass, the WBS filter still runs here with wbsId as it
                // stands.
                firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstList, bomExpandMap, wbsId, "");
            }
            // For rule B with no chosen version, the material's latest version as of searchDate is
            // taken. A non-zero version not enabled on that date becomes -1 before filtering, and
            // versionId is updated so the descendant query uses the same choice.
            if ("B".equals(verConfig) && bomVerObj == null) {
                long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstList, searchDate, "");
                if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
                    verId = -1L;
                }
                firstList = BOMVersionFilterBusiness.versionFilter(firstList, verId, searchDate, "");

                versionId = verId;
            } else {
                // For an explicit version, or a rule other than B, the same enabled check applies;
                // version 0 skips the check.
                if (versionId != 0L && !BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "")) {
                    versionId = -1L;
                }
                firstList = BOMVersionFilterBusiness.versionFilter(firstList, versionId, searchDate, "");
            }

            // 最后使用替代编号优先级过滤(优先级最低)
            if (!isFilterByReplace) {
                // The replace-number priority runs last, and only if it did not run before the
                // type filter.
                firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstList, bomExpandMap,
                        replaceNo, "");
            }
            // 替代组重新过滤，不受替代优先级影响
            firstList = BOMExpandConfigBusiness.replaceGroupFilter(firstList, searchDate, "");
            // The filtered list is rebuilt with the original row meta so dealFirstLevel can read
            // it as a DataSet.
            firstSet = MMCUtils.parseToDataSet(this.getClass(), firstList, firstSet.getRowMeta());
        }

        // showtree is always true at this point, because false returned earlier; what decides is
        // whether any root row survived filtering.
        if (showtree && firstSet.hasNext()) {

            // The platform branch already supplied dataSet. Otherwise the recursive expansion runs
            // with the shared filters and the possibly updated versionId.
            if (dataSet == null) {
                // 递归获取数据集
                dataSet = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate,
                        insteadObj, null, verConfig, versionId, wbsId, true);
            }
            List<TreeNode> resultList = getTreeList(firstSet, dataSet, materialObj, bomVerObj, showtype, demandCountTmp,
                    configcodeObj, expandByConfigBom);

            // An empty result, which happens when dataSet had no rows, falls back to a placeholder
            // root. That root takes the filter's version id rather than the one picked during
            // filtering.
            if (resultList == null || resultList.isEmpty()) {
                return getDefaultTreeNodeList(bomVerObj == null ? 0 : bomVerObj.getLong("id"), materialObj,
                        demandCountTmp, showtype, configcodeObj, expandByConfigBom);
            }

            return resultList;
        }
        // With no root row left, the placeholder root uses versionId, which may now be the picked
        // latest version or -1.
        return getDefaultTreeNodeList(versionId, materialObj, demandCountTmp, showtype, configcodeObj,
                expandByConfigBom);
    }

    /**
     * 获取报表承载数据类型
     *
     * @return
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        // Obtains the column layout by running the regular select list against id -1, so only the
        // metadata of the set is wanted. The set is closed at once and only its row meta is
        // returned.
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");

        String selectItems = forwardBusiness.getSelectItems("1");

        // Two extra columns are added: randomId joins a fresh hyphen-free UUID with the version,
        // and tmpver copies the version.
        selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";

        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
                new QFilter[]{new QFilter("id", "=", -1L)}, null).orderBy(new String[]{"entrySeq"});

        dataSet.close();

        return dataSet.getRowMeta();
    }

    /**
     * 获取树节点集合
     *
     * @param firstSet
     * @param dataSet
     * @param materialObj
     * @param bomVerObj
     * @param showtype
     * @param demandCountTmp
     * @param configcodeObj
     * @param expandByConfigBom
     * @return
     */
    public List<TreeNode> getTreeList(DataSet firstSet, DataSet dataSet, DynamicObject materialObj,
                                      DynamicObject bomVerObj, String showtype, BigDecimal demandCountTmp, DynamicObject configcodeObj,
                                      boolean expandByConfigBom) {
        // Receives the root rows and the descendant rows and returns root nodes followed by child
        // nodes.
        List<TreeNode> retList = new ArrayList<>(64);
        // 复制数据集，原数据集用于收集物料
        DataSet tmpDataSet = dataSet.copy();
        try {

            // getMaterial reads dataSet to its end, which is why the copy made above is used for
            // building child nodes. A null result means there were no descendant rows, and then
            // even the roots are left out.
            Map<Long, Map<String, String>> treeNodeMap = getMaterial(dataSet);
            if (treeNodeMap == null) {
                return retList;
            }

            // Roots are added first. The returned map passes each root's aux property and config
            // code to createTreeNode for show types other than A.
            Map<String, String> firstMap = dealFirstLevel(retList, firstSet, materialObj, demandCountTmp, showtype,
                    configcodeObj, expandByConfigBom);

            createTreeNode(retList, tmpDataSet, materialObj, showtype, treeNodeMap, configcodeObj, expandByConfigBom,
                    firstMap);
        } catch (Exception e) {
            // Any failure is rethrown as a KDBizException carrying the localized query-failed
            // message.
            throw new KDBizException(e, new ErrorCode("",
                    ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1", "mmc-pdm-formplugin")));
        } finally {
            // Both input sets and the copy are closed here on every path, including failure.
            dataSet.close();
            firstSet.close();
            tmpDataSet.close();
        }
        return retList;
    }

    /**
     * Maps null or empty to "0", so a missing aux property or config code gives the same id part
     * as an explicit "0".
     */
    private String convertNullStr(String obj) {
        return StringUtils.isEmpty(obj) ? "0" : obj;
    }

    /**
     * 处理根节点
     *
     * @param retList
     * @param firstSet
     * @param materialObj
     * @param demandCountTmp
     * @param showtype
     * @param configcodeObj
     * @param expandByConfigBom
     * @return
     */
    private Map<String, String> dealFirstLevel(List<TreeNode> retList, DataSet firstSet, DynamicObject materialObj,
                                               BigDecimal demandCountTmp, String showtype, DynamicObject configcodeObj, boolean expandByConfigBom) {
        // Stripping zeros makes 2.00 and 2 yield the same id text.
        demandCountTmp = demandCountTmp.stripTrailingZeros();
        Set<String> rootIdSet = new HashSet<>(64);
        String configId = configcodeObj == null ? "0" : configcodeObj.getString("id");
        Map<String, String> dataMap = new HashMap<>(16);
        while (firstSet.hasNext()) {
            Row row = firstSet.next();
            String materialId = row.getString("materialId");
            String bomVer = row.getString("bomVer");
            String auxproperty = convertNullStr(row.getString("auxproperty"));
            // In platform mode each root takes the filter's config code instead of the row's
            // value.
            String configureCodeId = convertNullStr(expandByConfigBom ? configId : row.getString("configCode"));
            // Only show type A puts the demand count into a root id; other types use zero,
            // matching the zero parent amount that createTreeNode uses for those types. For
            // example, with type A and demand 5.0 the root id carries "5", so a child row must
            // have pcommonused 5 to attach to it.
            String rootId = getNodeAndPNodeId(materialId, bomVer, auxproperty, configureCodeId, expandByConfigBom,
                    "A".equals(showtype) ? demandCountTmp : BigDecimal.ZERO, "");
            // add去重
            if (rootIdSet.add(rootId)) {
                // Each root is named after the filter's material, not the row's own materialId, so
                // materialObj must be non-null here.
                String matNum = materialObj.getString("number");
                String matName = materialObj.getString("name");
                String nodeName = matNum + "[" + matName + "]";
                TreeNode rootNode = new TreeNode("root", rootId, nodeName);
                // 获取扩展信息
                setTreeNodeListExt(rootNode, showtype, row);

                retList.add(rootNode);
                // The keys combine material and version. If two roots share both but differ in aux
                // property or config code, the later root's values win.
                dataMap.put(materialId + "_" + bomVer + "_auxproperty", auxproperty);
                dataMap.put(materialId + "_" + bomVer + "_configureCodeId", configureCodeId);
            }
        }
        return dataMap;
    }

    /**
     * 生成子孙节点
     *
     * @param retList
     * @param tmpDataSet
     * @param materialObj
     * @param showtype
     * @param treeNodeMap
     * @param configcodeObj
     * @param expandByConfigBom
     */
    private void createTreeNode(List<TreeNode> retList, DataSet tmpDataSet, DynamicObject materialObj, String showtype,
                                Map<Long, Map<String, String>> treeNodeMap, DynamicObject configcodeObj, boolean expandByConfigBom,
                                Map<String, String> firstMap) {
        try {
            // 子节点重新添加
            Long configcodeObjId = configcodeObj == null ? 0 : configcodeObj.getLong("id");
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();
                String randomId = "";
                String materialId = null;
                String version = null;
                String pConfigureId = null;
                String pauxproperty = null;
                // For types other than A, the parent is always the filter's material with version
                // tmpver, and its aux property and config code come from the root map. randomId
                // stays empty, so the parent id's random part is "", just as in root ids.
                if (!"A".equals(showtype)) {
                    materialId = String.valueOf(materialObj.get("id"));
                    version = String.valueOf(row.getLong("tmpver"));
                    // configCode
                    pauxproperty = firstMap.get(materialId + "_" + version + "_auxproperty");
                    pConfigureId = firstMap.get(materialId + "_" + version + "_configureCodeId");
                    if (pauxproperty == null || "".equals(pauxproperty)) {
                        pauxproperty = "0";
                    }
                    if (pConfigureId == null || "".equals(pConfigureId)) {
                        pConfigureId = "0";
                    }
                } else {
                    // For type A, the parent identity comes from the row itself, and randomId
                    // supplies the path segments.
                    randomId = row.getString("randomId");
                    materialId = String.valueOf(row.get("materialId"));
                    version = String.valueOf(row.getLong("bomVer"));
                    // configCode
                    pConfigureId = convertNullStr(expandByConfigBom ? String.valueOf(configcodeObjId) : row.getString("configCode"));
                    pauxproperty = convertNullStr(row.getString("auxproperty"));
                }

                // 最后两位
                String[] num = randomId.split("-");
                String parentNum;
                String childNum;
                if (num.length == 1) {
                    parentNum = "";
                    childNum = randomId;
                } else {
                    parentNum = num[num.length - 2];
                    childNum = num[num.length - 1];
                }

                long entrymaterialId = row.getLong("entrymaterialId");
                // A null entry version is treated as version 0 in the id.
                Object entryVerObj = row.get("entryversion");
                long entryversion = 0;
                if (entryVerObj != null) {
                    entryversion = row.getLong("entryversion");
                }

                long entryauxproperty = row.getLong("entryauxproperty");
                long entryConfigureId = expandByConfigBom ? configcodeObjId : row.getLong("entryConfigCode");
                Map<String, String> mateMap = treeNodeMap.get(entrymaterialId);
                // A child whose material was not found in the bd_material lookup is skipped, so no
                // node is made for it.
                if (mateMap == null) {
                    continue;
                }
                String number = mateMap.get("number");
                String name = mateMap.get("name");
                // For types other than A, the child id's random part is the parent's version
                // string instead of a path segment.
                if (!"A".equals(showtype)) {
                    childNum = version;
                }
                // Amounts count only for type A. The parent id uses pcommonused and the child id
                // uses commonused, so a row links under the earlier row whose child id carried the
                // same values.
                BigDecimal pcommonused = "A".equals(showtype) ? row.getBigDecimal("pcommonused") : BigDecimal.ZERO;
                BigDecimal commonused = "A".equals(showtype) ? row.getBigDecimal("commonused") : BigDecimal.ZERO;
                String parentId = getNodeAndPNodeId(materialId, version, pauxproperty, pConfigureId, expandByConfigBom,
                        pcommonused, parentNum);
                String id = getNodeAndPNodeId(String.valueOf(entrymaterialId), String.valueOf(entryversion),
                        String.valueOf(entryauxproperty), String.valueOf(entryConfigureId), expandByConfigBom, commonused,
                        childNum);
                String text = number + "[" + name + "]";
                TreeNode node = new TreeNode(parentId, id, text);
                // 获取扩展信息
                setTreeNodeListExt(node, showtype, row);

                retList.add(node);

            }
        } catch (Exception e) {
            throw new KDBizException(e,
                    new ErrorCode("find-error",
                            ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1", "mmc-pdm-formplugin")));
        } finally {
            // This set is closed here even when a row fails.
            tmpDataSet.close();
        }

    }

    // 获取扩展树节点
    public void setTreeNodeListExt(TreeNode node, String showtype, Row row) {
    }

    /**
     * 获取树节点
     *
     * @param dataSet
     * @return
     */
    private Map<Long, Map<String, String>> getMaterial(DataSet dataSet) {
        // Reads dataSet to its end and collects the distinct child material ids; the caller cannot
        // read that set again afterwards.
        Set<Long> mids = new HashSet<>(512);
        while (dataSet.hasNext()) {
            Row tmpRow = dataSet.next();
            long entrymaterialId = tmpRow.getLong("entrymaterialId");
            mids.add(entrymaterialId);
        }

        // null instead of an empty map, which tells getTreeList there is nothing to build.
        if (mids.isEmpty()) {
            return null;
        }

        QFilter material = new QFilter("id", "in", mids);

        Map<Long, Map<String, String>> treeNodeMap = new HashMap<>(mids.size());
        // The lookup set is closed by try-with-resources. Ids missing from bd_material get no
        // entry in the map.
        try (DataSet materialDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin",
                "bd_material", "id,number,name,modelnum", new QFilter[]{material}, null)) {
            while (materialDataSet.hasNext()) {
                Row mateRow = materialDataSet.next();
                Long id = mateRow.getLong("id");
                String number = mateRow.getString("number");
                String name = mateRow.getString("name");
                String modelnum = mateRow.getString("modelnum");
                Map<String, String> mateMap = new HashMap<>(16);
                mateMap.put("number", number);
                mateMap.put("name", name);
                mateMap.put("modelnum", modelnum);
                treeNodeMap.put(id, mateMap);
            }
            return treeNodeMap;
        } catch (Exception e) {
            // Lookup failures are wrapped with the same localized message under a different error
            // code.
            throw new KDBizException(e,
                    new ErrorCode("search-error",
                            ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1", "mmc-pdm-formplugin")));
        }
    }

    /**
     * 获取空节点
     *
     * @param versionId
     * @param materialObj
     * @param demandCountTmp
     * @param showType
     * @return
     */
    private List<TreeNode> getDefaultTreeNodeList(long versionId, DynamicObject materialObj, BigDecimal demandCountTmp,
                                                  String showType, DynamicObject configcodeObj, boolean expandByConfigBom) {
        // Returns an empty list when no material is given, and otherwise a single root with parent
        // "root" and no children.
        demandCountTmp = demandCountTmp.stripTrailingZeros();
        List<TreeNode> retList = new ArrayList<>(16);
        if (materialObj != null) {
            String configId = configcodeObj == null ? "0" : configcodeObj.getString("id");
            // The aux property is fixed at "0" and the random part at "". Unlike dealFirstLevel,
            // the demand count enters the id whatever the show type.
            String rootId = getNodeAndPNodeId(materialObj.getString("id"), String.valueOf(versionId), "0", configId,
                    expandByConfigBom, demandCountTmp, "");

            // String.valueOf turns a null number or name into the text "null".
            String matNum = String.valueOf(materialObj.get("number"));
            String matName = String.valueOf(materialObj.get("name"));
            String nodeName = matNum + "[" + matName + "]";
            TreeNode rootNode = new TreeNode("root", rootId, nodeName);

            retList.add(rootNode);
        }

        return retList;
    }

    /**
     * 组装树节点id、pid
     *
     * @param materialId
     * @param version
     * @param auxproperty
     * @param configureCodeId
     * @param expandByConfigBom
     * @param demandCount
     * @param randomId
     * @return
     */
    private String getNodeAndPNodeId(String materialId, String version, String auxproperty, String configureCodeId,
                                     boolean expandByConfigBom, BigDecimal demandCount, String randomId) {
        // The LinkedHashMap keeps the keys in insertion order, so equal inputs always give
        // identical text; parent and child ids are matched by this text.
        JSONObject pObj = new JSONObject(new LinkedHashMap<>(16));
        pObj.put("materialId", materialId);
        pObj.put("version", version);
        pObj.put("auxproperty", auxproperty);
        pObj.put("configureCodeId", configureCodeId);
        pObj.put("expandByConfigBom", expandByConfigBom);
        // For example, 10.50 becomes "10.5", and 100 becomes "100", because toPlainString avoids
        // the 1E+2 form that stripTrailingZeros yields.
        demandCount = demandCount.stripTrailingZeros();
        pObj.put("demandCount", demandCount.toPlainString());
        pObj.put("randomId", randomId);

        return pObj.toJSONString();
    }
}
