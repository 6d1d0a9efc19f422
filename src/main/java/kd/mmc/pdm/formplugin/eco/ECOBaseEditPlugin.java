/*
 * Shared form-plugin logic for a change bill stored in pdm_bom_eco, whose header rows ("pentry")
 * each name a BOM or route to change and link through ecobomid or ecorouteid to a separate
 * pdm_ecobom or pdm_ecoroute record. The header "changetype" value steers almost every helper: "B"
 * selects route fields and entities, "A" (also assumed when the value is null) selects BOM ones,
 * and other values reach the "dtbmaterentry" branches. Settings from the parameter service are
 * memoised in the page cache during afterBindData. The same page cache holds serialized eco
 * records keyed by their id, which genEcoBOMByPEntry and genEcoRouteByPEntry reuse before building
 * new objects. doSecondSaveDeal compares the stored bill with the current rows, deletes eco
 * records and version rows of removed entries, and clears their local-cache entries.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.enums.StatusEnum;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Methods read the current view and model through getView() and getModel(), so they need the
 * plugin to be bound to an open form; most are public so plugins built on this class can combine
 * them.
 */
public class ECOBaseEditPlugin extends AbstractBillPlugIn
{
    private static final Log logger = LogFactory.getLog(ECOBaseEditPlugin.class);
    public static final String OPERATION_SAVE = "save";
    
    public static final String OPERATION_AUDIT = "audit";
    
    public static final String OPERATION_COPY = "copy";
    
    public static final String OPERATION_NEW = "new";
    
    public static final String OPERATION_NEXTPENTRY = "nextpentry";
    
    public static final String OPERATION_PREVPENTRY = "prevpentry";
    
    public static final String OPERATION_SUBMIT = "submit";
    
    public static final String OPERATION_UNAUDIT = "unaudit";
    
    public static final String OPERATION_UNSUBMIT = "unsubmit";
    
    public static final String PAGECACHE_TYPE = "pc_type";
    
    public static final String PAGECACHE_CHANGETYPE = "pc_changetype";
    
    public static final String PROP_BILLSTATUS = "billstatus";
    
    public static final String PROP_ORG = "org";
    
    /**
     * Header change-type field: getChangeType treats null as "A", isBomChange tests "A",
     * isRouteChange tests "B", and setChangeTypeEnable locks the field once the bill exists in
     * pdm_bom_eco.
     */
    public static final String PROP_CHANGETYPE = "changetype";
    
    public static final String PROP_PENTRYROUTE = "pentryroute";
    
    public static final String PROP_PENTRYROUTENAME = "pentryroutename";
    
    /**
     * Row field holding the pdm_ecoroute record id; getEcoBomIdField returns this name instead of
     * ecobomid when the change type is "B".
     */
    public static final String PROP_ECOROUTEID = "ecorouteid";
    
    public static final String PROP_ECOROUTEDATA = "ecoroutedata";
    
    public static final String PROP_PENTRYOLDRTVERSION = "pentryoldrtversion";
    
    public static final String PROP_PENTRYNEWRTVERSION = "pentrynewrtversion";
    
    public static final String PROP_ENTRYBOMENTRYID = "entrybomentryid";
    
    public static final String PROP_ENTRYBOM = "entrybom";
    
    public static final String PROP_ENTRYINVALIDDATE = "entryinvaliddate";
    
    public static final String PROP_ENTRYMODE = "entrymode";
    
    public static final String PROP_ENTRYVALIDDATE = "entryvaliddate";
    
    /**
     * Header entry collection of change rows; nearly every helper iterates it, and
     * doSecondSaveDeal compares its stored copy with the one in the model.
     */
    public static final String PROP_PENTRY = "pentry";
    
    public static final String PROP_PENTRYBOM = "pentrybom";
    
    public static final String PROP_PENTRYECNVERSION = "pentryecnversion";
    
    public static final String PROP_PENTRYECREASON = "pentryecreason";
    
    public static final String PROP_PENTRYEXECDATE = "pentryexecdate";
    
    public static final String PROP_PENTRYEXECMODE = "pentryexecmode";
    
    public static final String PROP_PENTRYEXECSTATUS = "pentryexecstatus";
    
    public static final String PROP_PENTRYMATERIALMODEL = "pentrymaterialmodel";
    
    public static final String PROP_PENTRYNEWVERSION = "pentrynewversion";
    
    public static final String PROP_PENTRYECN = "pentryecn";
    
    public static final String PROP_PENTRYOLDVERSION = "pentryoldversion";
    
    public static final String PROP_PENTRYREPLACENO = "pentryreplaceno";
    
    public static final String PROP_PENTRYSEQ = "pentryseq";
    
    public static final String PROP_PENTRYVALIDDATE = "pentryvaliddate";
    
    /**
     * The constant name says pentry but the field key is "entryversioncontrol"; code compares its
     * value with "A" (the only value that leaves the control strategy to the cached or source
     * record), "B" (new-version rows tracked by doSecondSaveDeal) and "D" (handled by
     * setProductNewVersion).
     */
    public static final String PROP_PENTRYVERSIONCONTROL = "entryversioncontrol";
    
    public static final String PROP_QTYENTRYSRCID = "qtyentrysrcid";
    
    public static final String PROP_SETUPENTRYSRCID = "setupentrysrcid";
    
    public static final String PROP_ECOTYPE = "ecotype";
    
    public static final String PROP_TYPE = "type";
    
    public static final String TAB_CHANGE = "tab_change";
    
    public static final String TABPAGE_PENTRY = "tabpage_pentry";
    
    public static final String TB_PENTRY = "acptb_pentry";
    
    public static final String TBI_PENTRYDELETE = "acptbi_pentry_delete";
    
    public static final String TBI_PENTRYINSERT = "acptbi_pentry_insert";
    
    public static final String TBI_PENTRYNEW = "acptbi_pentry_new";
    
    public static final String PRDENTRYVALIDDATE = "prdentryvaliddate";
    
    public static final String TABPAGESETUPENTRY = "tabpage_setupentry";
    
    public static final String PROP_PROENTRYMATERIAL = "proentrymaterial";
    
    public static final String PROP_PROENTRYMATERIALID = "proentrymaterialid";
    
    /**
     * Row field holding the pdm_ecobom record id; the same id as a string is the page-cache key
     * under which genEcoBOMByPEntry looks for a serialized eco BOM.
     */
    public static final String PROP_ECOBOMID = "ecobomid";
    
    public static final String PROP_ECOBOMDATA = "ecobomdata";
    
    public static final String PROP_BOMTYPE = "bomtype";
    
    public static final String PROP_ENTRY = "entry";
    
    public static final String PROP_COPENTRY = "copentry";
    
    /**
     * Entity of per-row BOM change records; getEcoEntityByChangeType returns it for every change
     * type except "B".
     */
    public static final String PDM_ECOBOM = "pdm_ecobom";
    
    public static final String PDM_ECOROUTE = "pdm_ecoroute";
    
    /**
     * Version rows removed by deletVersionData, filtered both by id and by the ecnbillno under
     * which they were created.
     */
    public static final String BD_BOMVERSION_NEW = "bd_bomversion_new";
    
    public static final String ENTRYINFO = "entryinfo";
    
    /**
     * Source entity for BOM-side lookups; getEntityByChangeType and getDefaultCt switch to
     * pdm_route only for change type "B".
     */
    public static final String PDM_MFTBOM = "pdm_mftbom";
    
    public static final String PDM_ROUTE = "pdm_route";
    
    public static final String PDM_MMC_ECO_ENTRYINFO = "mmc_eco_entryinfo";
    
    public static final String MMC_PDM_SELECTBOMID = "mmc_pdm_selectbomid";
    
    public static final String PROP_AUXPROPERTY = "auxproperty";
    
    public static final String PROP_BOMAUXPROPERTY = "bomauxproperty";
    
    /**
     * 编码
     */
    public static final String PROP_NUMBER = "number";
    
    public static final String CHILDCHANGE = "childChange";
    
    /**
     * 关闭窗口设置标记参数
     */
    public static final String CLOSECONFIRM = "closeConfirm";
    
    public static final String SKIPCHECK = "skipCheck";
    
    /**
     * 用途
     */
    public static final String PROP_PURPOSE = "purpose";
    
    /**
     * 最后一次加载所在行
     */
    public static final String PC_LASTINDEX = "lastindex";
    
    /**
     * 最后一次加载变更类型
     */
    public static final String PC_LASTINDEX_CHANGETYPE = "lastindexchangetype";
    
    /**
     * 最后一次发生变更by行
     */
    public static final String PC_LAST_OPENKEYSTRING = "lastopenkeystring";
    
    /**
     * 序列化使用的缓存类型
     */
    public static final String PROP_SERIALIZCACHETYPE = "SerializeCacheType";
    
    // 单据的创建组织
    public static final String PROP_CREATEORG = "createorg";
    
    /**
     * 获取版本控制
     */
    public String getControlVersion(int seq) {
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        // seq is 1-based like a displayed row number, so it is shifted to the 0-based row index; a
        // null field value comes back as the text "null" through String.valueOf.
        return String.valueOf(dm.getValue("entryversioncontrol", seq - 1));
    }
    
