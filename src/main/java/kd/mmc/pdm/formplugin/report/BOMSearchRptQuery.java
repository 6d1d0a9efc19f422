/*
 * Builds the rows of a report that compares two manufacturing BOMs: a first side whose filter
 * fields and columns have no suffix, and a second side whose names end in "1". For show type "B",
 * query expands each side through all levels with getDataSet and the recursive, thread-pooled
 * getEntryDataSet. For show type "A" it reads one level per side through oneLevel and the priority
 * filters. It then left-joins the two sides in both directions on the compare fields. The instance
 * field no is the suffix every helper appends to column and filter names, so no, expandConfigMap
 * and the demand counts must be set for a side before that side's helpers run, and the sides are
 * built strictly one after the other. getQtyEntry must fill qtyEntrymap first, and worker tasks
 * share lastDataSetList and lastDataSetMap with the recursion.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMCompareFieldSetBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.BOMExplosion;
import kd.mmc.pdm.common.bom.BomRptHeadFilterHelper;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Report data plugin: the framework calls getColumns to trim the column list and query to supply
 * the rows, and query keeps its per-run state in the instance fields below, so both sides of one
 * comparison are built on the same object.
 */
public class BOMSearchRptQuery extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(BOMSearchRptQuery.class);

	private static String[] fields = { "entryqtynumerator", "entryqtydenominator", "entryvaliddate", "entryinvaliddate",
			"productMaterialId", "entryisreplace","entryqtynumerator1", "entryqtydenominator1", "entryvaliddate1", "entryinvaliddate1",
			"productMaterialId1","entryisreplace1" };

	private static String[] field1 = { "bomlevel", "entrymaterialId", "entrymaterialattr", "entryversion", "entryunit",
			"entryqtytype", "commonused commonusedleft", "commonused1 commonusedright", "entrymaterialId1 as isAdapt" };

	private static String[] field2 = { "bomlevel1 bomlevel", "entrymaterialid1 entrymaterialid", "entrymaterialattr1 entrymaterialattr",
			"entryversion1 entryversion", "entryunit1 entryunit", "entryqtytype1 entryqtytype", "commonused commonusedleft",
			"commonused1 commonusedright", "entrymaterialId as isAdapt" };

	/**
	 * Holds, under the key "lastLevel2", a copy of the deepest level getEntryDataSet has reached
	 * so far. Each deeper level replaces it, and the replaced copy is closed once the deeper calls
	 * return. getDataSet reads it when only last-level rows are wanted.
	 */
	private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<String, DataSet>());
	/**
	 * Parent rows that a DateSetTask ended as leaves, either because their child BOM version was
	 * not enabled or because every child was filtered away. Worker threads add to it concurrently,
	 * hence the synchronized wrapper.
	 */
	private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<Row>());
	
	/**
	 * Batch quantity rows keyed by BOM entry id. getQtyEntry fills it at the start of query, and
	 * getQtyEntryCommonused reads it from the main thread and from worker tasks.
	 */
	Map<Long, List<DynamicObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<Long,List<DynamicObject>>());
	/**
	 * Column suffix of the side being built: empty for the first side, "1" for the second. Helpers
	 * append it to field names, e.g. commonused versus commonused1, so changing it while a side is
	 * being built would mix the two sides' columns.
	 */
	private String no = "";
	private String showTypeTmp = null;
	/**
	 * Demand count of the first side. It is the literal multiplier in the selected commonused
	 * column and the parent quantity for first-level batch lookups; query replaces it only with a
	 * positive filter value.
	 */
	private BigDecimal demandCount = new BigDecimal("1");
	/**
	 * Demand count of the second side, used wherever no is "1"; it is kept at 1 unless the filter
	 * holds a positive demandcount1.
	 */
	private BigDecimal demandCount1 = new BigDecimal("1");
	/**
	 * Expand configuration of the side being built, swapped together with no. DateSetTask produces
	 * no children while it is null.
	 */
	private Map<String, TreeMap<Integer, Object>> expandConfigMap;
	/**
	 * Depth after which expansion stops unless jump-level expansion is on; query overwrites this
	 * default with the levelcount filter value on every run.
	 */
	private int levelCount = 30;//展开层数

	public BOMSearchRptQuery() {
	}

	/**
	 * For a search that expands one side only, the first (the forward search): that side's demand
	 * count, expand configuration and depth, which query otherwise takes from the filter.
	 */
	protected BOMSearchRptQuery(BigDecimal demandCount, Map<String, TreeMap<Integer, Object>> expandConfigMap,
			int levelCount) {
		this.demandCount = demandCount;
		this.expandConfigMap = expandConfigMap;
		this.levelCount = levelCount;
	}

	@Override
	public DataSet query(ReportQueryParam param, Object object) throws Throwable {

		// Runs before either side is expanded, because firstLevelCommonUsed and DateSetTask read
		// qtyEntrymap for quantity type "C".
		getQtyEntry();
		FilterInfo filterInfo = param.getFilter();
		// 全局展开
		List<QFilter> lFilters1 = CommonUtils.getDefautQFilter();
		List<QFilter> lFilters2 = CommonUtils.getDefautQFilter();
		
		// Defaults to true when the filter has no purchaseexpand field. When false, rows whose
		// material attribute is 10040 are not expanded further, and a 10040 top material gets an
		// id = 0 condition in an "A" search.
		boolean purExpand = true;
        if (filterInfo.containProp("purchaseexpand")) {
        	purExpand = filterInfo.getBoolean("purchaseexpand");
        }

		String showtype = (String)filterInfo.getValue("showtype");
		showTypeTmp = showtype;
		Date searchDate = filterInfo.getDate("searchdate");
		Date searchDate1 = filterInfo.getDate("searchdate1");

		BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
		BigDecimal demandCountTmp1 = filterInfo.getBigDecimal("demandcount1");
		// Missing, zero or negative demand counts keep the current value, which is 1 unless the
		// protected constructor set another one; a zero would otherwise turn every computed
		// quantity into 0.
		if (demandCountTmp != null && demandCountTmp.compareTo(new BigDecimal(0)) > 0) {
			this.demandCount = demandCountTmp;
		}
		if (demandCountTmp1 != null && demandCountTmp1.compareTo(new BigDecimal(0)) > 0) {
			this.demandCount1 = demandCountTmp1;
		}
		//获取所有数据
		DynamicObject org1 =  filterInfo.getDynamicObject("org");
		DynamicObject org2 = filterInfo.getDynamicObject("org1");
		DynamicObject material1 = filterInfo.getDynamicObject("material");
		DynamicObject material2 = filterInfo.getDynamicObject("material1");
		DynamicObject bomversion1 = filterInfo.getDynamicObject("bomversion");
		DynamicObject bomversion2 = filterInfo.getDynamicObject("bomversion1");
		DynamicObject configcode1 = filterInfo.getDynamicObject("configcode");
		DynamicObject configcode2 = filterInfo.getDynamicObject("configcode1");
		// material and material1 are read without a null check, so both sides need a product
		// material in the filter.
		Long productMaterialId1 = material1.getLong("id");
		Long productMaterialId2 = material2.getLong("id");
		DynamicObject replaceno1 = (DynamicObject) filterInfo.getValue("replaceno");
		DynamicObject replaceno2 = (DynamicObject) filterInfo.getValue("replaceno1");
		
		DynamicObject wbsObj1 = filterInfo.getDynamicObject("bomwbs");
		Long wbsId1 = PlatformUtils.getDynamicObjectId(wbsObj1);
		
		DynamicObject wbsObj2 = filterInfo.getDynamicObject("bomwbs1");
		Long wbsId2 = PlatformUtils.getDynamicObjectId(wbsObj2);

		// --------------------------------------获取默认展开配置-------------------------------------------------------
		DynamicObject expandconfig1 = filterInfo.getDynamicObject("expandconfig");
		// -1 is passed when no expand configuration is chosen; the map getBomExpandConfig returns
		// decides the BOM types, the version rule and the replace rule used below.
		Map<String, TreeMap<Integer, Object>> bomExpandMap1 = BOMExpandConfigBusiness
				.getBomExpandConfig(expandconfig1 == null ? -1L : expandconfig1.getLong("id"));

		DynamicObject expandconfig2 = filterInfo.getDynamicObject("expandconfig1");
		Map<String, TreeMap<Integer, Object>> bomExpandMap2 = BOMExpandConfigBusiness
				.getBomExpandConfig(expandconfig2 == null ? -1L : expandconfig2.getLong("id"));
		// This replaces the field default of 30 on every query, before any expansion reads
		// levelCount.
		levelCount = filterInfo.getInt("levelcount");
		
        // Defaults to true when the filter lacks the field. When on, rows past levelCount are
        // still expanded if they carry the entryisjumplevel flag.
        boolean jumplevelExpand = true;
        if (filterInfo.containProp("jumplevelexpand")) {
        	jumplevelExpand = filterInfo.getBoolean("jumplevelexpand");
        }

		String purpose1 = BOMExpandConfigBusiness.getPurPose(material1, configcode1, 0L);
		String purpose2 = BOMExpandConfigBusiness.getPurPose(material2, configcode2, 0L);

		// Each side gets the BOM types its configuration allows for its purpose, plus its version
		// rule; with rule "B" and no chosen version, the version comes from
		// getTheLastVerOfMaterial, as traced in the version filters below.
		Set<Long> bomTypeSet1 = BOMExpandConfigBusiness.getBomTypeOfPurpose(
				bomExpandMap1, purpose1);
		String verConfig1 = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap1);
		Set<Long> bomTypeSet2 = BOMExpandConfigBusiness.getBomTypeOfPurpose(
				bomExpandMap2, purpose2);
		String verConfig2 = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap2);
		// --------------------------------------------------------------------------

		long orgId1 = org1 == null ? 0L :org1.getLong("id");
		long orgId2 = org2 == null ? 0L : org2.getLong("id");
        // These are only computed when purExpand is false. Only the "A" branch uses them, adding
        // an id = 0 condition to that side's first-level filter.
        boolean ispurChaseMaterial1 = false;
        boolean ispurChaseMaterial2 = false;       
		if (!purExpand) {
			ispurChaseMaterial1 = isPurChaseMaterial(productMaterialId1, orgId1);
			ispurChaseMaterial2 = isPurChaseMaterial(productMaterialId2, orgId2);
		}
		DataSet dataSet = null;
		DataSet dataSet1 = null;
        //全局批量
		if (StringUtils.equals("B", showtype)) {
			this.no = "";
			this.expandConfigMap = bomExpandMap1;
			//剔除不存在的bom类型
			QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId1);
			QFilter bomType1 = new QFilter("type", "in", bomTypeSet1);
			QFilter matFilter1 = new QFilter("materialid", "=", material1 == null ? 0L : material1.getLong("id"));
			QFilter configFilter1 = new QFilter("configuredcode", "=", configcode1 == null ? 0L
					: configcode1.getLong("id"));
			QFilter effect1 = new QFilter("entry.entryvaliddate", "<=", searchDate);
			QFilter invalid1 = new QFilter("entry.entryinvaliddate", ">=", searchDate);
			QFilter bomver1 = new QFilter("version", "=", bomversion1 == null ? 0L : bomversion1.getLong("id"));
			QFilter enable = new QFilter("enable", "=", "1");
			QFilter status = new QFilter("status", "=", "C");
			// allDataFilter1 (org, status C, enable 1, entry valid at searchDate) is reused for
			// every lower level. lFilters1 adds type, material, configured code and the optional
			// version to pick the top BOM.
			QFilter[] allDataFilter1 = { orgFilter1, status, enable, effect1, invalid1};
			lFilters1.add(bomType1);
			lFilters1.add(effect1);
			lFilters1.add(invalid1);
			lFilters1.add(orgFilter1);
			lFilters1.add(matFilter1);
			lFilters1.add(configFilter1);
			if (bomversion1 != null)
				lFilters1.add(bomver1);
			
			long bomVerId1 = bomversion1 == null ? 0L : bomversion1.getLong("id");
			
			// With a configured code, an existing matching BOM is expanded normally. Otherwise the
			// product configuration list service builds the tree from the configuration; its JSON
			// result is parsed into rows with the side's row meta and grouped like getDataSet's
			// "B" output. The service parameters mirror this side's filter, and num carries its
			// demand count.
			if(configcode1 != null) {
				boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", lFilters1.toArray(new QFilter[lFilters1.size()]));
				if(isExistOrderBom) {
					dataSet = getDataSet(allDataFilter1, lFilters1.toArray(new QFilter[lFilters1.size()]), showtype, false, searchDate, replaceno1,purExpand,purpose1,verConfig1,bomVerId1,jumplevelExpand,wbsId1);
				} else {
					List<Long> list = new ArrayList<>();
					list.add(configcode1 == null ? -1L : configcode1.getLong("id"));

					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list);
					params.put("org", orgId1);
					params.put("matId", material1 == null ? 0L : material1.getLong("id"));
					params.put("bomVer", bomversion1 == null ? 0L : bomversion1.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("wbs", wbsId1);
					params.put("num", this.demandCount);
					params.put("levelCount", levelCount);
					params.put("jumplevelExpand", jumplevelExpand);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode1 == null ? 0L : configcode1.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					dataSet = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId, false);
					String showItems = getShowTogeterItems();	
					// Grouping by getShowTogeterItems and summing commonused merges the same
					// component met on several paths, e.g. two rows of material 500 with 2 and 3
					// become one row with 5.
					dataSet = dataSet.groupBy(showItems.split(",")).sum("commonused" + no).finish().orderBy(new String[]{"entrymaterialId" + no});
				}
			} else {
				dataSet = getDataSet(allDataFilter1, lFilters1.toArray(new QFilter[lFilters1.size()]), showtype,false, searchDate, replaceno1,purExpand,purpose1,verConfig1,bomVerId1,jumplevelExpand,wbsId1);	
			}

			// The product material id is added as a constant column so every compared row carries
			// its side's top material.
			dataSet = dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");

			
			// From here on, every helper reads and writes the second side's columns and filter
			// fields, and the tasks use the second side's expand configuration.
			this.no = "1";
			this.expandConfigMap = bomExpandMap2;
			QFilter orgFilter2 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId2);
			QFilter bomType2 = new QFilter("type", "in", bomTypeSet2);
			QFilter matFilter2 = new QFilter("materialid", "=", material2 == null ? 0L : material2.getLong("id"));
			QFilter configFilter2 = new QFilter("configuredcode", "=", configcode2 == null ? 0L
					: configcode2.getLong("id"));
			// The second side is filtered at its own date searchDate1, so the two BOMs can be
			// compared at different points in time.
			QFilter effect2 = new QFilter("entry.entryvaliddate", "<=", searchDate1);
			QFilter invalid2 = new QFilter("entry.entryinvaliddate", ">=", searchDate1);
			QFilter bomver2 = new QFilter("version", "=", bomversion2 == null ? 0L : bomversion2.getLong("id"));
			QFilter[] allDataFilter2 = { orgFilter2, status, enable,effect2, invalid2 };
			lFilters2.add(bomType2);
			lFilters2.add(effect2);
			lFilters2.add(invalid2);
			lFilters2.add(orgFilter2);
			lFilters2.add(matFilter2);
			lFilters2.add(configFilter2);
			if (bomversion2 != null)
				lFilters2.add(bomver2);
			long bomVerId2 = bomversion2 == null ? 0L : bomversion2.getLong("id");
			if(configcode2 != null) {
				boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", lFilters2.toArray(new QFilter[lFilters2.size()]));
				if(isExistOrderBom) {
					dataSet1 = getDataSet(allDataFilter2, lFilters2.toArray(new QFilter[lFilters2.size()]), showtype,false, searchDate1, replaceno2,purExpand,purpose2,verConfig2,bomVerId2,jumplevelExpand,wbsId2);
				} else {
					List<Long> list = new ArrayList<>();
					list.add(configcode2 == null ? -1L : configcode2.getLong("id"));

					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate1);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list);
					params.put("org", orgId2);
					params.put("matId", material2 == null ? 0L : material2.getLong("id"));
					params.put("bomVer", bomversion2 == null ? 0L : bomversion2.getLong("id"));
					params.put("purchaseExpand", purExpand);
					// The second side sends demandCount1 as num, not the first side's count.
					params.put("num", this.demandCount1);
					params.put("wbs", wbsId2);
					params.put("levelCount", levelCount);
					params.put("jumplevelExpand", jumplevelExpand);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode2 == null ? 0L : configcode2.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					dataSet1 = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId, false);
					String showItems = getShowTogeterItems();	
					dataSet1 = dataSet1.groupBy(showItems.split(",")).sum("commonused" + no).finish().orderBy(new String[]{"entrymaterialId" + no});
				}
			} else {
				dataSet1 = getDataSet(allDataFilter2, lFilters2.toArray(new QFilter[lFilters2.size()]), showtype,false, searchDate1, replaceno2,purExpand,purpose2,verConfig2,bomVerId2,jumplevelExpand,wbsId2);	
			}
			dataSet1 = dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");

		} else if (StringUtils.equals("A", showtype)) {
			this.no = "";	
			this.expandConfigMap = bomExpandMap1;
			List<QFilter> filter1 = oneLevel(filterInfo,verConfig1);
			if(ispurChaseMaterial1) {
				filter1.add(new QFilter("id","=", 0L));
			}
			long bomVerId1 = bomversion1 == null ? 0L : bomversion1.getLong("id");
			// As in the "B" branch, a configured code without a matching BOM falls back to the
			// product configuration list service.
			if(configcode1 != null) {	
				boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", filter1.toArray(new QFilter[filter1.size()]));
				if(isExistOrderBom) {
					// The randomId column is a fresh UUID joined with the version;
					// firstLevelCommonUsed later gives every row its own id anyway.
					UUID uuid = UUID.randomUUID();
					String randomId = uuid.toString().replace("-", "");
					String selectItems = getSelectFields(true);
					selectItems = selectItems + ",concat('" + randomId + "',version) randomId" + this.no;
					dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems, filter1.toArray(new QFilter[filter1.size()]),null);
					
					List<Map<String, Object>> list = MMCUtils.parseToList(dataSet);
					// The filters run in a fixed order: WBS and replace number first when given,
					// then BOM type by purpose, then WBS again if it was not given, then version,
					// then replace number if it was not given. Each step narrows the candidate
					// first-level BOMs, so moving one changes which BOM is kept.
					boolean isFilterByWbs = false;
					boolean isFilterByReplace = false;
					long replaceNo1 = replaceno1 == null ? 0L : replaceno1.getLong("id");
					if(wbsId1 != null && !wbsId1.equals(0L)) {
						list = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list,expandConfigMap, wbsId1, this.no);
						isFilterByWbs = true;
					}
					if(replaceNo1 != 0L) {
						list = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list,expandConfigMap, replaceNo1,this.no);
						isFilterByReplace = true;
					}
					list = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(list,expandConfigMap, purpose1, this.no);
					if(!isFilterByWbs) {
						list = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list,expandConfigMap, wbsId1, this.no);
					}
					// Version rule: with verConfig "B" and no chosen version, the version from
					// getTheLastVerOfMaterial at searchDate is used; otherwise the chosen version,
					// or 0 when none. A nonzero version that isVerEnable rejects is replaced by -1
					// before versionFilter.
					if("B".equals(verConfig1) && bomversion1 == null) {
						long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list,searchDate,this.no);
						if(verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, this.no)) {
							verId = -1L;
						}
						list = BOMVersionFilterBusiness.versionFilter(list,verId,searchDate, this.no);
					}else {
						if(bomVerId1 != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId1, searchDate, this.no)) {
							bomVerId1 = -1L;
						}
						list = BOMVersionFilterBusiness.versionFilter(list,bomVerId1,searchDate, this.no);
					}	
					if(!isFilterByReplace) {
						list = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list,expandConfigMap, replaceNo1,this.no);
					}
					// The filtered maps go back into a data set with the row meta of the query.
					dataSet = MMCUtils.parseToDataSet(this.getClass().getName(), list, dataSet.getRowMeta());
				} else {
					List<Long> list = new ArrayList<>();
					list.add(configcode1 == null ? -1L : configcode1.getLong("id"));

					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list);
					params.put("org", orgId1);
					params.put("matId", material1 == null ? 0L : material1.getLong("id"));
					params.put("bomVer", bomversion1 == null ? 0L : bomversion1.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("wbs", wbsId1);
					params.put("num", this.demandCount);
					params.put("levelCount", levelCount);
					params.put("jumplevelExpand", jumplevelExpand);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode1 == null ? 0L : configcode1.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					dataSet = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId, false);
					// Only the first level of the service result is kept, and an empty randomId
					// column is added so the column exists as in the queried branch.
					dataSet = business.getFirstDataSet();	
					dataSet = dataSet.addNullField("randomId" + this.no);
				}
			} else {	
				UUID uuid = UUID.randomUUID();
				String randomId = uuid.toString().replace("-", "");
				String selectItems = getSelectFields(true);
				selectItems = selectItems + ",concat('" + randomId + "',version) randomId" + this.no;
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems, filter1.toArray(new QFilter[filter1.size()]),null);
				List<Map<String, Object>> list = MMCUtils.parseToList(dataSet);
				boolean isFilterByWbs = false;
				boolean isFilterByReplace = false;
				long replaceNo1 = replaceno1 == null ? 0L : replaceno1.getLong("id");
				if(wbsId1 != null && !wbsId1.equals(0L)) {
					list = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list,expandConfigMap, wbsId1, this.no);
					isFilterByWbs = true;
				}
				if(replaceNo1 != 0L) {
					list = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list,expandConfigMap, replaceNo1,this.no);
					isFilterByReplace = true;
				}
				list = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(list,expandConfigMap, purpose1, this.no);
				if(!isFilterByWbs) {
					list = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list,expandConfigMap, wbsId1, this.no);
				}
				if("B".equals(verConfig1) && bomversion1 == null) {		
					long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list,searchDate,this.no);
					if(verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, this.no)) {
						verId = -1L;
					}
					list = BOMVersionFilterBusiness.versionFilter(list,verId,searchDate, this.no);
				} else {
					if(bomVerId1 != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId1, searchDate, this.no)) {
						bomVerId1 = -1L;
					}
					list = BOMVersionFilterBusiness.versionFilter(list,bomVerId1,searchDate, this.no);
				}			
				if(!isFilterByReplace) {
					list = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list,expandConfigMap, replaceNo1,this.no);
				}
				dataSet = MMCUtils.parseToDataSet(this.getClass().getName(), list, dataSet.getRowMeta());
			}

			// Both branches meet here. Replace groups are resolved at searchDate, feature entries
			// are expanded into materials only when no configured code was given, and
			// firstLevelCommonUsed applies quantity types and unit rates.
			List<Map<String, Object>> list = MMCUtils.parseToList(dataSet);
			list = BOMExpandConfigBusiness.replaceGroupFilter(list, searchDate, this.no);
			if(configcode1 == null) {
				list = featureTypeToMat(list);
			}
			dataSet = firstLevelCommonUsed(list,dataSet.getRowMeta());
			
			String showItems = getShowTogeterItems();	
			// Components that appear on several first-level rows with the same show fields are
			// merged, and their commonused values are summed.
			dataSet = dataSet.groupBy(showItems.split(",")).sum("commonused" + no).finish().orderBy(new String[]{"entrymaterialId" + no});
			dataSet = dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");

			
			// Same one-level steps for the second side; the suffix must be "1" before oneLevel
			// runs so it reads org1, material1 and the other suffixed fields.
			this.no = "1";
			this.expandConfigMap = bomExpandMap2;
			List<QFilter> filter2 = oneLevel(filterInfo,verConfig2);
			if (ispurChaseMaterial2) {
				filter2.add(new QFilter("id", "=", 0L));
			}
			long bomVerId2 = bomversion2 == null ? 0L : bomversion2.getLong("id");
			if(configcode2 != null) {
				boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", filter2.toArray(new QFilter[filter2.size()]));
				if(isExistOrderBom) {
					UUID uuid1 = UUID.randomUUID();
					String randomId1 = uuid1.toString().replace("-", "");
					// getSelectFields(false) suffixes every column with "1" and uses demandCount1,
					// matching no and the randomId column name built next.
					String selectItems1 = getSelectFields(false);
					selectItems1 = selectItems1 + ",concat('" + randomId1 + "',version) randomId" + this.no;
			
					dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems1, filter2.toArray(new QFilter[filter2.size()]),null);
			
					List<Map<String, Object>> list1 = MMCUtils.parseToList(dataSet1);	
					boolean isFilterByWbs = false;
					boolean isFilterByReplace = false;
					long replaceNo2 = replaceno2 == null ? 0L : replaceno2.getLong("id");
					if(wbsId2 != null && !wbsId2.equals(0L)) {
						list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list1,expandConfigMap, wbsId2, this.no);
						isFilterByWbs = true;
					}
					if(replaceNo2 != 0L) {
						list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list1,expandConfigMap, replaceNo2,this.no);
						isFilterByReplace = true;
					}
					list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(list1,expandConfigMap, purpose2, this.no);
					if(!isFilterByWbs) {
						list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list1,expandConfigMap, wbsId2, this.no);
					}
					if("B".equals(verConfig2) && bomversion2 == null) {
						long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list1,searchDate1,this.no);
						if(verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate1, this.no)) {
							verId = -1L;
						}
						list1 = BOMVersionFilterBusiness.versionFilter(list1,verId,searchDate1, this.no);
					}else {
						if(bomVerId2 != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId2, searchDate1, this.no)) {
							bomVerId2 = -1L;
						}
						list1 = BOMVersionFilterBusiness.versionFilter(list1,bomVerId2,searchDate1, this.no);
					}	
					if(!isFilterByReplace) {
						list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list1,expandConfigMap, replaceNo2,this.no);
					}
					dataSet1 = MMCUtils.parseToDataSet(this.getClass().getName(), list1, dataSet1.getRowMeta());
				} else {
					// Fallback to the product configuration list service for the second side's
					// configured code, with its own date, org and demandCount1.
					List<Long> list2 = new ArrayList<>();
					list2.add(configcode2 == null ? -1L : configcode2.getLong("id"));

					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate1);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list2);
					params.put("org", orgId2);
					params.put("matId", material2 == null ? 0L : material2.getLong("id"));
					params.put("bomVer", bomversion2 == null ? 0L : bomversion2.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("num", this.demandCount1);
					params.put("wbs", wbsId2);
					params.put("levelCount", levelCount);
					params.put("jumplevelExpand", jumplevelExpand);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode2 == null ? 0L : configcode2.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					dataSet1 = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId, false);
					dataSet1 = business.getFirstDataSet();	
					dataSet1 = dataSet1.addNullField("randomId" + this.no);
				}
			} else {		
				UUID uuid1 = UUID.randomUUID();
				String randomId1 = uuid1.toString().replace("-", "");
				String selectItems1 = getSelectFields(false);
				selectItems1 = selectItems1 + ",concat('" + randomId1 + "',version) randomId" + this.no;
	
				dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems1, filter2.toArray(new QFilter[filter2.size()]),null);
	
				List<Map<String, Object>> list1 = MMCUtils.parseToList(dataSet1);	
				boolean isFilterByWbs = false;
				boolean isFilterByReplace = false;
				long replaceNo2 = replaceno2 == null ? 0L : replaceno2.getLong("id");
				if(wbsId2 != null && !wbsId2.equals(0L)) {
					list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list1,expandConfigMap, wbsId2, this.no);
					isFilterByWbs = true;
				}
				if(replaceNo2 != 0L) {
					list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list1,expandConfigMap, replaceNo2,this.no);
					isFilterByReplace = true;
				}
				list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(list1,expandConfigMap, purpose2, this.no);
				if(!isFilterByWbs) {
					list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list1,expandConfigMap, wbsId2, this.no);
				}
				if("B".equals(verConfig2) && bomversion2 == null) {
					long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list1,searchDate1,this.no);
					if(verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate1, this.no)) {
						verId = -1L;
					}
					list1 = BOMVersionFilterBusiness.versionFilter(list1,verId,searchDate1, this.no);
				}else {
					if(bomVerId2 != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId2, searchDate1, this.no)) {
						bomVerId2 = -1L;
					}
					list1 = BOMVersionFilterBusiness.versionFilter(list1,bomVerId2,searchDate1, this.no);
				}			
				if(!isFilterByReplace) {
					list1 = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list1,expandConfigMap, replaceNo2,this.no);
				}
				dataSet1 = MMCUtils.parseToDataSet(this.getClass().getName(), list1, dataSet1.getRowMeta());
			}	
			// The second side's first level gets the same replace-group, feature-type and quantity
			// steps as the first side at its own search date.
			List<Map<String, Object>> list1 = MMCUtils.parseToList(dataSet1);
			list1 = BOMExpandConfigBusiness.replaceGroupFilter(list1, searchDate1, this.no);
			if(configcode2 == null) {
				list1 = featureTypeToMat(list1);
			}		
			dataSet1 = firstLevelCommonUsed(list1,dataSet1.getRowMeta());
			
			showItems = getShowTogeterItems();	
			dataSet1 = dataSet1.groupBy(showItems.split(",")).sum("commonused" + no).finish().orderBy(new String[]{"entrymaterialId" + no});
			dataSet1 = dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");

		}
		//数据比对
		if(dataSet != null && dataSet1 != null) {
			String meta = dataSet.getRowMeta().toString();
			if(!meta.contains("commonused")) {
				dataSet = dataSet.addNullField("commonused");
			}
			if(!meta.contains("bomlevel")) {
				dataSet = dataSet.addNullField("bomlevel");
			}
			
			String meta1 = dataSet1.getRowMeta().toString();
			
			if(!meta1.contains("commonused1")) {
				dataSet1 = dataSet1.addNullField("commonused1");
			}
			if(!meta1.contains("bomlevel1")) {
				dataSet1 = dataSet1.addNullField("bomlevel1");
			}
			
			// Copies are joined so that dataSet and dataSet1 stay usable for the reverse join
			// below.
			JoinDataSet joinDataSet = dataSet.copy().leftJoin(dataSet1.copy());
			
			String[] field3 = null;
			String[] field4 = null;
			List<String> fieldList = BOMCompareFieldSetBusiness.getSelectField("",showtype);
			field3 = fieldList.toArray(new String[fieldList.size()]);

			joinDataSet.select(field3);

			List<String> delFieldList = BOMCompareFieldSetBusiness.getDelField();

			// Each compare field is a join key unless the compare field setup lists it as deleted;
			// e.g. with entryversion deleted, components that differ only in version pair up as
			// one row.
			if(!delFieldList.contains("entrymaterialId")) {
				joinDataSet.on("entrymaterialId", "entrymaterialId1");
			}
			if(!delFieldList.contains("entryversion")) {
				joinDataSet.on("entryversion", "entryversion1");
			}
			if(!delFieldList.contains("entrymaterialattr")) {
				joinDataSet.on("entrymaterialattr", "entrymaterialattr1");
			}
			if(!delFieldList.contains("entryauxproperty")) {
				joinDataSet.on("entryauxproperty", "entryauxproperty1");
			}
			if(!delFieldList.contains("entryqtytype")) {
			joinDataSet.on("entryqtytype", "entryqtytype1");
			}
			if(!delFieldList.contains("entryunit")) {
				joinDataSet.on("entryunit", "entryunit1");
			}
			if(!delFieldList.contains("entryisreplace")) {
				joinDataSet.on("entryisreplace", "entryisreplace1");
			}
			if(!delFieldList.contains("featuretype")) {
				joinDataSet.on("featuretype", "featuretype1");
			}
			
			DataSet dataBom1 = joinDataSet.finish();

			// Reverse join: the second side is on the left, with the same keys and the select list
			// for suffix "1".
			joinDataSet = dataSet1.leftJoin(dataSet);
			
			List<String> fieldList1 = BOMCompareFieldSetBusiness.getSelectField("1",showtype);
			field4 = fieldList1.toArray(new String[fieldList1.size()]);
			joinDataSet.select(field4);
			if(!delFieldList.contains("entrymaterialId")) {
				joinDataSet.on("entrymaterialid1", "entrymaterialid");
			}
			if(!delFieldList.contains("entryversion")) {
				joinDataSet.on("entryversion1", "entryversion");
			}
			if(!delFieldList.contains("entrymaterialattr")) {
			joinDataSet.on("entrymaterialattr1", "entrymaterialattr");
			}
			if(!delFieldList.contains("entryauxproperty")) {
			joinDataSet.on("entryauxproperty1", "entryauxproperty");
			}
			if(!delFieldList.contains("entryqtytype")) {
				joinDataSet.on("entryqtytype1", "entryqtytype");
			}
			if(!delFieldList.contains("entryunit")) {
				joinDataSet.on("entryunit1", "entryunit");
			}
			if(!delFieldList.contains("entryisreplace")) {
				joinDataSet.on("entryisreplace1", "entryisreplace");
			}
			if(!delFieldList.contains("featuretype")) {
				joinDataSet.on("featuretype1", "featuretype");
			}			

			DataSet dataBom2 = joinDataSet.finish();

			// Only reverse-join rows with a null isAdapt are appended. The first left join already
			// holds every first-side row, matched or not.
			DataSet retSet2 = dataBom2.filter("isAdapt=null");

			DataSet compareSet = dataBom1.union(retSet2);
			
			// isexistdiff is the constant "false" on every row.
			compareSet = compareSet.addField("false", "isexistdiff");
			Boolean isstandardqty = filterInfo.getBoolean("isstandardqty");
			filterInfo.getBoolean("isvaliddate");
			filterInfo.getBoolean("isinvaliddate");

			Boolean isdisplaydiffer = filterInfo.getBoolean("isdisplaydiffer");
			
			String filter = "";

			// A difference filter is only built when both isdisplaydiffer and isstandardqty are
			// set. It then drops rows whose commonusedleft equals commonusedright.
			if (isdisplaydiffer) {
				if (isstandardqty) {
					filter += "commonusedleft != commonusedright ";
				}
			}

			if(filter.length() > 0) {
				compareSet = compareSet.filter(filter);
			}
			
			// Head filters from the report's query parameters are applied, then the optional sort
			// field from the same parameters.
			ReportQueryParam queryParam = this.getQueryParam();

			Map<String, String> fieldEntityMap = new HashMap<>(32);
			BomRptHeadFilterHelper.buildDefaultBaseDataMap(fieldEntityMap);
			compareSet = BomRptHeadFilterHelper.setHeadFilter(queryParam, compareSet, fieldEntityMap);
			if(queryParam.getSortInfo() != null) {
				return compareSet.orderBy(new String[] {queryParam.getSortInfo()});
			}
			
			return compareSet;
		}
		
		// Reached for show types other than "A" or "B", or when either side produced no set.
		return null;	
	}


	/**
	 * Builds one side's first-level BOM filter from the filter fields with the current suffix,
	 * e.g. org1 and material1 when no is "1". The filter holds the default conditions, the BOM
	 * types for the purpose, entry validity at the side's date, org, material and configured code.
	 * A missing org gives -1 here. The version is applied afterwards by versionFilter rather than
	 * as a condition.
	 */
	public List<QFilter> oneLevel(FilterInfo filterInfo,String verConfig) {

		List<QFilter> lFilters = CommonUtils.getDefautQFilter();
		Date searchDate = filterInfo.getDate("searchdate" + this.no);
		DynamicObject org = filterInfo.getDynamicObject("org" + this.no);
		DynamicObject material = filterInfo.getDynamicObject("material" + this.no);
		DynamicObject configcode = filterInfo.getDynamicObject("configcode" + this.no);
		
		DynamicObject expandconfig = filterInfo.getDynamicObject("expandconfig" + this.no);
		Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness
				.getBomExpandConfig(expandconfig == null ? -1L : expandconfig.getLong("id"));
		String purpose = BOMExpandConfigBusiness.getPurPose(material, configcode, 0L);

		Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
		
		long orgId = org == null ? -1L : org.getLong("id");
		
		QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
		QFilter bomType1 = new QFilter("type", "in", bomTypeSet);
		QFilter matFilter1 = new QFilter("materialid", "=", material == null ? 0L : material.getLong("id"));
		QFilter configFilter1 = new QFilter("configuredcode", "=", configcode == null ? 0L : configcode.getLong("id"));
		QFilter effect1 = new QFilter("entry.entryvaliddate", "<=", searchDate);
		QFilter invalid1 = new QFilter("entry.entryinvaliddate", ">=", searchDate);
	
		lFilters.add(bomType1);
		lFilters.add(effect1);
		lFilters.add(invalid1);
		lFilters.add(orgFilter1);
		lFilters.add(matFilter1);
		lFilters.add(configFilter1);
		

		return lFilters;
	}

	/**
	 * Returns an SQL fragment "field in (id,...)" for the ids matching qFilter on entityName. It
	 * returns an empty string when nothing matches, and "field <cp>" when the compare operator
	 * mentions null.
	 */
	public String getMaterialSql(QFilter qFilter, String entityName, String field) {

		StringBuilder partSql = new StringBuilder();

		if (qFilter.getCP().contains("null")) {
			return field + " " + qFilter.getCP();
		}

		// The main filter and every nested filter are pointed at the number property, and the
		// nests are cleared and re-added with "and", so the whole condition is evaluated against
		// number before the ids are read.
		qFilter.__setProperty("number");
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		if (nests != null) {
			qFilter.clearNests();
			for (QFilter.QFilterNest qFilterNest : nests) {
				QFilter filter = qFilterNest.getFilter();
				filter.__setProperty("number");
				qFilter.addFirstNest(filter, "and");
			}
		}

		DynamicObjectCollection idRows = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
		Iterator<DynamicObject> iterator = idRows.iterator();
		List<String> ids = new ArrayList<>();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			ids.add(next.getString("id"));
		}
		if (!ids.isEmpty()) {
			partSql.append(field).append(" in (");
			// Example: ids 5 and 7 give "field in (5,7)". The loop's trailing comma is deleted
			// after the loop.
			if (ids.size() == 1) {
				partSql.append(ids.get(0));
			} else {
				for (String id : ids) {
					partSql.append(id).append(",");
				}
				partSql.deleteCharAt(partSql.length() - 1);
			}
			partSql.append(')');
		}
		return partSql.toString();
	}

	/**
	 *
	 * 获取一层BOM数据
	 *
	 * @param allDataFilter
	 *
	 * @return DataSet
	 *
	 */

	public DataSet getLeverDate(QFilter[] allDataFilter) {
		// Selects the full column set of getSelectItems for the given filters. The randomId column
		// is one UUID joined with the version, shared by all rows of this call;
		// firstLevelCommonUsed and DateSetTask later replace it with per-row ids.
		final String selectItems = getSelectItems("1");

		UUID uuid = UUID.randomUUID();
		String randomId = uuid.toString().replace("-", "");
		String selectWithRandomId = selectItems + ",concat('" + randomId + "',version) randomId" + this.no;

		return QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectWithRandomId,
				allDataFilter, null).orderBy(new String[] { "entrySeq" + this.no });
	}

	/**
	 *
	 * 获取所有数据
	 *
	 * @param allDataFilter
	 *
	 * @param globalDataFilter
	 *            第一层数据的过滤条件
	 *
	 * @param isshowlast
	 *            是否只取末级数据
	 *
	 * @param searchDate
	 *            日期控件
	 *
	 * @param purpose
	 *            展开条件，目的
	 *
	 * @throws Exception
	 */

	public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast,
			Date searchDate, DynamicObject insteadObj, boolean purExpand, String purpose,String verConfig,long bomVerId,boolean jumpLevelExpand,Long wbsId) throws Exception {

		DataSet retDataSet = null;

		// The replace number is wrapped in a QFilter only to carry its value to the tasks, which
		// read it back with getValue; the value is 0 when none is chosen.
		QFilter insteadNum = new QFilter("replaceno" + this.no,"=",insteadObj == null ? 0 : insteadObj.get("id"));

		// 获取第一层的数据进行递归
		DataSet globalTmpSet = this.getLeverDate(globalDataFilter);
		// The copy is turned into maps so the priority filters can work on a list.
		DataSet globalDataSet = globalTmpSet.copy();

		List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
		// Same priority order as the "A" branch: WBS and replace number when given, type by
		// purpose, WBS otherwise, version, then replace number otherwise.
		boolean isFilterByWbs = false;
		boolean isFilterByReplace = false;
		long replaceNo = insteadObj == null ? 0L : insteadObj.getLong("id");
		if(wbsId != null && !wbsId.equals(0L)) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstLevelList,this.expandConfigMap, wbsId, this.no);	
			isFilterByWbs = true;
		}
		if(replaceNo != 0L) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList,this.expandConfigMap, replaceNo,this.no);
			isFilterByReplace = true;
		}
		firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(firstLevelList,this.expandConfigMap, purpose, this.no);
		if(!isFilterByWbs) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstLevelList,this.expandConfigMap, wbsId, this.no);
		}
		if("B".equals(verConfig) && bomVerId == 0L) {
			long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstLevelList,searchDate,this.no);
			if(verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, this.no)) {
				verId = -1L;
			}
			firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList,verId,searchDate, this.no);
		}else {
			if(bomVerId != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, this.no)) {
				bomVerId = -1L;
			}
			firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList,bomVerId,searchDate, this.no);
		}	
		
		if(!isFilterByReplace) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList,this.expandConfigMap, replaceNo,this.no);
		}
		// Replace groups, feature-type expansion and first-level quantities are applied next, so
		// the rows handed to the recursion already carry their final commonused and their own
		// randomId.
		firstLevelList = BOMExpandConfigBusiness.replaceGroupFilter(firstLevelList, searchDate, this.no);
		String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
		firstLevelList = featureTypeToMat(firstLevelList);
		globalDataSet = firstLevelCommonUsed(firstLevelList,globalDataSet.getRowMeta());
		DataSet tmpDataSet = globalDataSet.copy();
		// With no first-level rows there is nothing to expand, and the empty set is returned as it
		// is.
		if (!tmpDataSet.hasNext()) {
			return globalDataSet;
		}

		// A pool with a unique name per call; the recursion submits one task per parent row to it.
		ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());

		Algo algo = Algo.create(getClass().getName());
		// builder collects every lower-level row across all recursion depths. It uses the first
		// level's row meta, so child rows must have the same columns.
		DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
		try {
			builder = this.getEntryDataSet(allDataFilter, builder, globalDataSet.copy(), exec, 0, searchDate, insteadNum,purExpand,verConfig,repConfig,jumpLevelExpand,wbsId);
		} catch (MoreLevleException e1) {
			throw new KDBizException(e1, PDMErrorCode.BOM_SEARCH_DEAD, new Object[] { e1.getMessage() });
		} finally {
			// Shutdown runs whether or not the recursion failed. On a normal return every task
			// result has already been taken with get, so the zero wait does not lose rows.
			try {
				exec.shutdown();
				exec.awaitTermination(0L, TimeUnit.MINUTES);
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}

		
		DataSet searchDataSet = builder.build();
		//对获得数据进行处理
		if ("A".equals(showType)) {
			retDataSet = getShowData(globalDataSet,searchDataSet,searchDate);
			
			
			if("B".equals(verConfig)) {
				retDataSet = syncParentBomVer(retDataSet);
			}


		} else if ("B".equals(showType)) {
			// With isshowlast, only leaf rows are shown: parents the tasks ended as leaves,
			// together with the deepest stored level, or the first level when neither exists.
			// These rows are then grouped by the show fields.
			if (isshowlast) {
				DataSet lastLevelDataSet = lastDataSetMap.get("lastLevel2");
				Algo algo2 = Algo.create(getClass().getName());
				DataSetBuilder builder2 = algo2.createDataSetBuilder(globalDataSet.getRowMeta());
				
				DataSet lastLevelSet = null;
				for (int i= 0; i < lastDataSetList.size(); i++) {
					Row row = lastDataSetList.get(i);
					builder2.append(row);
					lastLevelSet = builder2.build();

				}
				if (lastLevelDataSet == null) {
					lastLevelDataSet = lastLevelSet;
				} else if (lastLevelSet != null) {
					lastLevelDataSet = lastLevelDataSet.union(lastLevelSet);
				}
				
				if (lastLevelDataSet == null) {
					lastLevelDataSet = globalDataSet.copy();
				}

				String showItems = "";
				showItems = this.getShowTogeterItems();
				

				retDataSet = lastLevelDataSet
						.groupBy(showItems.split(","))
						.sum("commonused" + this.no).finish();	
			} else {
				
				DataSet retDataSetTmp = getShowData(globalDataSet,searchDataSet,searchDate);
				
				if("B".equals(verConfig)) {
					retDataSetTmp = syncParentBomVer(retDataSetTmp);
				}

				// 按显示字段汇总共用数量
				String showItems = "";
				showItems = this.getShowTogeterItems();

				
				// Without isshowlast all levels are grouped, so a component used under several
				// parents appears once with the summed commonused, ordered by material.
				retDataSet = retDataSetTmp
						.groupBy(showItems.split(","))
						.sum("commonused" + this.no).finish().orderBy(new String[]{"entrymaterialId" + this.no});
				
				retDataSetTmp.close();
			}
		}
		
		return retDataSet;
	}

	/**
	 * Gives each first-level row its own randomId, which DateSetTask extends for the children, and
	 * sets commonused by quantity type. Type "B" uses numerator/denominator alone, and other types
	 * keep the selected demandCount*numerator/denominator. Example: type "B" with 3/2 and
	 * convertrate 1.0 gives 1.5 whatever the demand count. The maps are changed in place, and each
	 * must carry entry_Id and fit rowMeta.
	 */
	public DataSet firstLevelCommonUsed(List<Map<String, Object>> firstLevelList, RowMeta rowMeta) {
		List<Map<String, Object>> retList = new ArrayList<>();

		int size = firstLevelList.size();
		for (int i = 0; i < size; i++) {
			UUID uuid = UUID.randomUUID();
			String randomId = uuid.toString().replace("-", "");

			Map<String, Object> firstLevelMap = firstLevelList.get(i);

			BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator" + no);
			BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap
					.get("entryqtydenominator" + no);
			BigDecimal convertrate = (BigDecimal) firstLevelMap.get("convertrate" + no);

			long childEntryId = (Long) firstLevelMap.get("entry_Id" + no);
			String entryqtytype =  (String) firstLevelMap.get("entryqtytype" + no);
			firstLevelMap.put("randomId" + this.no, randomId);
			BigDecimal childCommonused = new BigDecimal("0");
			// Type "C" uses the batch row whose range holds this side's demand count. The result is
			// multiplied by convertrate.
			if ("C".equals(entryqtytype)) {
				Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId, "1".equals(no) ? demandCount1 : demandCount,
						childEntryQtyNumerator, childEntryQtyDenominator);
				
				childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
				childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
				childCommonused = (BigDecimal)retQtyMap.get("childCommonused");
				
				childCommonused = MMCUtils.multiply(childCommonused, convertrate);
				firstLevelMap.put("entryqtynumerator" + no, childEntryQtyNumerator);
				firstLevelMap.put("entryqtydenominator" + no, childEntryQtyDenominator);
				firstLevelMap.put("commonused" + no, childCommonused);


				retList.add(firstLevelMap);
			} else if ("B".equals(entryqtytype)) {
				childCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
				childCommonused = MMCUtils.multiply(childCommonused, convertrate);
				
				firstLevelMap.put("entryqtynumerator" + no, childEntryQtyNumerator);
				firstLevelMap.put("entryqtydenominator" + no, childEntryQtyDenominator);
				firstLevelMap.put("commonused" + no, childCommonused);

				retList.add(firstLevelMap);
			} else {
				BigDecimal commonused = (BigDecimal) firstLevelMap.get("commonused" + no);
				commonused = MMCUtils.multiply(commonused, convertrate);

				firstLevelMap.put("commonused" + no, commonused);
				retList.add(firstLevelMap);
			}
		}
		return MMCUtils.parseToDataSet(this, retList, rowMeta);
	}

	/**
	 * Unions the lower levels with the first level and sorts by longnumber, the chain of entry ids
	 * from the top. Each child's longnumber is its parent's plus "-" and its entry id, so children
	 * follow their parent, e.g. 100, 100-205, 100-205-310, 101. All three input sets are closed.
	 */
	public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
		// 全局展开：合并第一层与下层数据
		DataSet retDataSetTmp = searchDataSet.union(globalDataSet);

		DataSet retDataSet = retDataSetTmp.orderBy(new String[]{"longnumber" + no + " asc"});

		searchDataSet.close();
		globalDataSet.close();
		retDataSetTmp.close();

		return retDataSet;
	}


	/**
	 *
	 * 获取BOM数据
	 */

	public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter, DataSetBuilder builder, DataSet globalDataSet,
			ExecutorService exec, int level,Date searchDate,QFilter insteadNum,boolean purExpand,String verConfig,String repConfig,boolean jumpLevelExpand,Long wbsId) throws Exception {

		try {
			// 判断在50层之内
			if ((++level) > 50) {
				throw new MoreLevleException(ResManager.loadKDString("层级超过50层，将被判定为死循环。", "BOMSearchRptQuery_0",
						"mmc-pdm-formplugin", new Object[0]));
			}

			// Example with levelCount 3 and no jump-level expansion: the calls at levels 1 and 2
			// expand, and the call at level 3 returns at once. With jump-level expansion the
			// recursion goes on, but from level 3 only rows flagged entryisjumplevel are expanded.
			if((level >= levelCount) && !jumpLevelExpand) {
				return builder;
			}

			RowMeta rowMeta = globalDataSet.getRowMeta();
			List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<>(64);
			// 递归数据
			DataSet tmpGLDataSet = globalDataSet.copy();
			Set<Long> mids = new HashSet<>(1024);
			
			Set<Long> bomVersionIds = new HashSet<>(64);
			
			// 收集需要展开的子项物料
			while (tmpGLDataSet.hasNext()) {
				Row tmpRow = tmpGLDataSet.next();
				String entryType = tmpRow.getString("entrytype" + no);
				long entryMatId = tmpRow.getLong("entrymaterialId" + no);
				// isRepeatBom throws a business error if this row's entry id already occurs
				// earlier in its longnumber path.
				if(isRepeatBom(tmpRow)) {
					throw new MoreLevleException(ResManager.loadKDString("层级超过50层，将被判定为死循环。", "BOMSearchRptQuery_0",
							"mmc-pdm-formplugin", new Object[0]));
				}
				
				// Rows that are skipped: those past the level limit without the jump flag, those
				// with attribute 10040 when purchase expansion is off, and feature entries (entry
				// type "B") without a material.
				if ((jumpLevelExpand && (level >= levelCount) && !tmpRow.getBoolean("entryisjumplevel" + no))
						|| !purExpand && "10040".equals(tmpRow.getString("entrymaterialattr" + no))
						|| (entryMatId <= 0 && "B".equals(entryType))) {
					continue;
				}
				
				// mids are the component materials whose own BOMs are read next. Nonzero entry
				// versions are kept for the enabled-version check.
				mids.add(entryMatId);
				Long entryVersion = tmpRow.getLong("entryversion" + no);
				if(entryVersion != null && !entryVersion.equals(0L)) {
					bomVersionIds.add(entryVersion);
				}
			}

			tmpGLDataSet.close();
			if (mids.size() <= 0)	return builder;

			QFilter materialFilter = new QFilter("materialid", "in", mids);

			// 获取子项所有的数据
			DataSet leverData = this.getLeverDate(ArrayUtils.add(allDataFilter, materialFilter));
			if (!leverData.hasNext()) {
				leverData.close();
				return builder;
			}
			
			
			List<Map<String, Object>> childList = MMCUtils.parseToList(leverData);
			childList = featureTypeToMat(childList);
			
			// Children are grouped under the key built from header material, configured code and
			// auxiliary property, the same key built from each parent row below. buildMap also
			// adds their BOM versions to bomVersionIds, which must happen before the enabled set
			// is computed.
			Map<String,List<Map<String, Object>>> childDataMap = this.buildMap(childList,bomVersionIds);
			
			tmpGLDataSet = globalDataSet.copy();
			// 字段构建

			int threadCount =PdmParamSetHelper.getIntParamValue("bomforwordsearch-thread-count");
			
			Algo algo = Algo.create(getClass().getName());
			DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);
			// Starts as an empty set so each drained batch can be unioned onto it.
			DataSet childLeverData = childLeverBuild.build();

			Set<Long> enableVersionIds = BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds, searchDate);
			try {
				while (tmpGLDataSet.hasNext()) {

					Row tmpRow = tmpGLDataSet.next();
					
					tmpRow.getString("entrymaterialattr" + no);
					// The same attribute and jump-level skip rules as the collection loop, so
					// skipped rows get no task.
					if ((!purExpand && "10040".equals(tmpRow.getString("entrymaterialattr" + no))) ||(jumpLevelExpand && (level >= levelCount) && !tmpRow.getBoolean("entryisjumplevel" + no))) {
						continue;
					}

					long entrymaterialId = tmpRow.getLong("entrymaterialId" + no);
					
					long entryConfigCode = tmpRow.getLong("entryConfigCode" + no);
					long entryauxproperty = tmpRow.getLong("entryauxproperty" + no);

					String keyString = buildKeyString(entrymaterialId,entryConfigCode,entryauxproperty);
					
					List<Map<String, Object>> subChildList = childDataMap.get(keyString);
					if(subChildList == null || subChildList.isEmpty()) {
						continue;
					}
					
					// Each parent row that has candidate child BOMs becomes one DateSetTask, and
					// the row object itself is handed to the worker.
					FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(
							new DateSetTask(subChildList, tmpRow, level, insteadNum, verConfig, repConfig, searchDate, enableVersionIds,wbsId));
					taskList.add(ft);
					exec.submit(ft);
					
					// Results are collected in submission order. getThreadResult appends them both
					// to builder, which holds all levels, and to a batch set that is unioned into
					// childLeverData, the next level.
					if (taskList.size()%threadCount == 0) {
						DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
						
						DataSet childLeverDataTmp = childLeverData.union(childTmpData);
						taskList.clear();
						
						childTmpData.close();
						childLeverData.close();
						
						childLeverData = childLeverDataTmp;
					}
				}
			} catch (Exception e) {
				// On failure the parent set is closed here before the error is logged and rethrown
				// to getDataSet.
				globalDataSet.close();
				logger.info("查询下层BOM出错：" + e.getMessage());
				throw e;
			} finally {
				tmpGLDataSet.close();
				leverData.close();
			}

			// Tasks left over from the last partial batch are collected the same way.
			if(!taskList.isEmpty()) {
				DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
				DataSet childLeverDataTmp = childLeverData.union(childTmpData);
				taskList.clear();
				
				childTmpData.close();
				childLeverData.close();
				
				childLeverData = childLeverDataTmp;
			}

			// With no children at all the tree ends here, and builder is returned as it is.
			if (!childLeverData.hasNext()) return builder;

			// The copy becomes the next level's parent set, and the merged set is closed.
			DataSet nextleverData = childLeverData.copy();
			if (childLeverData != null) 		childLeverData.close();

			try {
				boolean hasFinal = false;
				// Before recursing, a copy of this new level is stored as lastLevel2. The copy it
				// replaces is closed only after the deeper calls return, so at the end the deepest
				// non-empty level stays stored.
				DataSet finalLevelSet = lastDataSetMap.get("lastLevel2");
				if (nextleverData != null && nextleverData.hasNext()) {
					lastDataSetMap.put("lastLevel2", nextleverData.copy());
					hasFinal = true;
					// The new level is passed as the parent set of the next call, which raises the
					// level by one.
					builder = this.getEntryDataSet(allDataFilter, builder, nextleverData, exec, level,searchDate,insteadNum,purExpand,verConfig,repConfig,jumpLevelExpand,wbsId);
				}
				if (hasFinal && finalLevelSet != null) {
					finalLevelSet.close();
				}
			} catch (Exception e1) {
				StackTraceElement[] stackTrace = e1.getStackTrace();
				logger.info("循环方法调用失败：" + Arrays.toString(stackTrace));
				throw e1;
			} finally {
				if (childLeverData != null) {
					childLeverData.close();
				}
			}
		}catch (Exception e) {
			logger.info(e.getMessage());
			throw e;
		}
		finally {
			// globalDataSet is closed on every exit, so callers pass a copy they no longer need.
			globalDataSet.close();
		}

		return builder;
	}
	
	/**
	 * Writes the chosen child BOM's bomVer into each parent row's entryversion. A child row
	 * matches when its header key (material, auxiliary property, configured code) equals the
	 * parent's entry key and its randomId extends the parent's; DateSetTask builds child ids as
	 * parent id, "-" and a suffix. Example: a parent with id abc and entry material 7; child rows
	 * of material 7 with ids abc-x1 and def-y2; only abc-x1 matches. An empty set is returned
	 * untouched.
	 */
	private DataSet syncParentBomVer(DataSet bomDataSet) {
		
		if(bomDataSet.isEmpty()) {
			return bomDataSet;
		}
		
		List<Map<String, Object>> bomList = MMCUtils.parseToList(bomDataSet);
		List<Map<String, Object>> retBomList = new ArrayList<Map<String,Object>>(bomList.size());
		
		int size = bomList.size();

		Map<String,List<Map<String, Object>>> childMaxVersionMap = new HashMap<String,List<Map<String, Object>>>(64);
		Set<String> repeatSet = new HashSet<String>(64);
		

		for (int k = 0; k < size; k++) {
			Map<String, Object> cBomMap = bomList.get(k);
			long cMatId = (long)cBomMap.get("materialId"+no);
			long childVersionId = (long)cBomMap.get("bomVer"+no);
			
			long cauxpId = (long)cBomMap.get("auxproperty"+no);
			long cConfigCodeId = (long)cBomMap.get("configCode"+no);
			
			String cRandom = (String)cBomMap.get("randomId"+no);
			
			String dataKey = String.valueOf(cMatId) + "_" + String.valueOf(cauxpId) + "_" + String.valueOf(cConfigCodeId);
			
			// A row with the same key, randomId and version is kept only once in the candidate
			// list.
			if(repeatSet.add(dataKey + "_" + cRandom + "_" + childVersionId)) {
				List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
				if(childMaxVersionList == null) {
					childMaxVersionList = new ArrayList<Map<String,Object>>(16);
				}
				childMaxVersionList.add(cBomMap);
				childMaxVersionMap.put(dataKey, childMaxVersionList);
			}
		}
		

		for (int i = 0; i < bomList.size(); i++) {
			Map<String, Object> pBomMap = bomList.get(i);
			
			long pMatId = (long)pBomMap.get("entrymaterialId"+no);
			long pauxpId = (long)pBomMap.get("entryauxproperty"+no);
			long pConfigCodeId = (long)pBomMap.get("entryConfigCode"+no);
			
			String pRandom = (String)pBomMap.get("randomId"+no);
			String dataKey = String.valueOf(pMatId) + "_" + String.valueOf(pauxpId) + "_" + String.valueOf(pConfigCodeId);
			
			List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
			if(childMaxVersionList != null && childMaxVersionList.size() > 0) {
				for (int k = 0; k < childMaxVersionList.size(); k++) {
					Map<String, Object> cBomMap = childMaxVersionList.get(k);
					long childVersionId = (long)cBomMap.get("bomVer"+no);
					String cRandom = (String)cBomMap.get("randomId"+no);
					// Both the prefix test and the length test are needed, since a row's own id is
					// a prefix of itself. The loop stops at the first match.
					if(cRandom.startsWith(pRandom) && pRandom.length() < cRandom.length()) {
						pBomMap.put("entryversion"+no, childVersionId);
						//找到下级BOM后跳出循环
						break;
					}
				}
			}
			
			retBomList.add(pBomMap);
		}
		
		return MMCUtils.parseToDataSet(this.getClass(), retBomList, bomDataSet.getRowMeta());
	}

	/**
	 * Keeps only rows whose entry_Id is in the set getBomDynamicObject returns for searchDate. A
	 * copy is passed because that method closes the set it receives; null input gives null.
	 */
	public DataSet ECNValidate(DataSet dataSet, Date searchDate) {
		// 校验数据是否符合ECN
		if (dataSet == null) {
			return null;
		}
		Set<Long> bomEntryid = getBomDynamicObject(dataSet.copy(), searchDate);
		QFilter entryFilter = new QFilter("entry_Id" + this.no, "in", bomEntryid);
		String filterExpr = entryFilter.toString();

		DataSet retDataSet = dataSet.filter(filterExpr);
		return retDataSet;
	}

	/**
	 * 获取线程任务数据
	 *
	 * @param taskList
	 * @param rowMeta
	 * @param builder
	 * @return
	 * @throws Exception
	 */
	private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList, RowMeta rowMeta,
			DataSetBuilder builder) throws Exception {
		// Waits on each task in list order with get, so a failing task's exception stops the
		// collection and propagates. Null results, from parents ended as leaves, are skipped.
		// Appending happens on the calling thread, not in the workers.
		Algo algo = Algo.create(getClass().getName());

		DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
		for (int i = 0; i < taskList.size(); i++) {
			FutureTask<List<Map<String, Object>>> futureTask = taskList.get(i);
			if(futureTask != null) {
				try {
					List<Map<String, Object>> childList = futureTask.get();
					if (childList != null) {
						curbuilder = unionDataChild(childList, rowMeta, builder, curbuilder);
					}
				} catch (Exception e) {
					throw e;
				}
			}

		}
		DataSet childLeverData = curbuilder.build();
		return childLeverData;
	}

	/**
	 * Copies each child map into an array in row-meta field order, with missing keys becoming
	 * null. The same array is appended to the all-levels builder and to the batch builder.
	 */
	public DataSetBuilder unionDataChild(List<Map<String, Object>> childList, RowMeta rowMeta, DataSetBuilder builder,
			DataSetBuilder curbuilder) {

		if (!childList.isEmpty()) {
			String[] names = rowMeta.getFieldNames();
			for (int i = 0; i < childList.size(); i++) {
				Map<String, Object> map = childList.get(i);

				Object[] objArray = new Object[map.size()];
				for (int k = 0; k < names.length; k++) {
					String fieldName = names[k];
					Object value = map.get(fieldName);
					objArray[k] = value;
				}
				builder.append(objArray);
				curbuilder.append(objArray);
			}
		}

		return curbuilder;
	}

	/**
	 *
	 * 递归获取子项信息
	 *
	 */

	private class DateSetTask implements Callable<List<Map<String, Object>>> {

		/**
		 * The task is an inner class, so it reads the outer no and expandConfigMap when it runs;
		 * these must not change while a side's tasks are in flight.
		 */
		private Row row = null;
		private List<Map<String, Object>> childList = null;
		/**
		 * Level of the calling getEntryDataSet; call raises it by one for the children.
		 */
		private int level = 0;
		/**
		 * Carries the chosen replace number as its value, 0 when none is chosen.
		 */
		private QFilter insteadNum = null;
		private String verConfig = null;
		private String repConfig = null;
		private Date searchDate = null;
		private Set<Long> enableVersionIds;
		private Long wbsId = 0L;
		

		public DateSetTask(List<Map<String, Object>> childList, Row row, int level, QFilter insteadNum,String verConfig,String repConfig,Date searchDate,Set<Long> enableVersionids,Long wbs) {
			this.childList = childList;
			this.row = row;
			this.level = level;
			this.insteadNum = insteadNum;
			this.verConfig = verConfig;
			this.repConfig = repConfig;
			this.searchDate = searchDate;
			this.wbsId = wbs;
			this.enableVersionIds = enableVersionids;
		}

		@Override
		public List<Map<String, Object>> call() throws Exception {
			// levelStr is the display level: level-1 pairs of dashes, then the number. Example:
			// level 1 from the caller becomes 2 and gives --2.
			this.level++;
			String levelStr = "";
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < this.level - 1; i++) {
				str.append("--");
			}
			levelStr = str.append(this.level).toString();

			// Fields of the parent row. Its component material, configured code and auxiliary
			// property pick its children; its commonused, bomlevel, longnumber and randomId are
			// extended to build theirs.
			long productId = this.row.getLong("materialId" + no);
			long entrymaterialId = this.row.getLong("entrymaterialId" + no);
			long entryversion = this.row.getLong("entryversion" + no);
			String bomlevel = String.valueOf(this.row.get("bomlevel" + no));
			BigDecimal commonused = this.row.getBigDecimal("commonused" + no);
			//获取人工设置的类型
			String entryconfigproperties = this.row.getString("entryconfigproperties" + no);
			
			String longnumber = this.row.getString("longnumber" + no);
			
			long entryConfigCode = this.row.getLong("entryConfigCode" + no);
			long bomType =  this.row.getLong("type" + no);
			long entryauxproperty = this.row.getLong("entryauxproperty" + no);
			
			String randomId = this.row.getString("randomId" + no);
			
			String childPurpose = "A";
			
			// Without an expand configuration no children are produced. Returning an empty list
			// instead of null means the parent is not recorded as a leaf.
			if(expandConfigMap == null) {
				return new ArrayList<Map<String,Object>>(1);
			}
			
			// Purpose used to pick the preferred BOM type: B when configproperties is 2 or 3,
			// otherwise C when the entry has a configured code, otherwise A.
			if("2".equals(entryconfigproperties)||"3".equals(entryconfigproperties)) {
				childPurpose = "B";
			} else {
				childPurpose =  "A";
				if(entryConfigCode != 0L) {
					childPurpose = "C";
				}
			}

			Set<Long> replacenoSet = new HashSet<Long>(16);
			Set<String> replacegroupnoSet = new HashSet<String>(16);
			Set<Long> bomVersionIdSet = new HashSet<Long>(16);
			
			Set<Long> bomTypeIdSet = new HashSet<Long>(16);
			Set<Long> expandConfigBomTypeIdSet = BOMExpandConfigBusiness.getBomType(BOMSearchRptQuery.this.expandConfigMap);
			
			Set<Long> wbsIdSet = new HashSet<Long>(16);
			
			// 使用同步列表，避免多线程访问问题
			List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
			
			int size = this.childList.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> childMap = this.childList.get(i);

				long childMaterialId = (long) childMap.get("materialId" + no);
				long childVersionId = (long) childMap.get("bomVer" + no);
				BigDecimal childEntryQtyNumerator = (BigDecimal) childMap
						.get("entryqtynumerator" + no);
				BigDecimal childEntryQtyDenominator = (BigDecimal) childMap
						.get("entryqtydenominator" + no);

				String childEntryId = (String) childMap.get("entryId" + no);
				String childEntrySeq = (String) childMap.get("entrySeq" + no);

                long childConfigCode = (long)childMap.get("configCode" + no);
				long auxproperty = (long) childMap.get("auxproperty" + no);
				long childBomType = (long) childMap.get("type" + no);
				BigDecimal convertrate = (BigDecimal) childMap.get("convertrate" + no);
				
				// Only child BOMs whose type the expand configuration allows are taken, and only
				// if their header matches the parent entry's material, configured code and
				// auxiliary property.
				if (expandConfigBomTypeIdSet.contains(childBomType)) {
					String entryqtytype =  (String) childMap.get("entryqtytype" + no);// 数量类型
					long entryId = (long) childMap.get("entry_Id" + no);

					//剔除物料、配置、辅助属性不相同的情况
					if(entrymaterialId != childMaterialId || entryConfigCode != childConfigCode || entryauxproperty != auxproperty) {
						continue;
					}
					
					// The shared child map is copied because several parents can point at the same
					// child BOM, and each needs its own quantities and paths.
					childMap = new HashMap<String,Object>(childMap);
					BigDecimal childCommonused = new BigDecimal("0");
					// Type C uses the batch row for the parent's commonused, type B is
					// numerator/denominator alone, and other types scale the parent. Example:
					// parent commonused 4 with 3/2 gives 6 in the last case and 1.5 for type B.
					if ("C".equals(entryqtytype)) {
						Map<String, Object> retQtyMap = BOMSearchRptQuery.this.getQtyEntryCommonused(entryId,commonused,childEntryQtyNumerator,childEntryQtyDenominator);
						childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
						childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
						childCommonused = (BigDecimal)retQtyMap.get("childCommonused");
						
						childMap.put("entryqtynumerator" + no, childEntryQtyNumerator);
						childMap.put("entryqtydenominator" + no, childEntryQtyDenominator);
					} else if ("B".equals(entryqtytype)) {
						
						childCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
					} else {	
						childCommonused = MMCUtils.multiplyAndDivide(commonused, childEntryQtyNumerator,
								childEntryQtyDenominator);
					}
					
					UUID uuid = UUID.randomUUID();
					String childSuffix = uuid.toString().replace("-", "");
					String childRandomId = randomId + "-" + childSuffix;

					// The child entry's unit rate is applied to the quantity. bomlevel appends the
					// child's sequence (1-3 becomes 1-3-2). longnumber appends entryId, which
					// already begins with "-". randomId appends "-" and a new UUID, which
					// syncParentBomVer relies on.
					childCommonused =convertrate.multiply(childCommonused);					
					String childBomlevel = bomlevel + "-" + childEntrySeq;
					String childLongNumber = longnumber + childEntryId;
					childMap.put("commonused" + no, childCommonused);
					childMap.put("bomlevel" + no, childBomlevel);
					childMap.put("level", levelStr);
					childMap.put("longnumber" + no,childLongNumber );
					childMap.put("randomId" + no,childRandomId );
					retChildList.add(childMap);
					
					// The replace numbers, replace groups, types, WBS ids and versions seen are
					// collected, so the filters below run only when the children differ among
					// themselves or from the wanted value.
					replacenoSet.add((long)childMap.get("replaceno"+no));
					String replaceGroup = (String) childMap.get("entryreplacegroup"+no);
					if(!StringUtils.isEmpty(replaceGroup)) {
						replacegroupnoSet.add(replaceGroup);
					}
					
					bomTypeIdSet.add(childBomType);
					
					wbsIdSet.add((long)childMap.get("wbs"+no));
					
					bomVersionIdSet.add(BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer"+no)));

				} 
			}
			
			//线程内对BOM过滤
			boolean isFilterByWbs = false;
			boolean isFilterByReplace = false;
			// The replace number is read back from the QFilter's value as text.
			long replaceNo = Long.parseLong(insteadNum.getValue() + "");
			if(wbsId != null && !wbsId.equals(0L)) {
				retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retChildList,BOMSearchRptQuery.this.expandConfigMap, wbsId, BOMSearchRptQuery.this.no);
				isFilterByWbs = true;
			}
			if(replaceNo != 0L) {
				retChildList = BOMSearchRptQuery.this.filterByReplace(retChildList,  BOMSearchRptQuery.this.no, replaceNo,repConfig);
				isFilterByReplace = true;
			}
			// getPriorityBomType picks the preferred type for this parent among the remaining
			// children. bomTypeFilter runs only when the children have several types, or one type
			// other than the preferred one.
			if(BOMSearchRptQuery.this.expandConfigMap != null) {
				bomType = BOMExpandConfigBusiness.getPriorityBomType(retChildList,entrymaterialId, entryauxproperty, entryConfigCode,  BOMSearchRptQuery.this.expandConfigMap,childPurpose, BOMSearchRptQuery.this.no);
			}
			
			int bomTypeIdSize = bomTypeIdSet.size();
			if(bomTypeIdSize > 1 || (bomTypeIdSize == 1 &&  !bomTypeIdSet.contains(bomType))) {
				retChildList = BOMExpandConfigBusiness.bomTypeFilter(retChildList, bomType, BOMSearchRptQuery.this.no);
			}
			
			// Example: children that all have WBS 0, with wbsId 0, skip the filter; children with
			// WBS 0 and 9 run it.
			if(!isFilterByWbs) {
				if(wbsIdSet.isEmpty()) {
					wbsIdSet.add(0L);
				}
				int wbsSetSize = wbsIdSet.size();
				if(wbsSetSize > 1 || (wbsSetSize == 1 && !wbsIdSet.contains(wbsId))) {
					retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retChildList,BOMSearchRptQuery.this.expandConfigMap, wbsId, BOMSearchRptQuery.this.no);
				}
			}
			
			// Rule B takes the version getTheLastVerOfMaterial picks among the enabled ids;
			// otherwise the parent entry's own version is used. A nonzero version outside
			// enableVersionIds ends the parent as a leaf: it is added to lastDataSetList and null
			// is returned. versionFilter runs only when the children's versions are mixed or
			// differ from the chosen one.
			long verId = entryversion;	
			
			if("B".equals(verConfig)) {
				verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retChildList, searchDate, BOMSearchRptQuery.this.no,enableVersionIds);
				if (verId != 0L && !enableVersionIds.contains(verId)) {
					BOMSearchRptQuery.this.lastDataSetList.add(this.row);
					return null;
				}
				int bomVersionIdSize = bomVersionIdSet.size();
				if(bomVersionIdSize > 1 || (bomVersionIdSize == 1 && !bomVersionIdSet.contains(verId))) {
					retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, BOMSearchRptQuery.this.no);
				}	
			} else {
				if (verId != 0L && !enableVersionIds.contains(verId)) {
					BOMSearchRptQuery.this.lastDataSetList.add(this.row);
					return null;
				}				
				int bomVersionIdSize = bomVersionIdSet.size();
				if(bomVersionIdSize > 1 || ((bomVersionIdSize == 1) && !bomVersionIdSet.contains(verId))) {
					retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, BOMSearchRptQuery.this.no);
				}	
			}
			// With no replace numbers seen, the set is treated as {0}. The replace rule runs only
			// when numbers are mixed or differ from the wanted one.
			if(!isFilterByReplace) {
				if(replacenoSet.isEmpty()) {
					replacenoSet.add(0L);
				}
				int replacenoSetSize = replacenoSet.size();
				if(replacenoSetSize > 1 || ((replacenoSetSize == 1) && !replacenoSet.contains(replaceNo))) {
					retChildList = BOMSearchRptQuery.this.filterByReplace(retChildList, BOMSearchRptQuery.this.no, replaceNo, repConfig);
				}	
			}
			
			// Replace groups are resolved at the search date only when some child carries a group.
			if(!replacegroupnoSet.isEmpty()) {
				retChildList = BOMExpandConfigBusiness.replaceGroupFilter(retChildList, searchDate, BOMSearchRptQuery.this.no);
			}
			
			// When every child is filtered out, the parent is recorded as a leaf and null is
			// returned, which getThreadResult skips.
			if(retChildList.isEmpty()) {
				BOMSearchRptQuery.this.lastDataSetList.add(this.row);
				return null;
			}

			return retChildList;
		}

	}

	/**
	 * Finds the batch row of entryId whose range holds parentCommonused, start inclusive and end
	 * exclusive, and returns the child quantity with the numerator and denominator used. With no
	 * batch rows the result is quantity 1 and the entry's own ratio; with no range hit it is
	 * parent x the entry's ratio. A row flagged qtyentryisstepfix gives its ratio alone; any other
	 * row gives parent x its ratio. Example: parent 50 and row [0,100) with 2/1 give 100.
	 */
	public Map<String, Object> getQtyEntryCommonused(long entryId,BigDecimal parentCommonused,BigDecimal entryNumerator,BigDecimal entryDenominator){
		
		BigDecimal childCommonused = new BigDecimal("1");
		
		Map<String, Object> retMap = new HashMap<String,Object>();
		List<DynamicObject> list = qtyEntrymap.get(entryId);
		if(list == null) {
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", entryNumerator);
			retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		DynamicObject bomQtyObj = null;
		for(int i = 0;i < list.size();i++) {
			DynamicObject bomObj = list.get(i);
			BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
			BigDecimal endQty = bomObj.getBigDecimal("qtyentrybatchendqty");
			if(startqty.compareTo(parentCommonused) <= 0 && endQty.compareTo(parentCommonused) > 0) {
				bomQtyObj = bomObj;
				break;
			}
		}
		
		if(bomQtyObj == null) {
			childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator,
					entryDenominator);
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", entryNumerator);
			retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		
		BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
		BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
		boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");
		//常量
		if(isstepfix) {
			childCommonused = MMCUtils.divide(qtyentryqtynumerator, qtyentryqtydenominator);

			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", qtyentryqtynumerator);
			retMap.put("entryDenominator", qtyentryqtydenominator);
			return retMap;
		}
		
		childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, qtyentryqtynumerator,
				qtyentryqtydenominator);
		retMap.put("childCommonused", childCommonused);
		retMap.put("entryNumerator", qtyentryqtynumerator);
		retMap.put("entryDenominator", qtyentryqtydenominator);

		return retMap;
		
	}
	
	/**
	 * Reads the batch quantity rows of all BOMs with no filter and groups them by the numeric
	 * entry id in qtyEntrymap, appending to any list already there. That id is the same value the
	 * report rows carry as entry_Id.
	 */
	public void getQtyEntry() {
		StringBuilder field = new StringBuilder("entry.qtyentry.qtyentrybatchstartqty as qtyentrybatchstartqty");
		field.append(",entry.qtyentry.qtyentrybatchendqty as qtyentrybatchendqty");
		field.append(",entry.qtyentry.qtyentryisstepfix as qtyentryisstepfix");
		field.append(",entry.qtyentry.qtyentryqtynumerator as qtyentryqtynumerator");
		field.append(",entry.qtyentry.qtyentryqtydenominator as qtyentryqtydenominator");
		field.append(",entry.id as entryId");
		field.append(",id");
		DynamicObjectCollection bomCol = QueryServiceHelper.query("pdm_mftbom",field.toString(), new QFilter[0]);
		for(int i =0;i < bomCol.size();i++) {
			DynamicObject bomObj = bomCol.get(i);
			long entryId = bomObj.getLong("entryId");
			List<DynamicObject> list = qtyEntrymap.get(entryId);
			if(list == null) {
				list = new ArrayList<>();
			}
			list.add(bomObj);
			qtyEntrymap.put(entryId, list);
		}
	}

	/**
	 * For each row, builds a BOMBean header and a BOMEntryBean with the entry's dates and ECN
	 * data, then collects the entry ids that BOMExplosion.filter returns for the date. Missing
	 * valid or invalid dates default to the given date. An entry with entryecn 0 uses its own
	 * dates as ECN dates and ECN version "0". Any error becomes a KDBizException with code
	 * mmc.pdm.bomCompareError, and both data sets are always closed.
	 */
	public Set<Long> getBomDynamicObject(DataSet dataSet, Date date) {
		// 获取所有符合ECN版本的BOM
		Set<Long> idSet = new HashSet<>();

		DataSet data = dataSet.copy();

		try {
			while (data.hasNext()) {
				Row row = data.next();

				BOMBean bom = new BOMBean(row.getLong("id"));
				bom.setNumber(row.getString("number"));
				bom.setMaterialid(row.getString("materialInfo" + no));
				bom.setBomvison(row.getLong("bomVer" + no));

				BOMEntryBean entryBean = new BOMEntryBean(bom, row.getLong("entry_Id" + no));
				entryBean.setMaterialid(row.getLong("entrymaterialInfo" + no));

				if (row.getString("entryauxproperty" + no).trim() == null || "".equals(row.getString("entryauxproperty" + no).trim())) {
					entryBean.setMaterialaux(0L);
				} else {
					entryBean.setMaterialaux(row.getLong("entryauxproperty" + no));
				}
				entryBean.setBomvison(row.getLong("entryversion" + no));
				if (row.getDate("entryvaliddate" + no) == null) {
					entryBean.setValiddate(date);
				} else {
					entryBean.setValiddate(row.getDate("entryvaliddate" + no));
				}

				if (row.getDate("entryinvaliddate" + no) == null) {
					entryBean.setInvaliddate(date);
				} else {
					entryBean.setInvaliddate(row.getDate("entryinvaliddate" + no));
				}

				if (row.getLong("entryecn" + no) == 0) {
					entryBean.setEcn_validdate(entryBean.getValiddate());
					entryBean.setEcn_invaliddate(entryBean.getInvaliddate());
					entryBean.setEcnid(0L);
					entryBean.setEcn_vison("0");
				} else {
					entryBean.setEcnid(row.getLong("entryecn" + no));
					entryBean.setEcn_vison(row.getString("ecnNumber" + no));
					entryBean.setEcn_validdate(row.getDate("entryecnvaliddate" + no));
					entryBean.setEcn_invaliddate(row.getDate("entryecninvaliddate" + no));
				}

				entryBean.setSeq(row.getLong("entrySeq" + no));
				BOMExplosion bomexplosion = new BOMExplosion(bom);

				Set<Long> bomEntryid = bomexplosion.filter(date);
				idSet.addAll(bomEntryid);
			}
		} catch (Exception e) {
			ErrorCode errorCode = new ErrorCode("mmc.pdm.bomCompareError",
					ResManager.loadKDString("ECN过滤失败。", "BOMSearchRptQuery_1", "mmc-pdm-formplugin", new Object[0]));
			throw new KDBizException(e, errorCode, new Object[] { e.getMessage() });
		} finally {
			data.close();
			dataSet.close();
		}
		return idSet;
	}

	/**
	 * Detects a cycle on the path: the entry id as text occurs in longnumber before its last
	 * occurrence. Example: entry 7 with longnumber 7-12-7 matches. It then throws a KDBizException
	 * naming the header material's number from bd_materialmftinfo; when that lookup finds no row,
	 * it returns false.
	 */
	public boolean isRepeatBom(Row row) {

		boolean retFlag = false;
		long entryId = row.getLong("entry_Id" + no);
		String longnumber = row.getString("longnumber" + no);
		String lastEntryId = String.valueOf(entryId);
		int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
		if (longnumber.indexOf(lastEntryId) < lastEntryIndex) {

			QFilter filter = new QFilter("id", "=", row.getLong("materialInfo" + no));

			DataSet materialMftDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_materialmftinfo",
					"id,masterid.number number,masterid.name name,masterid.modelnum modelnum", new QFilter[] { filter }, null);

			if (materialMftDataSet.hasNext()) {

				Row tmpRow = materialMftDataSet.next();
				String number = tmpRow.getString("number");
				throw new KDBizException(
						String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BOMSearchRptQuery_2", "mmc-pdm-formplugin", new Object[0]), number));

			}
		}
		return retFlag;
	}

	/**
	 * Unchecked, so it passes through the recursion's catch-and-rethrow blocks until getDataSet
	 * turns it into a business error.
	 */
	private static class MoreLevleException extends RuntimeException {

		private static final long serialVersionUID = 1L;


		public MoreLevleException(String msg) {
			super(msg);
		}
	}

	/**
	 * Select list for pdm_mftbom used by getLeverDate and getRowMeta, with every alias suffixed by
	 * no. The current side's demand count is written into the query as a literal, e.g.
	 * 2*entry.entryqtynumerator/entry.entryqtydenominator commonused1 for a second side with
	 * demand count 2. bomlevel starts as the entry sequence, longnumber as the entry id and
	 * convertrate as 1.0; the recursion extends these.
	 */
	public String getSelectItems(String bomLevel) {

		BigDecimal count = new BigDecimal("1");

		if ("".equals(no)) {
			count = demandCount;
		}
		if ("1".equals(no)) {
			count = demandCount1;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("concat('',entry.seq) entrySeq").append(this.no);
		sb.append(",id");
		sb.append(",number");
		sb.append(",type type").append(no);
		sb.append(",version bomVer").append(no);
		sb.append(",replaceno replaceno").append(no);
		sb.append(",wbs wbs").append(no);
		sb.append(",concat('-',entry.id) entryId").append(no);
		sb.append(",entry.id entry_Id").append(no);
		sb.append(",material materialInfo").append(no);
		sb.append(",materialid materialId").append(no);
		sb.append(",configuredcode configCode").append(no);
		sb.append(",auxproperty auxproperty").append(no);
		sb.append(",entry.entrytype entrytype").append(no);
		sb.append(",entry.featuretype featuretype").append(no);
		sb.append(",entry.entrymaterialattr entrymaterialattr").append(no);
		sb.append(",entry.entryisjumplevel entryisjumplevel").append(no);
		sb.append(",entry.entryversion entryversion").append(no);
		sb.append(",entry.entryunit entryunit").append(no);
		sb.append(",entry.entrymaterial entrymaterialInfo").append(no);
		sb.append(",entry.entrymaterialid entrymaterialId").append(no);
		sb.append(",entry.entryconfiguredcode entryConfigCode").append(no);
		sb.append(",entry.entryqtynumerator entryqtynumerator").append(no);
		sb.append(",entry.entryqtydenominator entryqtydenominator").append(no);
		sb.append(",entry.entryqtytype entryqtytype").append(no);
		sb.append(",entry.entryauxproperty entryauxproperty").append(no);
		sb.append(",entry.entryvaliddate entryvaliddate").append(no);
		sb.append(",entry.entryinvaliddate entryinvaliddate").append(no);
		sb.append(",entry.configproperties entryconfigproperties").append(no);
		sb.append(",");
		sb.append(count);
		sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused").append(no);
		sb.append(",concat('',entry.seq) bomlevel").append(no);
		sb.append(",'1' level");
		sb.append(",concat('',entry.id) longnumber").append(no);

		sb.append(",entry.entryisreplace as entryisreplace").append(no);
        sb.append(",entry.entryreplaceplan as entryreplaceplan").append(no);
        sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm").append(no);
        sb.append(",entry.entryreplacegroup as entryreplacegroup").append(no);
		sb.append(",entry.reppriority as reppriority").append(no);
		sb.append(",1.0 convertrate").append(no);
		return sb.toString();
	}

	/**
	 * Comma list of the grouping fields with the current suffix, minus those the compare field
	 * setup deletes; featuretype is always included. Example with nothing deleted and no set to
	 * "1":
	 * entrymaterialId1,entrymaterialattr1,entryversion1,entryunit1,entryqtytype1,entryauxproperty1,entryisreplace1,featuretype1.
	 */
	public String getShowTogeterItems() {

		StringBuilder sb = new StringBuilder();
		List<String> delFieldList = BOMCompareFieldSetBusiness.getDelField();
		if(!delFieldList.contains("entrymaterialId")) {
			sb.append("entrymaterialId").append(no);	
		}
		if(!delFieldList.contains("entrymaterialattr")) {
			sb.append(",entrymaterialattr").append(no);
		}
		if(!delFieldList.contains("entryversion")) {
			sb.append(",entryversion").append(no);
		}
		if(!delFieldList.contains("entryunit")) {
			sb.append(",entryunit").append(no);
		}
		if(!delFieldList.contains("entryqtytype")) {
			sb.append(",entryqtytype").append(no);
		}
		if(!delFieldList.contains("entryauxproperty")) {
			sb.append(",entryauxproperty").append(no);	
		}
		if(!delFieldList.contains("entryisreplace")) {
			sb.append(",entryisreplace").append(no);	
		}
		sb.append(",featuretype").append(no);
		return sb.toString();
	}

	/**
	 * One-level select list for the "A" branch. isFirst picks both the demand count and the
	 * suffix, so it must agree with no: true for "" and false for "1". Unlike getSelectItems it
	 * has no longnumber, entry sequence or configured-code columns.
	 */
	public String getSelectFields(Boolean isFirst) {

		BigDecimal count = new BigDecimal("1");

		if (isFirst == true) {
			count = demandCount;
		}
		if (isFirst == false) {
			count = demandCount1;
		}
		String suffix = "";
		if(isFirst == false) {
			suffix = "1";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" concat(entry.seq,'') as bomlevel").append(suffix);
		sb.append(",entry.entrymaterialid as entrymaterialId").append(suffix);
		sb.append(",entry.entrymaterialattr as entrymaterialattr").append(suffix);
		sb.append(",entry.entryversion.id as entryversion").append(suffix);
		sb.append(",entry.entryunit.id as entryunit").append(suffix);
		sb.append(",");
		sb.append(count);
		sb.append("*entry.entryqtynumerator / entry.entryqtydenominator as commonused").append(suffix);
		sb.append(",entry.entryqtynumerator as entryqtynumerator").append(suffix);
		sb.append(",entry.entryqtydenominator as entryqtydenominator").append(suffix);
		sb.append(",entry.entryqtytype as entryqtytype").append(suffix);
		sb.append(",entry.entryauxproperty entryauxproperty").append(suffix);
		sb.append(",entry.entryvaliddate as entryvaliddate").append(suffix);
		sb.append(",entry.entryinvaliddate as entryinvaliddate").append(suffix);
		sb.append(",entry.id entry_Id").append(suffix);
		sb.append(",entry.entrytype entrytype").append(suffix);
		sb.append(",entry.featuretype featuretype").append(suffix);
		sb.append(",materialid productMaterialId").append(suffix);
		
		sb.append(",type type").append(suffix);
		sb.append(",version bomVer").append(suffix);
		sb.append(",replaceno replaceno").append(suffix);
		sb.append(",wbs wbs").append(suffix);
		sb.append(",entry.entryisreplace as entryisreplace").append(suffix);
		sb.append(",entry.entryreplaceplan as entryreplaceplan").append(suffix);
        sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm").append(suffix);
		sb.append(",entry.entryreplacegroup as entryreplacegroup").append(suffix);
		sb.append(",entry.reppriority as reppriority").append(suffix);
		sb.append(",1.0 convertrate").append(suffix);

		return sb.toString();
	}

	/**
	 * Drops the numerator, denominator and date child columns from the entryfieldgroupap and
	 * entryfieldgroupap1 groups. It then removes every top-level column whose dataIndex the
	 * compare field setup lists as deleted, before passing the list to the base class.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

		List<String> delFieldList = BOMCompareFieldSetBusiness.getDelField();

		List<AbstractReportColumn> removeCol = new ArrayList<>(32);
		for (int i = 0; i < columns.size(); i++) {
			
			AbstractReportColumn reportCol = columns.get(i);
			String dataIndex = (String) reportCol.createColumn().get("dataIndex");
			
			if ("entryfieldgroupap".equals(dataIndex)) {
				ReportColumnGroup columnGroup = (ReportColumnGroup) reportCol;
				List<AbstractReportColumn> childColumns = columnGroup.getChildren();
				List<AbstractReportColumn> childRemoveCol = new ArrayList<>(32);
				for (int j = 0; j < childColumns.size(); j++) {
					AbstractReportColumn childReportCol = childColumns.get(j);
					String childIndex = (String) childReportCol.createColumn().get("dataIndex");
					if (("entryqtynumerator".equals(childIndex)) || ("entryqtydenominator".equals(childIndex))
							|| ("entryvaliddate".equals(childIndex)) || ("entryinvaliddate".equals(childIndex))) {
						childRemoveCol.add(childReportCol);
					} 
				}
				childColumns.removeAll(childRemoveCol);
			} else if("entryfieldgroupap1".equals(dataIndex)) {
				
				ReportColumnGroup columnGroup = (ReportColumnGroup) reportCol;

				List<AbstractReportColumn> childRemoveCol = new ArrayList<>(32);
				List<AbstractReportColumn> childColumns = columnGroup.getChildren();
				for (int j = 0; j < childColumns.size(); j++) {
					AbstractReportColumn childReportCol = childColumns.get(j);
					String childIndex = (String) childReportCol.createColumn().get("dataIndex");
					if (("entryqtynumerator1".equals(childIndex)) || ("entryqtydenominator1".equals(childIndex))
							|| ("entryvaliddate1".equals(childIndex)) || ("entryinvaliddate1".equals(childIndex))) {
						childRemoveCol.add(childReportCol);
					}
				}
				childColumns.removeAll(childRemoveCol);
			}
			
			if(delFieldList.contains(dataIndex)) {
				removeCol.add(reportCol);
			}
		}
		columns.removeAll(removeCol);
		return super.getColumns(columns);
	}
	
	/**
	 * Turns feature entries (entry type "B") into material entries. It gathers their feature types
	 * and units, reads from pdm_proconfigscheme which materials each feature type's schemes name,
	 * loads those materials, and lets createFeatureTypeEntry write one row per material. Null
	 * input is returned unchanged.
	 */
	private List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList) {
		if(dataMapList == null) {
			return dataMapList;
		}
		
		Set<Long> featureTypeSet = new HashSet<Long>(100);
		Set<Long> unitSet = new HashSet<Long>(dataMapList.size());
		for (int i = 0; i < dataMapList.size(); i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype" + no));
			if("B".equals(entryType)) {
				Object featureTypeObj = dataMap.get("featuretype" + no);
				long entryunit = dataMap.get("entryunit" + no)==null ? 0L : Long.parseLong(dataMap.get("entryunit" + no).toString());
				if(entryunit != 0L) {
					unitSet.add(entryunit);
				}
				long featureTypeId = featureTypeObj == null ? 0L : Long.parseLong(featureTypeObj.toString());
				featureTypeSet.add(featureTypeId);
			} 
		}
		QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeSet);
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_proconfigscheme", "materielnum,featureinfo.featuretype featureTypeId", new QFilter[] {filter}, null);
		Set<Long> matIdSet = new HashSet<Long>(16);
		Map<Long, Set<Long>> featureTypeMatMap = new HashMap<Long, Set<Long>>(4); 
		while(dataSet.hasNext()) {
			Row row = dataSet.next();
			long matId = row.getLong("materielnum");
			long featureTypeId = row.getLong("featureTypeId");
			Set<Long> schemeMatIds = featureTypeMatMap.get(featureTypeId);
			if(schemeMatIds == null) {
				schemeMatIds = new HashSet<Long>(100);
			}
			schemeMatIds.add(matId);
			featureTypeMatMap.put(featureTypeId, schemeMatIds);
			matIdSet.add(matId);
		}
		dataSet.close();
		//所有方案对应的物料
		Map<Long, Map<String, Object>> retMatMap = getFeatureTypeMaterial(matIdSet);
		return createFeatureTypeEntry(dataMapList, featureTypeMatMap, retMatMap,unitSet);
	}
	
	/**
	 * Returns the number and base unit of the given materials with status C and enable 1.
	 * Materials left out here are dropped later from the feature expansion.
	 */
	private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
		if(matIdSet.isEmpty()) {
			return new HashMap<Long, Map<String, Object>>(1);
		}
		
		Map<Long, Map<String, Object>> retMatMap = new HashMap<Long, Map<String, Object>>(matIdSet.size());
		QFilter filter = new QFilter("id", "in", matIdSet);
		QFilter statusQFilter = new QFilter("status", "=", "C");
		QFilter useQFilter = new QFilter("enable", "=", "1");
		
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "bd_material", "id,number,baseunit", new QFilter[] {filter.and(statusQFilter).and(useQFilter)}, null)){
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				long matId = row.getLong("id");
				String matNum = row.getString("number");
				long baseUnit = row.getLong("baseunit");
				Map<String, Object> matMap = new HashMap<String, Object>(16);
				matMap.put("number", matNum);
				matMap.put("baseunit", baseUnit);

				retMatMap.put(matId, matMap);
			}
		}
		return retMatMap;
	}
	
	/**
	 * Rows that are not feature entries pass unchanged. A feature entry with feature type 0 is
	 * dropped, and one whose type no scheme names is kept as it is. Otherwise the entry is
	 * replaced by one row per scheme material found in matMap, carrying that material, its base
	 * unit and a convertrate converted from the entry unit. With one scheme material the original
	 * map is reused; with several, each row gets a copy.
	 */
	private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList, Map<Long, Set<Long>> proSchemeMap,Map<Long, Map<String, Object>> matMap,Set<Long> unitSet) {
		List<Map<String, Object>> retList = Collections.synchronizedList(new ArrayList<Map<String, Object>>(100));
		if(dataMapList == null || dataMapList.isEmpty() || proSchemeMap == null) {
			return dataMapList;
		}
		
		Set<Long> allMatIdset = matMap.keySet();
		BomUnitConvertBusiness unitConvertImp = new BomUnitConvertBusiness();
		Map<String, DynamicObject> unitMap = new HashMap<String, DynamicObject>(allMatIdset.size());
		Map<String, DynamicObject> allCommonUnitMap = unitConvertImp.getAllCommonConvertRule(unitSet);
		DynamicObject unitObj = null;
		boolean isFirstLoad = true;
		int size = dataMapList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype" + no));
			Object featureTypeObj = dataMap.get("featuretype" + no);

			long entryunit = dataMap.get("entryunit" + no)==null ? 0L : Long.parseLong(dataMap.get("entryunit" + no).toString());
			BigDecimal convertrate = (BigDecimal) dataMap.get("convertrate" + no);
			if(!"B".equals(entryType)) {
				retList.add(dataMap);
			} else {		
				long featureTypeId = featureTypeObj == null ? 0L : Long.parseLong(featureTypeObj.toString());
				if(!("B".equals(entryType) && featureTypeId == 0L)) {
					Set<Long> matSet = proSchemeMap.get(featureTypeId);
					if(matSet == null) {
						retList.add(dataMap);
						continue;
					}		
					int matSize = matSet.size();
					for (Iterator iterator = matSet.iterator(); iterator.hasNext();) {
						long entryMatId = (long) iterator.next();
						Map<String, Object> matObj = matMap.get(entryMatId);
						if(matObj == null) {
							continue;
						}		
						long baseUnit = BOMExpandConfigBusiness.getLongValue(matObj.get("baseunit"));
						BigDecimal newConvertrate = convertrate;
						// Unit lookup order: first the common rule from entry unit to base unit,
						// e.g. key 21-34; then the material-specific rule from getMultiTypeUnit,
						// told by isFirstLoad whether this is its first call; then the common rule
						// from base unit to entry unit, applied backwards.
						if(baseUnit != entryunit) {
							boolean isBackWard = false;
							unitObj = allCommonUnitMap.get(entryunit + "-" + baseUnit);
							if(unitObj == null) {
								unitObj = unitConvertImp.getMultiTypeUnit(entryMatId+"-"+entryunit, isFirstLoad, unitMap, allMatIdset, unitSet);
								isFirstLoad = false;
							}
							if(unitObj == null) {
								isBackWard = true;
								unitObj = allCommonUnitMap.get(baseUnit + "-" + entryunit);
							}
							newConvertrate = unitConvertImp.convert(unitObj,convertrate,isBackWard);
						}					
						Map<String, Object> newMap = matSize == 1 ? dataMap : mapCopy(dataMap);
						newMap.put("entrymaterialId"+this.no, entryMatId);	
						newMap.put("convertrate"+this.no, newConvertrate);
						newMap.put("entryunit"+this.no, baseUnit);
						retList.add(newMap);
					}
				}	
			}
		}
		return retList;
	}
	
	/**
	 * 获取rowmeta
	 * @param expandType
	 * @return
	 */
	public RowMeta getRowMeta(String expandType) {
		String selectItems = this.getSelectItems("1");
		boolean isFirst = true;
		if ("1".equals(no)) {
			isFirst = false;
		}
		if("A".equals(expandType)) {
			selectItems = this.getSelectFields(isFirst);
		} 
		
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems,
				new QFilter[] { new QFilter("id", "=", -1L) }, null);
		dataSet.close();

		return dataSet.getRowMeta();
	}
	
	/**
	 * True only when the material's manufacturing info for the org, taken from
	 * MaterialMftQueryHelper's cache, has material attribute 10040; without that info the result
	 * is false.
	 */
	private boolean isPurChaseMaterial(Long materialId, Long orgId) {
		DynamicObject mft =  MaterialMftQueryHelper.getDataCacheByMaterialID(materialId,orgId, null);
		boolean isPurChaseMaterial = false;
		if(mft != null) {
			if("10040".equals(mft.getString("materialattr"))){
				isPurChaseMaterial = true;
			}
		}
		return isPurChaseMaterial;
	}
	
	/**
	 * Shallow copy into a synchronized map: values are shared, so only keys put on the copy later
	 * differ. Null or empty input gives an empty map.
	 */
	private Map<String,Object> mapCopy(Map<String, Object> dataMap){
		Map<String,Object> retMap = Collections.synchronizedMap(new HashMap<String,Object>(100));
		if(dataMap == null || dataMap.isEmpty()) {
			return retMap;
		}
		Set<Map.Entry<String, Object>> set = dataMap.entrySet();
		for (Iterator<Map.Entry<String, Object>> iterator = set.iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			retMap.put(entry.getKey(), entry.getValue());
		}
		return retMap;
	}
	
	/**
	 * Groups child rows by buildKeyString of header material, configured code and auxiliary
	 * property, keeping query order inside each list. As a side effect it adds every nonzero
	 * bomVer to bomVersionIds.
	 */
	private Map<String,List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList,Set<Long> bomVersionIds){
		int size = childList.size();
		Map<String,List<Map<String, Object>>> dataMap = new HashMap<String,List<Map<String, Object>>>(64);
		for (int i = 0; i < size; i++) {
			Map<String, Object> childMap = childList.get(i);
			long childMaterialId = (long) childMap.get("materialId" + no);
			long childConfigCode = (long)childMap.get("configCode" + no);
			long auxproperty = (long) childMap.get("auxproperty" + no);
			
			String keyString = buildKeyString(childMaterialId, childConfigCode, auxproperty);
			
			List<Map<String, Object>> list = dataMap.get(keyString);
			if(list == null) {
				list = new ArrayList<Map<String,Object>>(16);
			}
			list.add(childMap);
			dataMap.put(keyString, list);
			
			long bomVerId = BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer" + no));
			if(bomVerId != 0L) {
				bomVersionIds.add(bomVerId);
			}
		}
		return dataMap;	
	}
	
	/**
	 * Example: material 501, configured code 0 and auxiliary property 0 give 501_0_0. Parents and
	 * children must build their keys in this same order to meet in buildMap's map.
	 */
	private String buildKeyString(Long childMaterialId,Long childConfigCode, Long auxproperty) {
		//物料+配置项+辅助属性
		return childMaterialId + "_" + childConfigCode + "_" + auxproperty;
	}
	
	/**
	 * Splits the children into those whose replace number equals replaceNo and those with 0. Rule
	 * A keeps only the equal ones. Rule B keeps the equal ones, but falls back to the 0 ones when
	 * a nonzero replaceNo matches nothing. Any other rule returns the list unchanged. Example
	 * under B: wanted 8, children with 0 and 5, result the child with 0.
	 */
	private List<Map<String, Object>> filterByReplace(List<Map<String, Object>> retChildList, String no,
			long replaceNo,String repConfig) {
		int repSize = retChildList.size();
		List<Map<String, Object>> matchingList = new ArrayList<>(repSize);
		List<Map<String, Object>> withoutReplaceNoList = new ArrayList<>(repSize);
		for (int i = 0; i < repSize; i++) {
			Map<String, Object> childMap = retChildList.get(i);
			long childReplaceNo = (long) childMap.get("replaceno" + no);
			if (replaceNo == childReplaceNo) {
				matchingList.add(childMap);

			}
			if(childReplaceNo == 0L) {
				withoutReplaceNoList.add(childMap);
			}
		}
		
		if ("A".equals(repConfig)) {
			retChildList = Collections.synchronizedList(matchingList);
		} else if("B".equals(repConfig)){
			if (replaceNo != 0L && matchingList.isEmpty()) {
				retChildList = withoutReplaceNoList;
			} else {
				retChildList = matchingList;
			}
		}
		return retChildList;
	}
	
}