    /**
     * 
     * 获取序列化使用的缓存类型
     * 
     */
    public String getSerialiationCacheType() {
        IPageCache pc = getPageCache();
        // The page cache is checked first, so the parameter service is asked only when this page
        // has no stored value yet.
        String cacheType = pc.get(PROP_SERIALIZCACHETYPE);// 序列化使用的缓存类型
        if (StringUtils.isEmpty(cacheType)) {
            cacheType = PdmParamSetHelper.getStringParamValue(PROP_SERIALIZCACHETYPE);
            if (StringUtils.isEmpty(cacheType)) {
                // When the parameter is unset the type falls back to "pgcache"; isLcCacheType
                // reacts only to "lccache", so any other value turns clearEhCacheData into a
                // no-op.
                cacheType = "pgcache";
            }
            // The resolved value, including the default, is written back so later calls and the
            // deserialization in the genEco methods use one type for the whole page.
            pc.put(PROP_SERIALIZCACHETYPE, cacheType);
        }
        
        return cacheType;
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Called for the side effect of seeding the page cache; the returned values are discarded
        // here.
        this. getSerialiationCacheType();
        this.getIsDisableGroupno();
        // Runs after binding so that the primary key of a loaded bill is available for the
        // existence check.
        setChangeTypeEnable();
    }
    
    /**
     * 是否是本地缓存类型
     * 
     * * @return
     */
    public boolean isLcCacheType() {
        String cacheType = getSerialiationCacheType();
        // Comparison ignores case, so "LCCACHE" from the parameter also selects the local cache.
        return "lccache".equalsIgnoreCase(cacheType);
    }
    
    /**
     * 获取部分参数
     * 
     * * @return
     */
    public String getIsDisableGroupno() {
        
        IPageCache pc = getPageCache();
        // Same memoisation as getSerialiationCacheType, keyed "isDisableGroupno" in the page cache
        // and read from parameter ECN_DisableGroupNo.
        String isDisableGroupno = pc.get("isDisableGroupno");
        if (StringUtils.isEmpty(isDisableGroupno)) {
            isDisableGroupno = PdmParamSetHelper.getStringParamValue("ECN_DisableGroupNo");
            if (StringUtils.isEmpty(isDisableGroupno)) {
                // Default is the text "true"; the value is returned as a string, so callers must
                // compare text rather than a boolean.
                isDisableGroupno = "true";
            }
            pc.put("isDisableGroupno", isDisableGroupno);
        }
        
        return isDisableGroupno;
    }
    
    /**
     * 
     * 设置变更类型编辑状态-页面加载数据后时调用
     * 
     */
    public void setChangeTypeEnable() {
        // Starts editable so that a new bill, whose key is null or rejected by
        // PlatformUtils.isNullLong, keeps the change type open.
        boolean isEnable = true;
        Object id = getModel().getDataEntity().getPkValue();
        if (id != null) {
            Long billId = (Long)id;
            if (!PlatformUtils.isNullLong(billId)) {
                // Once the bill exists in pdm_bom_eco the field is locked; changing it afterwards
                // would make getEcoBomIdField and getEcoEntityByChangeType read the other id field
                // and entity for rows that already point at eco records.
                isEnable = !QueryServiceHelper.exists("pdm_bom_eco", billId);
            }
        }
        this.getView().setEnable(isEnable, new String[] {"changetype"});
    }
    
    /**
     * 清空本地缓存
     * 
     * @param keyLongSet，ebomWithRouteId
     */
    public void clearEhCacheData(Set<Long> keyLongSet, String serialiationCacheType)
    {
        // Only the local cache type holds entries to clear; with any other cache type nothing
        // happens.
        if (this.isLcCacheType()) {
            if (keyLongSet == null) {
                // A null set means clearing for every eco BOM and eco route id currently linked
                // from the bill's rows.
                keyLongSet = this.getEcoBomIdSet();
            }
            if (!keyLongSet.isEmpty()) {
                // Ids are turned into their decimal strings because the local-cache helper takes a
                // set of string keys; e.g. id 1001 becomes key "1001".
                Set<String> keyStringSet = new HashSet<String>(keyLongSet.size());
                for (Long id : keyLongSet) {
                    keyStringSet.add(String.valueOf(id));
                }
                
                ECNLocalCacheUtils.clearLocalCtrlCache(keyStringSet);
            }
        }
    }
    
    /**
     * 获取单据中的ecoid
     * 
     * @param
     * @return
     */
    public Set<Long> getEcoBomIdSet() {
        
        IFormView view = this.getView();
        IDataModel dm = view.getModel();
        
        DynamicObjectCollection pentry = dm.getEntryEntity(PROP_PENTRY);
        
        Set<Long> ecoBomIdSet = new HashSet<Long>(16);
        
        if ((pentry != null) && !pentry.isEmpty()) {
            int size = pentry.size();
            
            for (int i = 0; i < size; i++) {
                
                DynamicObject entry = pentry.get(i);
                
                // Both id fields are read from each row whatever the change type, so the set
                // covers whichever kind of eco record a row links to; null and 0 mean no linked
                // record and are skipped.
                Long ecoBomId = entry.getLong(PROP_ECOBOMID);
                
                if ((ecoBomId != null) && !ecoBomId.equals(0L)) {
                    ecoBomIdSet.add(ecoBomId);
                }
                
                ecoBomId = entry.getLong(PROP_ECOROUTEID);
                
                if ((ecoBomId != null) && !ecoBomId.equals(0L)) {
                    ecoBomIdSet.add(ecoBomId);
                }
                
            }
        }
        
        return ecoBomIdSet;
    }
    
    /**
     * 判断是否是本厂或集中生产
     * 
     * @param
     * @return
     */
    public boolean isNeedMaterialMft(DynamicObject bomType) {
        
        // A row without a BOM type counts as not needing the manufacturing material.
        if (bomType == null) {
            return false;
        }
        
        String purpose = bomType.getString(PROP_PURPOSE);
        
        // Only purpose codes "A" and "C" return true; "B", any other code and a null purpose
        // return false.
        return "A".equals(purpose) || "C".equals(purpose);
        
    }
    
    /**
     * 获取默认的ECO小类<br>
     * 本组织的普通变更类型
     * 
     * @param
     * @return
     */
    public DynamicObject getDefaultEcoType() {
        DynamicObject org = (DynamicObject)this.getView().getModel().getValue(PROP_ORG);
        // Without an org no default can be looked up, so callers such as dealPenrtryDate write
        // null into the row's ecotype.
        if (org == null) {
            return null;
        }
        // Route changes use the route-specific default lookup; BOM and other change types share
        // the normal one.
        if (isRouteChange()) {
            return EcoUtils.getDefaultEcoTypeByRt(org.getLong("id"));
        }
        
        return EcoUtils.getDefaultEcoType(org.getLong("id"));
    }
    
    /**
     *     
     *      * 取变更类型
     *     
     *     
     *     
     * @return 变更类型
     *     
     */
    public String getChangeType() { 
        Object changeType  =this.getView().getModel().getValue(PROP_CHANGETYPE); 
        // A null header value is treated as BOM change "A", so isBomChange is true on a bill whose
        // change type is still blank.
        return changeType==null?"A":(String)changeType;
    }
    
    /**
     * 是否BOM变更,
     * 
     * @param
     * @return
     */
    public boolean isBomChange() {
        
        return "A".equals(getChangeType());
        
    }
    
    /**
     * 是否工艺路线变更
     * 
     * @param
     * @return
     */
    public boolean isRouteChange() {
        
        return "B".equals(getChangeType());
    }
    
    /**
     * 下一个页签
     * 
     * @param
     * @return
     */
    public String getSubEntryNumber() {
        
        // Route changes edit "processentry" and BOM changes "entry"; any other change type edits
        // "dtbmaterentry". setEcoDataByPentry copies the collection named here from a fresh eco
        // object onto an existing one.
        if (isRouteChange()) {
            return "processentry";
        }
        
        // 向下追溯
        if (isBomChange()) {
            return PROP_ENTRY;
        }
        
        return "dtbmaterentry";
        
    }
    
    /**
     * Same choice as getSubEntryNumber except that the route case names the displayed
     * "processentry1" grid, which isShowProcessEntry recognises to pick the "3"-suffixed fields.
     */
    public String getShowSubEntryNumber() {
        
        if (isRouteChange()) {
            return "processentry1";
        }
        
        // 向下追溯
        if (isBomChange()) {
            return PROP_ENTRY;
        }
        
        return "dtbmaterentry";
        
    }
    
    public String getEntryModeField(String subEntryNumber) {
        
        // In route mode only "processentry1" uses "entrymode3"; otherwise "copentry" uses
        // "copentrymode"; every other name gets "entrymode". E.g. a BOM change with "copentry"
        // gives "copentrymode", while a route change with "copentry" still gives "entrymode".
        if (isRouteChange()) {
            return isShowProcessEntry(subEntryNumber) ? "entrymode3" : "entrymode";
        }
        
        return isCopEntry(subEntryNumber) ? "copentrymode" : "entrymode";
    }
    
    public String getActtimeField(String subEntryNumber) {
        
        // Same mapping as getEntryModeField: "acttime3" for processentry1 in route mode,
        // "copacttime" for copentry outside route mode, "acttime" otherwise.
        if (isRouteChange()) {
            return isShowProcessEntry(subEntryNumber) ? "acttime3" : "acttime";
        }
        
        return isCopEntry(subEntryNumber) ? "copacttime" : "acttime";
    }
    
    public boolean isShowProcessEntry(String subEntryNumber) {
        
        return "processentry1".equals(subEntryNumber);
    }
    
    public boolean isCopEntry(String subEntryNumber) {
        
        return PROP_COPENTRY.equals(subEntryNumber);
    }
    
    /**
     * 生效日期
     * 
     * @param
     * @return
     */
    public String getEntryValidDateField(String subEntryNumber) {
        
        // Same mapping again for the valid-date field: "entryvaliddate3" for processentry1 in
        // route mode, "copentryvaliddate" for copentry outside route mode, "entryvaliddate" in all
        // other cases.
        if (isRouteChange()) {
            return isShowProcessEntry(subEntryNumber) ? "entryvaliddate3" : PROP_ENTRYVALIDDATE;
        }
        return isCopEntry(subEntryNumber) ? "copentryvaliddate" : PROP_ENTRYVALIDDATE;
    }
    
    /**
     * 取单据头的ecobomid字段
     * 
     * @param
     * @return
     */
    public String getEcoBomIdField() {
        
        // Header-row field holding the linked eco id: "ecorouteid" for change type "B", "ecobomid"
        // for every other type.
        if (isRouteChange()) {
            return PROP_ECOROUTEID;
        }
        
        return PROP_ECOBOMID;
    }
    
    /**
     * 根据不同的变更类型获取不同的实体
     * 
     * @param
     * @return
     */
    public String getEntityByChangeType() {
        // Source entity for the change: pdm_route for "B", pdm_mftbom for every other change type.
        if (isRouteChange()) {
            return PDM_ROUTE;
        }
        return PDM_MFTBOM;
    }
    
    /**
     * 根据不同的变更类型获取不同的实体
     * 
     * @param
     * @return
     */
    public String getEcoEntityByChangeType() {
        // Entity of the per-row change records, checked by checkIsExistsDB: pdm_ecoroute for "B",
        // pdm_ecobom otherwise.
        if (isRouteChange()) {
            return PDM_ECOROUTE;
        }
        return PDM_ECOBOM;
    }
    
    /**
     * 组装排除的unInCludeFieldSet
     * 
     * @param
     * @return
     */
    public Set<String> getUnInCludeFieldSet() {
        
        // The returned names are skipped when EcoCommonHelper.putHeadProperties copies a freshly
        // built eco object onto an existing one in setEcoDataByPentry, so the existing record
        // keeps its own id; createorg is set separately there.
        Set<String> field = new HashSet<String>(16);// 集合中数据可能导致唯一约束，此集合中的字段是单据头中本来就存在的关键字段，所以从新创建的物料中清了，
        field.add("id");// 主键
        field.add(PROP_CREATEORG);// 创建组织
        return field;
    }
    
    /**
     * 从返回值中获取ID列表 根据ID列表来判断是否重复
     */
    public List<Long> getIdFromReturnValue(ListSelectedRowCollection returnLSRC) {
        List<Long> returnBOMPKList = new ArrayList<Long>(16);
        // Duplicates are dropped by a list contains check, so keys stay in order of first
        // selection; each primary key is cast to Long.
        for (ListSelectedRow returnLSR : returnLSRC) {
            
            Object returnPKObj = returnLSR.getPrimaryKeyValue();
            if ((returnPKObj != null) && !returnBOMPKList.contains((Long)returnPKObj)) {
                returnBOMPKList.add((Long)returnPKObj);
            }
            
        }
        return returnBOMPKList;
    }
    
    /**
     * 取用途的制造，集中，标准
     * 
     * @param
     * @return
     */
    public Set<String> getPurseSet() {
        DynamicObjectCollection pentrys =
            this.getModel().getEntryEntity(PROP_PENTRY);
        Set<String> bomTypePurseSet = new HashSet<String>(16);
        
        // Rows without a BOM type add nothing, so an empty bill or one without types yields an
        // empty set; duplicates collapse in the HashSet.
        int size = pentrys.size();
        
        for (int i = 0; i < size; i++) {
            
            DynamicObject entryDO = pentrys.get(i);
            
            DynamicObject bomType = entryDO.getDynamicObject(PROP_BOMTYPE);
            
            if (bomType != null) {
                bomTypePurseSet.add(bomType.getString(PROP_PURPOSE));
            }
        }
        
        return bomTypePurseSet;
    }
    
    /**
     * 获取ecoBomId
     * 
     * @param
     * @return
     */
    public Long getEcoBomId(DynamicObject entryDO) {
        
        // A null row gives 0, the same value used elsewhere for "no linked record".
        if (entryDO == null) {
            return 0L;
        }
        
        // Only change type "A" reads ecobomid here; every other change type, including the
        // "dtbmaterentry" cases, reads ecorouteid.
        if (isBomChange()) {
            return entryDO.getLong(PROP_ECOBOMID);
        }
        
        return entryDO.getLong(PROP_ECOROUTEID);
        
    }
    
    /**
     * 获取DynamicObject的id
     * 
     * @param data
     * @return
     */
    public Long getDynamicObjectId(DynamicObject data) {
        
        // Returns the primary key as Long, or 0 for a null object, matching the 0 used by
        // getEcoBomIdSet for an empty link.
        if (data != null) {
            return (Long)data.getPkValue();
        }
        
        return 0L;
    }
    
    /**
     * 检验是否存库
     * 
     * @param ecoBomId
     * @return
     */
    public boolean checkIsExistsDB(String ecoBomId) {
        // ecoBomId must be a decimal string, since Long.valueOf throws NumberFormatException
        // otherwise; the entity checked follows the current change type.
        return QueryServiceHelper.exists(getEcoEntityByChangeType(), Long.valueOf(ecoBomId));
    }
    
    /**
     * 获取几个字段
     * 
     * @param
     * @return
     */
    public BasedataProp getBomOrRouteBaseProp(String fieldNumber) {
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        // Walks the metadata from the header type to pentry, then to its row type, then to
        // fieldNumber; each step yields null when the previous one is missing or of another kind,
        // so a field that is not base data returns null instead of throwing.
        MainEntityType met = (MainEntityType)dm.getDataEntityType();
        
        DynamicProperty pEntryDP = met.getProperty(PROP_PENTRY);
        EntryProp pEntryEP = (pEntryDP == null) ? null : (pEntryDP instanceof EntryProp ? (EntryProp)pEntryDP : null);
        DynamicObjectType pEntryDOT =
            (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
        DynamicProperty pEntryBOMDP = (pEntryDOT == null) ? null : pEntryDOT.getProperty(fieldNumber);
        return (pEntryBOMDP == null) ? null
            : (pEntryBOMDP instanceof BasedataProp ? (BasedataProp)pEntryBOMDP : null);
    }
    
    /**
     * 根据dm获取bom or 路线主键Set
     * 
     * @param fieldNumber
     * 
     * @param dm
     */
    public Set<Long> getBomOrRouteIdSet(String fieldNumber, IDataModel dm) {
        Set<Long> bomPKSet = new HashSet<Long>(16);
        DynamicObjectCollection pEntryDOC = dm.getEntryEntity(PROP_PENTRY);
        // An empty or null entry collection gives a size of 0, so the loop is skipped and an empty
        // set is returned.
        int pEntryDOCSize = MMCUtils.isEmptyList(pEntryDOC) ? 0 : pEntryDOC.size();
        for (int index = 0; index < pEntryDOCSize; index++) {
            DynamicObject pEntryDO = pEntryDOC.get(index);
            
            // Collects the distinct primary keys of a base-data field such as pentrybom or
            // pentryroute over all rows of the given model; rows with the field empty are skipped.
            DynamicObject pEntryBOMDO = MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, fieldNumber);
            Object pEntryBOMDOPKObj = (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();
            if (pEntryBOMDOPKObj != null) {
                bomPKSet.add((Long)pEntryBOMDOPKObj);
            }
        }
        return bomPKSet;
    }
    
    /**
     * 根据行号获取物料主数据
     * 
     * @param dm
     * @param rowIndex
     * @return
     */
    public DynamicObject getMaterialMasterByRow(IDataModel dm, int rowIndex) {
        // The row's material master field is preferred; when it is empty the other material field
        // is read and its masterid returned, so either field alone is enough.
        DynamicObject pEntryBOMMaterialDO =
            MMCUtils.getDataModelDynamicObjectData(dm, PROP_PROENTRYMATERIALID, rowIndex);
        if (pEntryBOMMaterialDO != null) {
            return pEntryBOMMaterialDO;
        }
        DynamicObject pEntryBOMMFTInfoDO =
            MMCUtils.getDataModelDynamicObjectData(dm, PROP_PROENTRYMATERIAL, rowIndex);
        if (pEntryBOMMFTInfoDO != null) {
            return pEntryBOMMFTInfoDO.getDynamicObject("masterid");
        }
        return null;
    }
    
    /**
     * 是否要调整日期和时间
     * 
     * @param ecoType
     * @return
     */
    public boolean isAdjustActtime(DynamicObject ecoType) {
        // A null change type means no adjustment; otherwise the adjustacttime flag decides.
        return (ecoType == null) ? Boolean.FALSE : ecoType.getBoolean("adjustacttime");
    }
    
    /**
     * Accepts either a loaded material object or its Long id; an id is resolved through
     * MaterialMftQueryHelper's cached lookup. Any other type, or an id with no record, returns
     * null.
     */
    public DynamicObject getMaterialMasterByObject(Object materialMft) {
        if (materialMft != null) {
            if (materialMft instanceof DynamicObject) {
                return ((DynamicObject)materialMft).getDynamicObject("masterid");
            } else if (materialMft instanceof Long) {
                DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(materialMft);
                if (mft != null) {
                    return mft.getDynamicObject("masterid");
                }
            }
        }
        return null;
    }
    
    /**
     * 根据行号获取物料筛选条件
     * 
     * @param
     * @return
     */
    public QFilter getMaterialIdFilter(int rowIndex) {
        IFormView view = this.getView();
        IDataModel dm = view.getModel();
        QFilter filter = null;
        // Only BOM changes restrict materials; route and other change types return null, which
        // callers treat as no filter.
        if (isBomChange()) {
            DynamicObject typeObj = (DynamicObject)dm.getValue(PROP_BOMTYPE, rowIndex);
            // A row without a BOM type also gets no filter.
            if (typeObj == null) {
                return filter;
            }
            String purpose = typeObj.getString(PROP_PURPOSE);
            String configType = typeObj.getString("configtype");
            // Purpose "B" allows configproperties "2", plus "3" unless configtype is also "B";
            // e.g. purpose "B" with configtype "A" gives in ("2","3"), with configtype "B" only in
            // ("2").
            if ("B".equals(purpose)) {
                List<String> list = new ArrayList<String>(10);
                list.add("2");
                if (!"B".equals(configType)) {
                    list.add("3");
                }
                filter = new QFilter("configproperties", "in", list);
            } else if ("C".equals(purpose)) {
                filter = new QFilter("configproperties", "=", "2");
            } else if ("A".equals(purpose)) {
                List<String> list = new ArrayList<String>(10);
                list.add("");
                list.add("1");
                filter = new QFilter("configproperties", "in", list);
            }
        }
        return filter;
    }
    
    public String getChangeDescByChangeTypeA(String number) {
        // Builds a localized sentence naming the route or BOM number and its process or component
        // information; the route text is chosen only for change type "B".
        if (isRouteChange()) {
            return String.format(
                ResManager.loadKDString("工艺路线编码为“%1$s”的工序信息。", "ECOBaseEditPlugin_0", "mmc-pdm-formplugin"), number);
        }
        return String.format(
            ResManager.loadKDString("BOM编码为“%1$s”的组件信息。", "ECOBaseEditPlugin_1", "mmc-pdm-formplugin"), number);
    }
    
    public String getChangeDescByChangeTypeB(String number) {
        // Same choice as getChangeDescByChangeTypeA, but the localized text ends after the number
        // and "的", leaving the caller to append what was changed.
        if (isRouteChange()) {
            return String.format(ResManager.loadKDString("工艺路线编码为“%1$s”的", "ECOBaseEditPlugin_2", "mmc-pdm-formplugin"),
                number);
        }
        return String.format(ResManager.loadKDString("BOM编码为“%1$s”的", "ECOBaseEditPlugin_3", "mmc-pdm-formplugin"),
            number);
    }
    
    /**
     * version不设置，单据状态不设置，新增字段在下拉后自动填入,需要把两个物料的id查询一下放进取出来
     *
     *
     * @param saveDataList
     * @param org
     */
    public List<DynamicObject> setSubMaterial(List<DynamicObject> saveDataList, DynamicObject org) {
        // Each eco BOM is changed in place and the same list is returned.
        for (DynamicObject ecoBom : saveDataList) {
            
            DynamicObjectCollection entry = ecoBom.getDynamicObjectCollection("entry");
            for (DynamicObject subobj : entry) {
                
                DynamicObject entrymaterial = subobj.getDynamicObject("entrymaterial");
                // entryseq takes the row's current seq, so it reflects the order at the moment
                // this runs.
                subobj.set("entryseq", subobj.get("seq"));
                if (null != entrymaterial) {
                    // When the manufacturing material is present, the material master id field is
                    // derived from its masterid.
                    subobj.set("entrymaterialid", entrymaterial.get("masterid"));
                } else {
                    // 避免部分场景无mft的情况，从erp_materialmftbom查
                    DynamicObject entrymaterialid = subobj.getDynamicObject("entrymaterialid");
                    if (entrymaterialid != null) {
                        // Otherwise the manufacturing material is looked up from the master id and
                        // the eco BOM's createorg, so createorg must be set on every eco BOM
                        // passed in; a failed lookup leaves entrymaterial empty.
                        DynamicObject materialmft = MaterialMftQueryHelper.getDataCacheByMaterialID(entrymaterialid.getLong("id"),
                            ecoBom.getDynamicObject("createorg").getLong("id"), null);
                        if (materialmft != null) {
                            subobj.set("entrymaterial", materialmft);
                        }
                    }
                }
                String entryMode = subobj.getString("entrymode");
                // 子代替
                if ("B".equals(entryMode)) {
                    Long bomentryId = subobj.getLong("entrybomentryid");
                    for (DynamicObject subobj2 : entry) {
                        String entryMode2 = subobj2.getString("entrymode");
                        Long bomentryId2 = subobj2.getLong("entrybomentryid");
                        // 替代母分组号等于主分组号
                        if ("C".equals(entryMode2) && bomentryId2.equals(bomentryId)) {
                            subobj.set("entryrefno", subobj2.getString("entryrefno"));
                            subobj.set("entrygroupno", subobj2.getString("entrygroupno"));
                            break;
                        }
                    }
                }
            }
            ecoBom.set("entry", entry);
            
            DynamicObjectCollection copentry = ecoBom.getDynamicObjectCollection("copentry");
            for (DynamicObject subobj : copentry) {
                // Co-product rows get the same treatment: copentryseq mirrors seq.
                subobj.set("copentryseq", subobj.get("seq"));
            }
            
        }
        return saveDataList;
    }
    
    /**
     * 二次保存处理
     * 
     * @param
     * @return
     */
    public void doSecondSaveDeal() {
        // Compares the bill as stored in pdm_bom_eco with the rows now in the model to find eco
        // records and new-version rows that current rows no longer use.
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        DynamicObjectCollection pentry = dm.getEntryEntity(PROP_PENTRY);
        Object billIdObj = dm.getDataEntity().getPkValue();
        // An unsaved bill (null or 0 id) has nothing stored to compare, so nothing is deleted.
        if (billIdObj == null) {
            return;
        }
        Long billId = (Long)billIdObj;
        if (billId.equals(0L)) {
            return;
        }
        QFilter filter = new QFilter("id", "=", billId);
        // Loads only the row fields needed to map each stored eco id to its version control, new
        // version and source BOM or route.
        DynamicObject bomeco = BusinessDataServiceHelper.loadSingle("pdm_bom_eco",
            "id,billno,pentry.ecobomid,pentry.pentrybom,pentry.pentryroute,pentry.entryversioncontrol,pentry.pentrynewversion,pentry.pentrynewrtversion,pentry.ecorouteid",
            new QFilter[] {filter});
        
        if (null == bomeco) {
            return;
        }
        String oldBillno = bomeco.getString("billno");
        
        // Both the stored and the current bill numbers are kept, because deletVersionData matches
        // version rows against either value of ecnbillno.
        String newBillno = dm.getValue("billno").toString();
        
        DynamicObjectCollection ecoPentry = bomeco.getDynamicObjectCollection(PROP_PENTRY);
        if (ecoPentry.isEmpty()) {
            return;
        }
        // 是修改
        Set<String> billnoSet = new HashSet<String>(16);
        billnoSet.add(oldBillno);
        billnoSet.add(newBillno);
        boolean isBomChange = isBomChange();
        boolean isRouteChange = isRouteChange();
        // oldid和版本数据
        List<String> oldIdList = new ArrayList<String>(16);
        Map<String, DynamicObject> enOldMap = new HashMap<String, DynamicObject>(16);
        Map<String, DynamicObject> enOldBomMap = new HashMap<String, DynamicObject>(16);
        // From the stored rows this builds the list of old eco ids and, for rows whose version
        // control was "B", maps from eco id to the new version and to the BOM or route it was
        // created for.
        for (DynamicObject obj : ecoPentry) {
            if (isBomChange) {
                String versionCtrl = obj.getString(PROP_PENTRYVERSIONCONTROL);
                String ecobomid = obj.getString(PROP_ECOBOMID);
                if ("B".equals(versionCtrl)) {
                    enOldMap.put(ecobomid, obj.getDynamicObject(PROP_PENTRYNEWVERSION));
                    enOldBomMap.put(ecobomid, obj.getDynamicObject(PROP_PENTRYBOM));
                }
                oldIdList.add(ecobomid);
            } else {
                if (isRouteChange) {
                    String ecorouteid = obj.getString("ecorouteid");
                    oldIdList.add(ecorouteid);
                    String versionCtrl = obj.getString(PROP_PENTRYVERSIONCONTROL);
                    if ("B".equals(versionCtrl)) {
                        enOldMap.put(ecorouteid, obj.getDynamicObject("pentrynewrtversion"));
                        enOldBomMap.put(ecorouteid, obj.getDynamicObject(PROP_PENTRYROUTE));
                    }
                }
            }
        }
        // newId
        List<String> newIdList = new ArrayList<String>(16);
        List<Object> removeKey = new ArrayList<>(16);
        // For each current row whose eco id existed before: if version control is no longer "B"
        // the old new-version is queued for deletion; if it is still "B" but the row now points at
        // another BOM or route, the old new-version is queued as well.
        for (DynamicObject obj : pentry) {
            String versionCtrl = obj.getString(PROP_PENTRYVERSIONCONTROL);
            if (isBomChange) {
                String ecobomid = obj.getString(PROP_ECOBOMID);
                newIdList.add(ecobomid);
                if (oldIdList.contains(ecobomid)) {
                    if (!"B".equals(versionCtrl)) {
                        DynamicObject newVersion = enOldMap.get(ecobomid);
                        if (newVersion != null) {
                            removeKey.add(newVersion.getPkValue());
                        }
                    } else {
                        
                        DynamicObject bom = obj.getDynamicObject(PROP_PENTRYBOM);
                        DynamicObject oldBom = enOldBomMap.get(ecobomid);
                        if (oldBom != null) {
                            // Comparing primary keys detects a BOM swapped on an existing row
                            // while the eco id stays the same.
                            if (!bom.getPkValue().equals(oldBom.getPkValue())) {
                                DynamicObject newVersion = enOldMap.get(ecobomid);
                                if (newVersion != null) {
                                    removeKey.add(newVersion.getPkValue());
                                }
                            }
                        }
                        
                    }
                }
            } else {
                if (isRouteChange) {
                    String ecorouteid = obj.getString(PROP_ECOROUTEID);
                    newIdList.add(ecorouteid);
                    if (oldIdList.contains(ecorouteid)) {
                        if (!"B".equals(versionCtrl)) {
                            DynamicObject newVersion = enOldMap.get(ecorouteid);
                            if (newVersion != null) {
                                removeKey.add(newVersion.getPkValue());
                            }
                        } else {
                            DynamicObject route = obj.getDynamicObject("pentryroute");
                            DynamicObject oldRoute = enOldBomMap.get(ecorouteid);
                            if (oldRoute != null) {
                                // Same rule for routes: a different route on the same eco route id
                                // invalidates the previously created new route version.
                                if (!route.getPkValue().equals(oldRoute.getPkValue())) {
                                    DynamicObject newVersion = enOldMap.get(ecorouteid);
                                    if (newVersion != null) {
                                        removeKey.add(newVersion.getPkValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Removing every current id leaves only the eco ids of rows deleted since the stored
        // version; e.g. stored [11,12] and current [12,13] leaves [11].
        if (!oldIdList.isEmpty()) {
            for (String newId : newIdList) {
                oldIdList.remove(newId);
            }
        }
        // Removed rows also queue their own new version; then the version rows and the orphaned
        // eco records are deleted together.
        if (!oldIdList.isEmpty()) {
            // oldVersion做删除并添加到removekey
            for (String ecobomid : oldIdList) {
                DynamicObject newVersion = enOldMap.get(ecobomid);
                if (newVersion != null) {
                    removeKey.add(newVersion.getPkValue());
                }
            }
            this.deletVersionData(removeKey, billnoSet);
            // deletEcoData chooses pdm_ecoroute whenever the flag is false.
            this.deletEcoData(oldIdList, isBomChange);
        }
    }
    
    /**
     * 删除版本数据
     * 
     * @param versionIdList
     * @param billnoSet
     * @return
     */
    public void deletVersionData(List<Object> versionIdList, Set<String> billnoSet) {
        // An empty list skips the delete entirely; the ecnbillno filter limits deletion to
        // versions created under this bill's old or new number, so versions recorded under other
        // bill numbers stay.
        if (!versionIdList.isEmpty()) {
            QFilter qfilter = new QFilter("id", "in", versionIdList);
            qfilter.and(new QFilter("ecnbillno", "in", billnoSet));
            DeleteServiceHelper.delete(BD_BOMVERSION_NEW, new QFilter[] {qfilter});
        }
    }
    
    /**
     * 删除已移除分录对应的eco数据
     * 
     * @return
     */
    public void deletEcoData(List<String> oldIdList, boolean isBomChange) {
        if (!oldIdList.isEmpty()) {
            // Ids arrive as strings from getString; each is trimmed and parsed, so a non-numeric
            // entry throws NumberFormatException before anything is deleted.
            List<Long> longList = oldIdList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
            if (isBomChange) {
                DeleteServiceHelper.delete("pdm_ecobom", new QFilter[] {new QFilter("id", "in", longList)});
            } else {
                DeleteServiceHelper.delete("pdm_ecoroute", new QFilter[] {new QFilter("id", "in", longList)});
            }
            // Drops local-cache entries of the deleted records; with a cache type other than
            // "lccache" this does nothing.
            this.clearEhCacheData(new HashSet<Long>(longList), this.getSerialiationCacheType());
        }
    }
    
    /**
     * 检查返回的id是否已经存在，在分录中存在，则返回false，不存在，返回true
     * 
     * 要选择的数据
     *
     * @return
     */
    public boolean checkReturnIdIsExists(Set<Long> returnIdSet, String fieldNumber) {
        DynamicObjectCollection pentrys =
            this.getModel().getEntryEntity(PROP_PENTRY);
        // Stops at the first row whose fieldNumber value is in returnIdSet, shows a tip with that
        // record's number and returns false, so only one duplicate is reported even when several
        // exist.
        int size = pentrys.size();
        for (int i = 0; i < size; i++) {
            
            DynamicObject entryDO = pentrys.get(i);
            
            DynamicObject pentDy = (DynamicObject)entryDO.get(fieldNumber);
            
            if (pentDy != null) {
                Long id = (Long)pentDy.getPkValue();
                if (returnIdSet.contains(id)) {
                    String msg = String.format(ResManager.loadKDString("%1$s已存在,请勿重复选择。",
                        "ECOBaseEditPlugin_4", "mmc-pdm-formplugin"), pentDy.getString("number"));
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 不调用propertyChanged的方式修改值
     * 
     * @param dm
     * @param fieldNumber
     * @param value
     * @param rowIndex
     */
    public void setValueWithIgnoreChange(IDataModel dm, String fieldNumber, Object value,
        int rowIndex) {
        // The isIgnoreChangeListener flag in the page cache lets change handlers that check it
        // skip this update; it is reset to "false" at the end.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        // beginInit and endInit suppress the model's change events around setValue, which is why
        // the view has to be refreshed explicitly below.
        dm.beginInit();
        // A negative rowIndex writes a header field; 0 or more writes that row.
        if (rowIndex >= 0) {
            dm.setValue(fieldNumber, value, rowIndex);
        } else {
            dm.setValue(fieldNumber, value);
        }
        dm.endInit();
        if (rowIndex >= 0) {
            this.getView().updateView(fieldNumber, rowIndex);
        } else {
            this.getView().updateView(fieldNumber);
        }
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }
    
   
    
    /**
     * 按分录数据生成单身ecoboom ,如果ecoBomId pagecache中能取到数据<br>
     * 直接使用缓存数据返回<br>
     * pagecach中取不到或者id不存在，则生成新对象
     * 
     * @param （非null）
     * @return EcoBom单身数据
     */
    public DynamicObject genEcoBOMByPEntry(DynamicObject entryDO, int seq, Long ecoBomId) {
        // BOM details come from the row's pentrybom; when the row has no BOM, number, id, wbs and
        // co-product take null, 0 or false.
        DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, PROP_PENTRYBOM);
        String bomnumber =
            (pentrybom == null) ? null : MMCUtils.getDynamicObjectStringData(pentrybom, PROP_NUMBER);
        Long bomid = this.getDynamicObjectId(pentrybom);
        DynamicObject wbs = (pentrybom == null) ? null
            : MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "wbs");
        DynamicObject material =
            MMCUtils.getDynamicObjectDynamicObjectData(entryDO, PROP_PROENTRYMATERIAL);
        DynamicObject materialDO =
            MMCUtils.getDynamicObjectDynamicObjectData(entryDO, PROP_PROENTRYMATERIALID);
        DynamicObject baseunitDO = (materialDO == null) ? null
            : MMCUtils.getDynamicObjectDynamicObjectData(materialDO, "baseunit");
        DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");
        DynamicObject configuredcode =
            MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "configuredcode");
        DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "type");
        DynamicObject org = (DynamicObject)this.getModel().getValue(PROP_ORG);
        DynamicObject createorg = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "createorg");
        // When the BOM carries no createorg, the bill's org is used instead.
        if (createorg == null) {
            createorg = org;
        }
        boolean iscoproduct = (pentrybom == null) ? Boolean.FALSE : pentrybom.getBoolean("iscoproduct");
        Date validdate = MMCUtils.getDynamicObjectDateData(entryDO, PROP_PENTRYVALIDDATE);
        String serialiationCacheType = getSerialiationCacheType();
        DynamicObject ecobom = null;
        
        // The serialized copy stored in the page cache under the eco id is reused and deserialized
        // with the configured cache type; with no id or no cached entry a new pdm_ecobom object
        // with a freshly generated id is created.
        if (!PlatformUtils.isNullLong(ecoBomId)) {// 为空则跳过，不用从缓存中取。
            String ebomstr = this.getView().getPageCache().get(String.valueOf(ecoBomId));
            
            if (null != ebomstr) {
                ecobom = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr, serialiationCacheType);
            }
        }
        
        if (ecobom == null) {
            ecobom = BusinessDataServiceHelper.newDynamicObject(PDM_ECOBOM);
            long fmmbomid = ORM.create().genLongId(PDM_ECOBOM);
            ecobom.set("id", fmmbomid);
        }
        
        // The row's current values replace these header fields even on an object taken from the
        // cache.
        ecobom.set(PROP_NUMBER, bomnumber);
        ecobom.set("material", material);
        ecobom.set("materialid", materialDO);
        ecobom.set(PROP_CREATEORG, createorg);
        ecobom.set(PROP_TYPE, type);
        ecobom.set("version", version);
        ecobom.set("status", "A");
        // bomid is first set to the string of bomid (which is "0" when the row has no BOM) and
        // then, when a BOM exists, overwritten with its primary key.
        ecobom.set("bomid", String.valueOf(bomid));
        ecobom.set("pentryvaliddate", validdate);
        ecobom.set("qtybaseunit", baseunitDO);
        // productno is seq + 1, so callers pass the 0-based row index; e.g. row index 2 gives
        // product number 3.
        ecobom.set("productno", seq + 1);
        ecobom.set("configuredcode", configuredcode);
        ecobom.set("iscoproduct", iscoproduct);
        ecobom.set("wbs", wbs);
        if (pentrybom != null) {
            ecobom.set("bomid", pentrybom.getPkValue());
        }
        ecobom.set("optioncontrol", MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));
        String versionCtrl = (entryDO == null) ? "A" : entryDO.getString(PROP_PENTRYVERSIONCONTROL);
        // Any version control other than "A" forces the default strategy; with "A" a strategy
        // already on the reused object is kept, and an empty one is filled from the BOM, or from
        // getDefaultCt when there is no BOM.
        if (!"A".equals(versionCtrl)) {
            ecobom.set("ctrlstrategy", getDefaultCt());
        }
        if (StringUtils.isEmpty(ecobom.getString("ctrlstrategy"))) {
            ecobom.set("ctrlstrategy", (pentrybom == null) ? getDefaultCt() : pentrybom.getString("ctrlstrategy"));
        }
        // Both child collections are emptied, so the returned object carries header data only,
        // even when it came from the cache.
        ecobom.set(PROP_ENTRY, null);
        ecobom.set("copentry", null);
        return ecobom;
    }
    
    /**
     * 按分录数据生成单身ecorouteid,如果ecoRouteId pagecache中能取到数据<br>
     * 直接使用缓存数据返回<br>
     * pagecach中取不到或者id不存在，则生成新对象
     * 
     * @param （非null）
     * @return EcoBom单身数据
     */
    public DynamicObject genEcoRouteByPEntry(DynamicObject entryDO, int seq, Long ecoRouteId) {
        DynamicObject pentryRoute =
            MMCUtils.getDynamicObjectDynamicObjectData(entryDO, PROP_PENTRYROUTE);
        String routeNumber = (pentryRoute == null) ? null
            : MMCUtils.getDynamicObjectStringData(pentryRoute, PROP_NUMBER);
            
        // The name is taken from the route when there is one, otherwise from the text in the row's
        // pentryroutename.
        String routeName = (pentryRoute == null)
            ? MMCUtils.getDynamicObjectStringData(entryDO, PROP_PENTRYROUTENAME)
            : MMCUtils.getDynamicObjectStringData(pentryRoute, "name");
            
        DynamicObject materialDO =
            MMCUtils.getDynamicObjectDynamicObjectData(entryDO, PROP_PROENTRYMATERIALID);
        DynamicObject baseunitDO = (materialDO == null) ? null
            : MMCUtils.getDynamicObjectDynamicObjectData(materialDO, "baseunit");
        DynamicObject org = (DynamicObject)this.getModel().getValue(PROP_ORG);
        DynamicObject createorg =
            MMCUtils.getDynamicObjectDynamicObjectData(pentryRoute, PROP_CREATEORG);
        if (createorg == null) {
            createorg = org;
        }
        
        Date validdate = MMCUtils.getDynamicObjectDateData(entryDO, PROP_PENTRYVALIDDATE);
        String serialiationCacheType = getSerialiationCacheType();
        
        DynamicObject ecoRoute = null;
        // Same cache rule as genEcoBOMByPEntry: reuse the page-cache copy under the eco route id,
        // else create a new pdm_ecoroute with a generated id.
        if (!PlatformUtils.isNullLong(ecoRouteId)) {
            String ecoRouteStr = this.getView().getPageCache().get(String.valueOf(ecoRouteId));
            if (null != ecoRouteStr) {
                ecoRoute = ECNLocalCacheUtils.deSerializeFromBase64(ecoRouteStr, serialiationCacheType);
            }
        }
        
        if (ecoRoute == null) {
            ecoRoute = BusinessDataServiceHelper.newDynamicObject(PDM_ECOROUTE);
            long newEcoRouteId = ORM.create().genLongId(PDM_ECOROUTE);
            ecoRoute.set("id", newEcoRouteId);
        }
        
        // A route object loaded without routeversion is reloaded in full from the cache, so
        // routeversion and the other route properties read below are present.
        if ((pentryRoute != null) && !pentryRoute.containsProperty("routeversion")) {
            // pdm_route中无路线版本，导致取出版本后序列化，置空，改此处逻辑
            pentryRoute = BusinessDataServiceHelper.loadSingleFromCache(pentryRoute.getPkValue(),
                pentryRoute.getDynamicObjectType().getName());
        }
        
        ecoRoute.set(PROP_NUMBER, routeNumber);
        ecoRoute.set("name", routeName);
        ecoRoute.set(PROP_CREATEORG, createorg);
        ecoRoute.set("version", (pentryRoute == null) ? null : pentryRoute.getDynamicObject("version"));
        // Without a route, the row's new route version becomes the routeversion.
        ecoRoute.set("routeversion",
            (pentryRoute == null) ? entryDO.getDynamicObject(PROP_PENTRYNEWRTVERSION)
                : pentryRoute.getDynamicObject("routeversion"));
        // 类型处理
        ecoRoute.set("processtype", (pentryRoute == null) ? "A" : pentryRoute.get("processtype"));
        ecoRoute.set("material", materialDO);
        ecoRoute.set("ismainprocess", (pentryRoute == null) ? Boolean.TRUE : pentryRoute.getBoolean("ismainprocess"));// 是否主工艺路线
        ecoRoute.set("routereplace", (pentryRoute == null) ? null : pentryRoute.getDynamicObject("routereplace"));
        ecoRoute.set("materialgroup", (pentryRoute == null) ? null : pentryRoute.getDynamicObject("materialgroup"));
        ecoRoute.set("unit", baseunitDO);
        ecoRoute.set(PROP_AUXPROPERTY,
            (pentryRoute == null) ? Boolean.TRUE : pentryRoute.getBoolean(PROP_AUXPROPERTY));
        ecoRoute.set("configcode",
            (pentryRoute == null) ? Boolean.TRUE : pentryRoute.getBoolean("configcode"));
        ecoRoute.set("group", (pentryRoute == null) ? Boolean.TRUE : pentryRoute.getBoolean("group"));
        
        ecoRoute.set("status", "A");
        ecoRoute.set("enable", "1");
        ecoRoute.set("pentryvaliddate", validdate);
        // productno is seq + 1, as in genEcoBOMByPEntry.
        ecoRoute.set("productno", seq + 1);
        ecoRoute.set("routeid", (pentryRoute == null) ? 0L : pentryRoute.getLong("id"));
        ecoRoute.set("wbs", (pentryRoute == null) ? 0L : pentryRoute.getDynamicObject("wbs"));
        
        
         // Same control-strategy rule as genEcoBOMByPEntry: non-"A" forces the default, an empty
         // strategy is filled from the route or the default.
         String versionCtrl = (entryDO == null) ? "A" : entryDO.getString(PROP_PENTRYVERSIONCONTROL);
         if (!"A".equals(versionCtrl)) {
             
             ecoRoute.set("ctrlstrategy", getDefaultCt());
         }
         if (StringUtils.isEmpty(ecoRoute.getString("ctrlstrategy"))) {
             ecoRoute.set("ctrlstrategy",
                 (pentryRoute == null) ? getDefaultCt() : pentryRoute.getString("ctrlstrategy"));
         }
         
        
         
         //工序分录处理
         this. clearRouteEntry(ecoRoute);
         
         DynamicObjectCollection coll=ecoRoute.getDynamicObjectCollection("entryentity");
         if(PlatformUtils.isNullCollection(coll)) {
             DynamicObject entryEntity= coll.addNew();
             entryEntity.set("processseq", 1);//序号
             entryEntity.set("processseqtype","A");//序列类型
             entryEntity.set("processseqname",ResManager.loadKDString("主序列","ECOBaseEditPlugin_5", "mmc-pdm-formplugin"));//序列名称
         }
        return ecoRoute;
    }
    
    
    
    /**
     * 是否是查看状态 含：浏览，提交和审核 状态
     * 
     * @param
     * @return
     */
    public boolean isViewStatus() {
        
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        FormShowParameter fsp = fv.getFormShowParameter();
        // A missing show parameter or missing status counts as VIEW.
        OperationStatus os = (fsp == null) ? OperationStatus.VIEW
            : ((fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus());
        // A missing billstatus defaults to the audited value, so such a bill also counts as view
        // status.
        String billStatus = MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS,
            StatusEnum.AUDITED.getValue());
        // True for VIEW status, or for a bill that is submitted or audited whatever the form
        // status.
        return (os.getValue() == OperationStatus.VIEW.getValue()) || billStatus.equals(
            StatusEnum.SUBMITED.getValue()) || billStatus.equals(StatusEnum.AUDITED.getValue());
    }
    /**
     * Empties processentry on the given eco route; genEcoRouteByPEntry calls it before making sure
     * a sequence row exists.
     */
    public void clearRouteEntry(DynamicObject ecoRoute) {
        ecoRoute.set("processentry",null);
    }
    
    /**
     * 根据分录设置eco的生效时间变更条目号、物料信息、生效时间、组织等数据<br>
     * 不处理变更信息，变更信息在从表中已经做了<br>
     * 
     * @param pentry
     * @param fmmEcobom
     * @param existEcoBomMap ecobomid → eco数据
     * @return eco对象
     */
    public DynamicObject setEcoDataByPentry(DynamicObject pentry, DynamicObject fmmEcobom,
        Map<Long, DynamicObject> existEcoBomMap) {
        DynamicObject material = pentry.getDynamicObject(PROP_PROENTRYMATERIAL);
        DynamicObject materialid = pentry.getDynamicObject(PROP_PROENTRYMATERIALID);
        boolean isBomChange = isBomChange();
        boolean isRouteChange = isRouteChange();
        // BOM mode writes both material keys and route mode writes the row's material master into
        // "material"; other change types set neither. A null material is stored as 0.
        if (isBomChange) {
            fmmEcobom.set("materialid", (materialid == null) ? 0L : materialid.getPkValue());
            fmmEcobom.set("material", (material == null) ? 0L : material.getPkValue());
        } else if (isRouteChange) {
            fmmEcobom.set("material", (materialid == null) ? 0L : materialid.getPkValue());
        }
        fmmEcobom.set(PROP_PENTRYVALIDDATE, pentry.get(PROP_PENTRYVALIDDATE));
        // productno takes the row's own seq value.
        fmmEcobom.set("productno", pentry.get("seq"));
        // 版本控制议策略
        String versionCtrl = pentry.getString(PROP_PENTRYVERSIONCONTROL);
        // Non-"A" version control forces the default strategy; an empty strategy, as on a newly
        // created object, is also filled with the default.
        if (!"A".equals(versionCtrl)) {
            fmmEcobom.set("ctrlstrategy", getDefaultCt());
        }
        // 刚新建的没控制策略
        if (StringUtils.isEmpty(fmmEcobom.getString("ctrlstrategy"))) {
            fmmEcobom.set("ctrlstrategy", getDefaultCt());
        }
        // 如果eco 对象已经存在，将新创建的对象的数据替换到已经存在的对象中
        Long ecoBomId = this.getEcoBomId(pentry);
        DynamicObject org = (DynamicObject)this.getModel().getValue(PROP_ORG);
        // When an eco record for the row already exists, header properties except id and createorg
        // are copied onto it along with the current sub-entry collection, copentry for BOM
        // changes, productno, org and BOM type; that existing object is returned so its identity
        // is kept.
        DynamicObject ecobomDO = existEcoBomMap.get(ecoBomId);
        if (ecobomDO != null) {
            EcoCommonHelper.putHeadProperties(fmmEcobom, ecobomDO, this.getUnInCludeFieldSet());
            String subEntryNumber = this.getSubEntryNumber();
            ecobomDO.set(subEntryNumber, fmmEcobom.getDynamicObjectCollection(subEntryNumber));
            if (isBomChange) {
                ecobomDO.set("copentry", fmmEcobom.getDynamicObjectCollection("copentry"));
            }
            ecobomDO.set("productno", fmmEcobom.get("productno"));
            ecobomDO.set(PROP_CREATEORG, org);
            if (isBomChange) {
                ecobomDO.set(PROP_TYPE, pentry.getDynamicObject(PROP_BOMTYPE));
            }
            return ecobomDO;
        }
        // Otherwise the fresh object gets the org and, for BOM changes, the BOM type, and is
        // returned.
        fmmEcobom.set(PROP_CREATEORG, org);
        if (isBomChange) {
            fmmEcobom.set(PROP_TYPE, pentry.getDynamicObject(PROP_BOMTYPE));
        }
        return fmmEcobom;
    }
    
    /**
     * 处理按钮操作之前，对分录的预定数据设置
     * 
     * @param i
     */
    public void dealPenrtryDate(int i) {
        // Stamps row i with the current date-time as valid date and with the org's default change
        // type, or null when the header has no org.
        Date validdate = new Date();
        IDataModel model = this.getView().getModel();
        model.setValue(PROP_PENTRYVALIDDATE, validdate, i);
        model.setValue(PROP_ECOTYPE, getDefaultEcoType(), i);
    }
    
    /**
     * 设置产品版本
     * 
     * @param newValue
     * @param propertyName
     * @param newIndex
     */
    public void setProductNewVersion(Object newValue, String propertyName, int newIndex) {
        // A null value clears nothing and returns; only strategy "D" is handled, and toString
        // needs entryversioncontrol to be set on that row.
        if (newValue == null) {
            return;
        }
        IDataModel dm = this.getModel();
        String conVersion = dm.getValue("entryversioncontrol", newIndex).toString();
        if (!"D".equals(conVersion)) {// 控制策略不是新产品版本，不需要变更；
            return;
        }
        DynamicObject material = (DynamicObject)newValue;
        DynamicObject org = (DynamicObject)dm.getValue(PROP_ORG);
        DynamicObject bomType = (DynamicObject)dm.getValue(PROP_BOMTYPE, newIndex);
        // 获取物料版本控制功能策略
        DynamicObject materialMaster = null;
        // For proentrymaterial its masterid is used, for proentrymaterialid the value itself; any
        // other property name leaves the master null, which makes isNeedVersion return false in
        // BOM mode.
        if (PROP_PROENTRYMATERIAL.equals(propertyName)) {
            materialMaster = MMCUtils.getDynamicObjectDynamicObjectData(material, "masterid");
        } else if (PROP_PROENTRYMATERIALID.equals(propertyName)) {
            materialMaster = material;
        }
        // 设置新的版本
        String newVersionField = isRouteChange() ? PROP_PENTRYNEWRTVERSION : PROP_PENTRYNEWVERSION;
        // When a version is needed the initial version from the BOM type's default rule fills the
        // new-version field, or clears it when none is found, and the field is made editable;
        // otherwise the field is locked without changing its value.
        if (this.isNeedVersion(bomType, materialMaster, org)) {
            DynamicObject bomTypeRule = BOMVersionUtil.getBomTypeDefVersionRule(bomType);
            DynamicObject version =
                BOMVersionUtil.getInitVersion(org, materialMaster, isRouteChange() ? "B" : "A", bomTypeRule);
            if (version != null) {
                dm.setValue(newVersionField, version.getPkValue(), newIndex);
            } else {
                dm.setValue(newVersionField, null, newIndex);
            }
            this.getView().setEnable(Boolean.TRUE, newIndex, new String[] {newVersionField});
        } else {
            this.getView().setEnable(Boolean.FALSE, newIndex, new String[] {newVersionField});
        }
    }
    
    /**
     * 获取显示的编码
     * 
     * @param dy
     * @return
     */
    public String getDynamicObjectNumber(DynamicObject dy) {
        return (dy == null) ? null : dy.getString(PROP_NUMBER);
    }
    
    /**
     * 获取所有要重置该属性的字段
     * 
     * @return
     *
     */
    public Set<String> getBizChangedField() {
        // Header fields whose biz-changed flags setBizChangedFieldFalse(IDataModel) clears in one
        // pass.
        Set<String> field = new HashSet<String>(16);
        field.add("entryisjumplevel_ctrl");
        field.add("entryisstockalloc_ctrl");
        field.add("entryisbulkmaterial_ctrl");
        field.add("entryiskey_ctrl");
        field.add("entrymode_ec");
        field.add("entrymaterial_ctrl");
        field.add("entryunit_ctrl");
        field.add("iscoproduct");// 是联产
        return field;
    }
    
    /**
     * 设置beforepropertychanged中造成的相关biz值为false
     * 
     * @param model
     *
     */
    public void setBizChangedFieldFalse(IDataModel model) {
        Set<String> fields = this.getBizChangedField();
        for (String field : fields) {
            this.setBizChangedFieldFalse(model, field);
        }
        
    }
    
    /**
     * 单个重置，由于beforepropertychange中造成的
     * 
     * @param model
     * @param field
     *
     */
    public void setBizChangedFieldFalse(IDataModel model, String field) {
        // Resets the changed marker of one header property by its ordinal in the data entity type;
        // the field must exist on that type, since getProperty is dereferenced directly.
        DynamicObject dy = model.getDataEntity();
        DynamicObjectType type = dy.getDynamicObjectType();
        int posInt = type.getProperty(field).getOrdinal();
        dy.getDataEntityState().setBizChanged(posInt, Boolean.FALSE);
    }
    
    /**
     * 物料变更控制 选中状态刷新处理
     * 
     * @param view
     *
     */
    public void comCtrl(IFormView view) {
        // Only BOM changes are handled; the model's data entity also needs a non-zero id to find
        // the stored eco BOM.
        if (!isBomChange()) {
            return;
        }
        IDataModel model = view.getModel();
        // 通过主键ID的方式来定位分录数据
        String seq = String.valueOf(model.getValue("entryseq_ctrl"));
        Long ecoBomId = model.getDataEntity().getLong("id");// 后台取数据库的值就不判序号。
        if ((ecoBomId == null) || ecoBomId.equals(0L)) {
            return;
        }
        // 存最新的录入值
        DynamicObject org = (DynamicObject)model.getValue("entrysupplyorg_ctrl");
        // Current values are captured as strings before any flag is reset; a null value becomes
        // the text "null" through String.valueOf.
        String orgNumber = this.getDynamicObjectNumber(org);
        String attr = String.valueOf(model.getValue("entryownertype_ctrl"));// 货主类型
        String opnum = String.valueOf(model.getValue("entryoperationnumber_ctrl"));// 操作号
        String mode = String.valueOf(model.getValue("entryissuemode_ctrl"));// 发料方式
        String entryprocessseq = String.valueOf(model.getValue("entryprocessseq_ctrl"));// 所属工序
        String entryisbackflush = String.valueOf(model.getValue("entryisbackflush_ctrl"));// 倒冲标识
        String entryleadtime = String.valueOf(model.getValue("entryleadtime_ctrl"));// 提前期
        DynamicObject entrywarehouse = (DynamicObject)view.getModel().getValue("entrywarehouse_ctrl");// 发料仓库
        String entrywarehousenum = this.getDynamicObjectNumber(entrywarehouse);
        // 取出beforpropertychange中设置的label为true的字段，先清除
        this.setBizChangedFieldFalse(model);
        
        // 然后根据比较的结果，进行值的重置，选中值的时候，不可以弹窗提示！！！；
        String selectFields =
            "number,entry.seq,entry.entryownertype,entry.entryoperationnumber,entry.entryissuemode,entry.entrysupplyorg,entry.entryprocessseq,entry.entryisbackflush,entry.entryleadtime,entry.entrywarehouse";
        // Loads only the stored fields compared below from the eco BOM with this id.
        DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(PDM_ECOBOM, selectFields,
            new QFilter[] {new QFilter("id", "=", ecoBomId)});
        if (null == ecoBom) {
            return;
        }
        DynamicObjectCollection col = ecoBom.getDynamicObjectCollection(PROP_ENTRY);
        if ((null == col) || col.isEmpty()) {
            return;
        }
        
        
        // 某条的值相同，则取消参数重置
        for (DynamicObject dyn : col) {
            // 值不相同，则不处理，继续下个
            if (!seq.equals(dyn.getString("seq"))) {
                continue;
            }
            
            // 相同了，则比较各个属性；
            this.setBizChangedFieldFalse(model, "entryseq_ctrl");// 序号
            this.setBizChangedFieldFalse(model, "entrymaterialattr_ctrl");
            if (dyn.getString("entryownertype").equals(attr)) {
                this.setBizChangedFieldFalse(model, "entryownertype_ctrl");// 货主类型
            }
            if (dyn.getString("entryoperationnumber").equals(opnum)) {
                this.setBizChangedFieldFalse(model, "entryoperationnumber_ctrl");// 操作号
            }
            if (dyn.getString("entryissuemode").equals(mode)) {
                this.setBizChangedFieldFalse(model, "entryissuemode_ctrl"); // 发料方式
            }
            DynamicObject dynorg = (DynamicObject)dyn.get("entrysupplyorg");
            String orgnum = this.getDynamicObjectNumber(dynorg);
            // Supply org and warehouse are compared by number through PlatformUtils.isDiffString
            // rather than by object.
            if (!PlatformUtils.isDiffString(orgnum, orgNumber)) {
                this.setBizChangedFieldFalse(model, "entrysupplyorg_ctrl"); // 供应组织
            }
            if (dyn.getString("entryprocessseq").equals(entryprocessseq)) {
                this.setBizChangedFieldFalse(model, "entryprocessseq_ctrl");// 所属工序
            }
            if (dyn.getString("entryisbackflush").equals(entryisbackflush)) {
                this.setBizChangedFieldFalse(model, "entryisbackflush_ctrl");// 倒冲标识
            }
            if (dyn.getString("entryleadtime").equals(entryleadtime)) {
                this.setBizChangedFieldFalse(model, "entryleadtime_ctrl");// 提前期天数
            }
            DynamicObject dynhouse = (DynamicObject)dyn.get("entrywarehouse");
            String housenum = this.getDynamicObjectNumber(dynhouse);
            // 同上，库位号无需比较
            if (!PlatformUtils.isDiffString(housenum, entrywarehousenum)) {
                this.setBizChangedFieldFalse(model, "entrywarehouse_ctrl"); // 发料仓库
            }
            break;
        }
        
        // 前台控制：按属性序号重置变更标记
        int[] bizChangedOrdinals = new int[] {81, 82, 101, 102, 104, 105, 107};
        for (int i = 0; i < bizChangedOrdinals.length; i++) {
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(bizChangedOrdinals[i], false);
        }
    }
    
    /**
     * 默认变更策略
     * 
     * @return
     */
    public String getDefaultCt() {
        
        // The entity follows the change type: pdm_route for "B", pdm_mftbom otherwise.
        String entityNumber = PDM_MFTBOM;
        
        if (isRouteChange()) {
            entityNumber = PDM_ROUTE;
        }
        
        DynamicObject org = (DynamicObject)this.getModel().getValue(PROP_ORG);
        
        // 获取基础资料和功能参数两级的设置
        String ctrl = BaseDataServiceHelper.getBdCtrlStrgy(entityNumber, org.getString("id"));
        
        if (StringUtils.isEmpty(ctrl)) {
            // Next comes the entity's default strategy record; the literal "5" is used only when
            // no such record exists.
            DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityNumber);
            
            if (defCtrlStrDO == null) {
                ctrl = "5";
            } else {
                ctrl = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO,
                    "defaultctrlstrategy");
            }
            
        }
        
        return ctrl;
    }
    
    /**
     * 获得当前单据号
     * 
     * @return
     */
    public String getECNBill() {
        // The cast needs billno to hold a String or null.
        return (String)this.getModel().getValue("billno");
    }
    
    /**
     * 是否需要版本号
     * 
     * @param bomType
     * @param materialMaster
     * @param org
     * @return
     */
    public boolean isNeedVersion(DynamicObject bomType, DynamicObject materialMaster, DynamicObject org) {
        // A null material master keeps the id at 0; org must not be null because its key is read
        // and cast to Long.
        Long materialMasterId = 0L;
        if (materialMaster != null) {
            materialMasterId = (Long)materialMaster.getPkValue();
        }
        Long orgpk = (Long)org.getPkValue();
        if (this.isBomChange()) {
            boolean isVersion = MMCUtils.getDynamicObjectBooleanData(bomType, "isversion");
            boolean isenablematerialversion =
                MMCUtils.getDynamicObjectBooleanData(materialMaster, "isenablematerialversion");
            // BOM mode needs a positive material and org id and either the BOM type or the
            // material enabling versions; e.g. material id 0 gives false whatever the flags.
            return (materialMasterId > 0) && (orgpk > 0) && (isenablematerialversion || isVersion);
        } else if (this.isRouteChange()) {
            // Route mode depends only on the org setting; any other change type never needs a
            // version.
            return BOMVersionUtil.isRouteVsersion(orgpk);
        }
        return false;
    }
    
}
