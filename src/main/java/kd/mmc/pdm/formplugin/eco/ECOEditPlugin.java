/*
 * Drives an engineering change form whose product rows ("pentry") each own a child change record,
 * a BOM or a route depending on the change type, edited in a child page shown in the "entryinfo"
 * container. Child records live in the page cache as serialized strings keyed by their id.
 * "mmc_pdm_selectbomid" names the row's record now shown, "mmc_eco_entryinfo" holds the child page
 * id, and "lastindex" plus "lastindexchangetype" remember the last clicked row. Clicking a row
 * flushes the outgoing child page into the cache before the next one opens. Field edits sync the
 * row, child page and cache, sometimes through confirm dialogs. Save or submit gathers every
 * cached record and saves it before the bill operation runs.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * EC变更方案-单据插件
 */

public class ECOEditPlugin extends ECOBaseEditPlugin
        implements RowClickEventListener, BeforeF7SelectListener {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(ECOEditPlugin.class);


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs event) {
        // The base handling runs first; everything below only refreshes toolbar visibility, cache
        // keys and the child page after the operation.
        super.afterDoOperation(event);

        final IFormView fv = this.getView();

        final IPageCache pc = this.getPageCache();

        final String opKey = event.getOperateKey();

        // Without an operation key none of the key comparisons below can match, so the method
        // stops here.
        if (MMCUtils.isEmptyString(opKey)) {
            return;
        }

        // Only a successful result reaches the refresh logic; a failed save or submit leaves the
        // cached child records and the open child page as they were.
        if ((event.getOperationResult() == null) || !event.getOperationResult().isSuccess()) {
            return;
        }

        // 上一笔明细/下一笔明细/新建/复制 -> 显示明细操作栏
        // 提交/撤销提交/审核/反审核 -> 显示明细操作栏
        if (opKey.equalsIgnoreCase("nextpentry") || opKey.equalsIgnoreCase("prevpentry") ||
                opKey.equalsIgnoreCase("new") || opKey.equalsIgnoreCase("copy") ||
                opKey.equalsIgnoreCase("submit") || opKey.equalsIgnoreCase("unsubmit") ||
                opKey.equalsIgnoreCase("audit") || opKey.equalsIgnoreCase("unaudit")) {
            // The product row add and delete buttons follow isViewStatus(): hidden when it reports
            // true, shown otherwise, so paging, new, copy and the status operations all
            // re-evaluate them.
            fv.setVisible(!this.isViewStatus(), "acptbi_pentry_new", "acptbi_pentry_delete");
            // After submit or unsubmit the remembered last row is dropped. Without this,
            // entryRowClick would treat a click on that same row as a repeat click and return
            // without reopening the child page.
            if (opKey.equalsIgnoreCase("submit") || opKey.equalsIgnoreCase("unsubmit")) {
                String lastindex = pc.get("lastindex");
                if (StringUtils.isNotEmpty(lastindex)) {
                    pc.remove("lastindex");
                    pc.remove("lastindexchangetype");
                }
                // The selected child id is dropped too, so checkChildIsChange sees no selection
                // and lets the next showEcobomPage call open a page.
                String selectbomid = pc.get("mmc_pdm_selectbomid");
                if (StringUtils.isNotEmpty(selectbomid)) {
                    pc.remove("mmc_pdm_selectbomid");
                }
                fv.updateView();
            }
        }


        // A save refreshes the whole form first, so values written during beforeDoOperation appear
        // before the child page is rebuilt.
        if (opKey.equalsIgnoreCase("save")) {
            fv.updateView();
        }

        // After a save the child page is reopened, unless the "skipCheck" cache key is set.
        // Clearing "childChange" stops checkChildChange from warning about edits that were just
        // saved.
        if (opKey.equalsIgnoreCase("save") &&
                StringUtils.isEmpty(this.getPageCache().get("skipCheck"))) {
            // 保存时判断
            this.getPageCache().remove("childChange");
            String selectbomid = pc.get("mmc_pdm_selectbomid");
            // checkChange is false, so the child page is reopened even when checkChildIsChange
            // would report nothing changed.
            this.showEcobomPage(selectbomid, OperationStatus.ADDNEW, false);
        }

        // Audit and submit reopen the child page in view status, using the selected child id as
        // the primary key to load.
        if (opKey.equalsIgnoreCase("audit") || opKey.equalsIgnoreCase("submit")) {
            String selectbomid = pc.get("mmc_pdm_selectbomid");
            this.showEcobomPage(selectbomid, OperationStatus.VIEW, false);

            if (opKey.equalsIgnoreCase("audit")) {
                // Only audit hands the operation event and this view to
                // ECNAfterAuditUtils.throwMsg, after the child page has been reopened.
                ECNAfterAuditUtils.throwMsg(event,getView());
            }
        }

    }

    @Override
    public void afterLoadData(final EventObject event) {
        super.afterLoadData(event);
        // Applies the same add and delete button visibility rule as afterDoOperation, once the
        // bill data has been loaded.
        this.getView().setVisible(!this.isViewStatus(), "acptbi_pentry_new", "acptbi_pentry_delete");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs event) {
        // Child records are saved from this handler, ahead of the bill's own save or submit.
        super.beforeDoOperation(event);

        // 事件源
        final Object srcObj = event.getSource();

        // 事件操作按钮
        final AbstractOperate srcAO = srcObj == null ? null :
                (srcObj instanceof AbstractOperate ? (AbstractOperate) srcObj : null);

        // 事件操作Key判断
        final String opKey = srcAO == null ? null : srcAO.getOperateKey();

        if (MMCUtils.isEmptyString(opKey)) {
            return;
        }

        // Here only save and submit persist the child records; every other operation passes
        // through untouched.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            final IFormView fv = this.getView();
            final IDataModel dm = fv.getModel();
            final IPageCache pc = this.getPageCache();
            final DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
            String serialiationCacheType = this.getSerialiationCacheType();

            DynamicObjectCollection pentry = dm.getEntryEntity("pentry");

            // The ids from getEcoBomIdSet are used only to preload the child records already
            // stored, so each row can be matched against its stored copy.
            Set<Long> ecoBomIdSet = this.getEcoBomIdSet();

            // The open child page is written into the cache first and returned, so the selected
            // row uses its live edits rather than the older cached string.
            DynamicObject currentEcoBom = this.putModelToCache();

            // Sized to the row count, because each product row adds at most one child record.
            List<DynamicObject> saveDataList = new ArrayList<>(pentry.size());

            Map<Long, DynamicObject> existEcoBomMap = new HashMap<Long, DynamicObject>(16);

            if (!ecoBomIdSet.isEmpty()) {
                // A blank object of the child entity for the current change type is created only
                // to supply its DynamicObjectType to the batch load.
                DynamicObject ecoBomDy = ORM.create()
                        .newDynamicObject(this.getEcoEntityByChangeType());
                DynamicObject[] dyColl = BusinessDataServiceHelper.load(ecoBomIdSet.toArray(),
                        ecoBomDy.getDynamicObjectType());
                // The loaded records are indexed by id; the map is then passed to
                // setEcoDataByPentry for every row.
                if (dyColl != null && dyColl.length > 0) {
                    for (int i = 0; i < dyColl.length; i++) {
                        existEcoBomMap.put(dyColl[i].getLong("id"), dyColl[i]);
                    }
                }
            }

            // Each row's child record comes from the live object when the ids match, else from the
            // cached string for that id. Rows with neither add nothing to saveDataList.
            for (DynamicObject dynamicObj : pentry) {
                Long ecobomid = this.getEcoBomId(dynamicObj);
                DynamicObject fmmEcobom = null;
                if ((currentEcoBom != null) && ecobomid.equals(currentEcoBom.getLong("id"))) {
                    fmmEcobom = currentEcoBom;
                } else {
                    String ecobomStr = pc.get(String.valueOf(ecobomid));
                    if (StringUtils.isNotEmpty(ecobomStr)) {
                        // The string is decoded with the same cache type used when it was written;
                        // every put and get in this class goes through getSerialiationCacheType().
                        fmmEcobom = ECNLocalCacheUtils
                                .deSerializeFromBase64(ecobomStr, serialiationCacheType);
                    }
                }

                if (fmmEcobom != null) {
                    saveDataList.add(this.setEcoDataByPentry(dynamicObj,
                            fmmEcobom, existEcoBomMap));
                }
            }

            // doSecondSaveDeal runs after the records have been gathered and before anything is
            // written.
            this.doSecondSaveDeal();

            if (!saveDataList.isEmpty()) {
                // For a BOM change the list is replaced by the result of setSubMaterial, with the
                // header org, before saving.
                if (this.isBomChange()) {
                    saveDataList = this.setSubMaterial(saveDataList, org);
                }

                // All gathered child records are written in a single save call; nothing is saved
                // when no row had a live or cached record.
                SaveServiceHelper
                        .save(saveDataList.toArray(new DynamicObject[saveDataList.size()]));
            }
        }
    }

    /**
     * 保存编辑层面数据到pagecache中
     */
    public DynamicObject putModelToCache() {
        // Flushes the open child page into the cache under the selected child id and returns the
        // merged record. Returns null when no child page is recorded, its model is not loaded, or
        // no child id is selected.
        final IFormView fv = this.getView();

        final IPageCache pc = this.getPageCache();

        String entrypageid = pc.get("mmc_eco_entryinfo");

        // No child page id means nothing has been shown yet, so there is nothing to flush.
        if (StringUtils.isEmpty(entrypageid)) {
            return null;
        }

        DynamicObject currentEcoBom = null;

        DynamicObjectCollection dycol = null;

        IDataModel ebomDM = fv.getView(entrypageid).getModel();

        // A child page that is still loading cannot be read: a tip is shown and null is returned,
        // so beforeDoOperation falls back to the cached copies for every row.
        if (ebomDM == null || ebomDM.isDataLoaded() == false) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u9875\u9762\u7f13\u5b58\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                            "ECOEditPlugin_26",
                            "mmc-pdm-formplugin", new Object[0]));
            return null;
        }

        String subEntryNumber = this.getSubEntryNumber();
        dycol = ebomDM.getEntryEntity(subEntryNumber);

        // The child page keeps the product row number in "productno"; an empty value skips the
        // version control lookup below.
        String seq = ebomDM.getValue("productno").toString();

        String ecobomid = pc.get("mmc_pdm_selectbomid");

        String serialiationCacheType = this.getSerialiationCacheType();

        boolean isBomChange = this.isBomChange();

        boolean isRouteChange = this.isRouteChange();

        DynamicObject fmmEcobom = null;

        // Without a selected child id nothing is flushed and null is returned, even though the
        // child page exists.
        if (StringUtils.isNotEmpty(ecobomid)) {
            String fmmEcobomStr = pc.get(ecobomid);
            // 缓存已缓存ecobom
            if (StringUtils.isNotEmpty(fmmEcobomStr)) {
                fmmEcobom = ECNLocalCacheUtils
                        .deSerializeFromBase64(fmmEcobomStr, serialiationCacheType);
                if (fmmEcobom != null) {
                    // The cached record takes the live component collection. Route changes also
                    // take the displayed sub entry, "entryentity" and "relentryentity"; BOM
                    // changes take "copentry".
                    fmmEcobom.set(subEntryNumber, dycol);
                    if (isRouteChange) {
                        fmmEcobom.set(this.getShowSubEntryNumber(),
                                ebomDM.getEntryEntity(this.getShowSubEntryNumber()));
                        fmmEcobom.set("entryentity", ebomDM.getEntryEntity("entryentity"));
                        fmmEcobom.set("relentryentity", ebomDM.getEntryEntity("relentryentity"));
                    } else if (isBomChange) {
                        fmmEcobom.set("copentry", ebomDM.getEntryEntity("copentry"));
                    }

                    // The row number is parsed into an int for getControlVersion. An empty number
                    // gives an empty control, which never equals "D".
                    String contVersion = "".equals(seq) ? ""
                            : this.getControlVersion(Integer.parseInt(seq));

                    // Header fields are copied back only for BOM rows under version control "D";
                    // under any other control the cached header values stay as they were.
                    if (isBomChange && "D".equals(contVersion)) {
                        // 基本信息
                        fmmEcobom.set("group", ebomDM.getValue("group")); // 组
                        fmmEcobom.set("yieldrate", ebomDM.getValue("yieldrate")); // 产出率
                        fmmEcobom.set("configuredcode",
                                ebomDM.getValue("configuredcode")); // 配置代码
                        //联产品
                        fmmEcobom.set("iscoproduct", ebomDM.getValue("iscoproduct"));
                        fmmEcobom.set("wbs", ebomDM.getValue("wbs"));
                    }
                    // Route changes always copy the header fields back, whatever the version
                    // control.
                    if (isRouteChange) {
                        // 基本信息
                        fmmEcobom.set("ismainprocess", ebomDM.getValue("ismainprocess"));
                        fmmEcobom.set("fremark", ebomDM.getValue("fremark"));
                        fmmEcobom.set("routereplace", ebomDM.getValue("routereplace"));
                        fmmEcobom.set("wbs", ebomDM.getValue("wbs"));
                        fmmEcobom.set("fremark", ebomDM.getValue("fremark"));
                    }

                    // The merged record is written back under the same id, so the cache holds the
                    // latest edits for the selected child id.
                    pc.put(ecobomid,
                            ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType));

                    currentEcoBom = fmmEcobom;
                }
            }

            // When nothing was cached, or the cached string decoded to null, the child page's
            // whole data entity becomes the cached record for that id.
            if (fmmEcobom == null) {
                // 缓存无ECOBOM，直接加载EcoBOM子页面数据
                DynamicObject ebomObj = ebomDM.getDataEntity(true);
                pc.put(ecobomid, ECNLocalCacheUtils
                        .serializeToBase64(ebomObj, serialiationCacheType));
                currentEcoBom = ebomObj;
            }
        }

        return currentEcoBom;
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        // 字段行索引
        final int rowIndex = event.getRow();

        final IDataEntityProperty srcDEP = event.getProperty();

        final String srcDEPName = srcDEP == null ? null : srcDEP.getName();

        if (MMCUtils.isEmptyString(srcDEPName)) {
            return;
        }

        // Each lookup field has its own filter builder. A negative row index means the lookup was
        // not opened from a product row, so it gets no extra filtering.
        if ("pentrynewversion".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            // 产品新基准版本
            this.createBomVersionf7(event);
        }

        if ("pentrybom".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            // 参考BOM
            this.createBomf7(event);
        }
        if ("bomtype".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            // BOM类型
            this.createBomTypef7(event);
        }
        if ("proentrymaterialid".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            // 产品
            this.createProEntryMaterialIdf7(event);
        }

        if ("pentryroute".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            // 参考工艺路线
            this.createRoutef7(event);
        }

        if ("pentrynewrtversion".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            this.createRouteVersionf7(event);
        }
        if ("ecotype".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            this.createEcoTypef7(event);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        // Handles lookup lists closed with a selection: the action id names the source ("pdm_bom",
        // "bd_materialinfo", "pdm_route") set by the close callbacks in the F7 builders.
        super.closedCallBack(event);

        final IFormView fv = this.getView();

        final IDataModel dm = fv.getModel();

        // afdm is passed to setEntryValue as its data model. It is null when the model is not an
        // AbstractFormDataModel.
        final AbstractFormDataModel afdm =
                dm instanceof AbstractFormDataModel ? (AbstractFormDataModel) dm : null;

        // ActionId回调
        final String actID = event.getActionId();

        // 返回数据
        final Object returnDataObj = event.getReturnData();

        // ListSelectedRowCollection返回类型
        final ListSelectedRowCollection returnLSRC =
                returnDataObj instanceof ListSelectedRowCollection ?
                        (ListSelectedRowCollection) returnDataObj : null;

        // 返回类型数值
        final int returnLSRCSize = (returnLSRC == null) || returnLSRC.isEmpty() ? 0
                : returnLSRC.size();

        // A callback without an action id or without return data carries nothing to apply.
        if (MMCUtils.isEmptyString(actID) || (returnDataObj == null)) {
            return;
        }

        // 物料BOM单据标识
        if ("pdm_bom".equalsIgnoreCase(actID) && (returnLSRCSize > 0)) {

            // BOM单据-主键集合
            List<Long> returnBOMPKList = this.getIdFromReturnValue(returnLSRC);
            // 对BOM ID 去重
            if (!this.checkReturnIdIsExists(new HashSet<Long>(returnBOMPKList),
                    "pentrybom")) {
                return;
            }
            if (MMCUtils.isEmptyList(returnBOMPKList)) {
                return;
            }
            // Loads only the reference BOM fields that the product row and the child page need.
            final String selectProperties =
                    "id,createorg,number,type,type.purpose,version,material,materialid,ecn,auxproperty,ecn.number,optioncontrol";
            DynamicObject[] bomDOs = BusinessDataServiceHelper
                    .load("pdm_mftbom", selectProperties,
                            new QFilter[] {new QFilter("id", "in",
                                    returnBOMPKList)});
            if (MMCUtils.isEmptyArray(bomDOs)) {
                return;
            }

            // 动态模型初始化开始
            dm.beginInit();

            Long tempPk = null;
            final EntryGrid grid = (EntryGrid) fv.getControl("pentry");
            int[] selectRows = grid.getSelectRows();
            DynamicObject bomType = null;
            final Date validdate = new Date();
            DynamicObject defEcoType = this.getDefaultEcoType();

            // The outer loop keeps the order the user picked the ids in; the inner loop finds the
            // loaded BOM with that id.
            for (final Long id : returnBOMPKList) {

                for (final DynamicObject bomDO : bomDOs) {

                    Object bomPKObj = bomDO.getPkValue();

                    Long bomPK = Long.parseLong(bomPKObj.toString());
                    if (bomPK.equals(id)) {
                        bomType = bomDO.getDynamicObject("type");
                        Long bomTypeId = bomType.getLong("id");

                        // 参考BOM -> 产品分录 -> PL号、产品
                        DynamicObject bomMaterialDO = MMCUtils
                                .getDynamicObjectDynamicObjectData(bomDO, "material");
                        Long bomMaterialPK = ECNUtil.getDynamicObjectId(bomMaterialDO);

                        // 参考BOM -> 产品分录 -> 基准版本
                        DynamicObject bomVersionDO = MMCUtils
                                .getDynamicObjectDynamicObjectData(bomDO, "version");
                        Long bomVersionPK = ECNUtil.getDynamicObjectId(bomVersionDO);

                        // 参考BOM -> 产品分录 -> ECN
                        DynamicObject ecn = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "ecn");
                        String ECNVersion = MMCUtils.getDynamicObjectStringData(ecn, "number");

                        // 参考BOM -> 产品分录 -> 辅助属性
                        DynamicObject auxproperty = MMCUtils
                                .getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
                        Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

                        // 参考BOM -> 产品分录 -> 产品物料
                        DynamicObject bomMaterialMasterDO = MMCUtils
                                .getDynamicObjectDynamicObjectData(bomDO, "materialid");
                        Object bomMaterialMasterPKObj =
                                bomMaterialMasterDO == null ? null : bomMaterialMasterDO.getPkValue();

                        Long bomMaterialMasterPK;

                        // -1 stands in when the BOM has no master material, so the lookup and
                        // setValue below still get a Long.
                        if (bomMaterialMasterPKObj == null) {
                            bomMaterialMasterPK = -1L;
                        } else {
                            bomMaterialMasterPK = Long.parseLong(bomMaterialMasterPKObj.toString());
                        }

                        // 参考BOM -> 产品分录 -> BomMaterialPK
                        if (bomMaterialPK == null || bomMaterialPK.equals(0L)
                                || bomMaterialPK.equals(-1L)) {
                            bomMaterialDO = MaterialMftQueryHelper
                                    .getDataCacheByMaterialID(
                                            bomMaterialMasterPK,
                                            bomDO
                                                    .getDynamicObject("createorg")
                                                    .getLong("id"), null);

                            if (bomMaterialDO != null) {
                                bomMaterialPK = bomMaterialDO.getLong("id");
                            }
                        }

                        // The first matched BOM fills the selected row in place and sets tempPk.
                        // Every later match creates a new row directly below the selected row.
                        // Picking A, B, C with row 2 selected: A fills row 2, B goes to row 3,
                        // then C is inserted at row 3, giving A, C, B.
                        if (returnBOMPKList.size() != 1 && tempPk != null) {
                            final DynamicObject bill = dm.getDataEntity(true);
                            DynamicObjectCollection coll = bill.getDynamicObjectCollection("pentry");
                            DynamicObjectType entryType = coll.getDynamicObjectType();
                            // The new row is built as a detached entry object and passed to
                            // createNewEntryRow, which returns the index where it was placed.
                            DynamicObject dynobj = new DynamicObject(entryType);
                            dynobj.set("pentrybom", bomDO); // 参考BOM
                            dynobj.set("bomtype", bomDO.getDynamicObject("type")); // BOMType
                            dynobj.set("proentrymaterial", bomMaterialDO); // PL号
                            dynobj.set("proentrymaterialid", bomMaterialMasterDO); // 产品
                            dynobj.set("bomauxproperty", auxproperty); // 辅助属性
                            dynobj.set("pentryoldversion", bomVersionDO); // 原基准版本
                            // A freshly added row starts with no new version, today's valid date
                            // and the default change type.
                            dynobj.set("pentrynewversion", null);// 新基准版本
                            dynobj.set("pentryvaliddate", validdate); // 生效日期
                            dynobj.set("ecotype", defEcoType); // 变更类型
                            int seqi = dm.createNewEntryRow("pentry", selectRows[0] + 1, dynobj);
                            // The product field is locked on each row filled from a BOM, because
                            // the BOM decides the product.
                            fv.setEnable(false, seqi, "proentrymaterialid");
                        } else {
                            // The selected row is filled by ids; the new version is set to 0,
                            // which clears any version chosen for the previous reference.
                            dm.setValue("pentrybom", bomPK, selectRows[0]);
                            dm.setValue("bomtype", bomTypeId, selectRows[0]);
                            dm.setValue("proentrymaterial", bomMaterialPK, selectRows[0]);
                            dm.setValue("proentrymaterialid", bomMaterialMasterPK, selectRows[0]);
                            dm.setValue("bomauxproperty", auxpropertyPK, selectRows[0]);
                            dm.setValue("pentryecn", ECNVersion, selectRows[0]);
                            dm.setValue("pentryoldversion", bomVersionPK, selectRows[0]);
                            dm.setValue("pentrynewversion", Long.valueOf(0L), selectRows[0]);
                            fv.setEnable(false, selectRows[0], "proentrymaterialid");
                            tempPk = bomPK;
                        }

                    }
                }
            }

            // 动态模型初始化结束
            dm.endInit();

            // Only the product grid is refreshed, because every change was made inside init and
            // nothing has reached the client yet.
            fv.updateView("pentry");

            // productEntryShow copies the selected row into the child page and empties its
            // entries. updateCacheBom then builds and caches a new child record for that row.
            // setVersionIsLock(-1) re-checks every row's new version lock.
            this.productEntryShow(selectRows[0]);

            this.updateCacheBom(selectRows[0]);

            this.setVersionIsLock(-1);

        }

        // 产品物料单据标识
        if ("bd_materialinfo".equalsIgnoreCase(actID) && (returnLSRCSize > 0)) {
            // 控件描述，主键值返回对象
            final ListSelectedRow returnLSR = returnLSRC.get(0);
            // Only the first chosen material is used; -1 stands in when the row has no primary
            // key.
            Object returnPKObj = returnLSR.getPrimaryKeyValue();
            Long returnPK;
            if (returnPKObj == null) {
                returnPK = -1L;
            } else {
                returnPK = Long.parseLong(returnPKObj.toString());
            }

            EntryGrid grid = (EntryGrid) this.getView().getControl("pentry");
            final int[] selectRows = grid.getSelectRows();
            // Set outside init, so the proentrymaterialid change handler runs and applies its
            // checks and cache updates.
            this.getModel().setValue("proentrymaterialid", returnPK, selectRows[0]);
        }

        // 工艺路线单据标识
        if ("pdm_route".equalsIgnoreCase(actID) && (returnLSRCSize > 0)) {
            // 参考工艺路线
            // 工艺路线单据-主键
            List<Long> returnRoutePKList = this.getIdFromReturnValue(returnLSRC);
            // 对工艺路线 ID 去重
            if (!this.checkReturnIdIsExists(new HashSet<Long>(returnRoutePKList),
                    "pentryroute")) {
                return;
            }

            if (MMCUtils.isEmptyList(returnRoutePKList)) {
                return;
            }

            // 工艺路线单据-数组
            final String selectProperties =
                    "id,createorg,number,name,routeversion,ismainprocess,processtype,material,auxproperty,wbs";
            DynamicObject[] routeDOs = BusinessDataServiceHelper
                    .load("pdm_route", selectProperties,
                            new QFilter[] {new QFilter("id", "in",
                                    returnRoutePKList)});

            if (MMCUtils.isEmptyArray(routeDOs)) {
                return;
            }
            // 动态模型初始化开始
            dm.beginInit();

            Long tempPk = null;
            final EntryGrid grid = (EntryGrid) fv.getControl("pentry");
            int[] selectRows = grid.getSelectRows();
            final Date validdate = new Date();
            DynamicObject defEcoType = this.getDefaultEcoType();

            for (final Long id : returnRoutePKList) {
                for (final DynamicObject routeDO : routeDOs) {
                    // The route primary key is cast straight to Long and compared with the picked
                    // id.
                    if (((Long) routeDO.getPkValue()).equals(id)) {

                        // Same insertion rule as for BOMs: the first match fills the selected row;
                        // each later one goes into a single row appended just below it.
                        if (returnRoutePKList.size() != 1 && tempPk != null) {
                            int[] appendRows = dm.appendEntryRow("pentry", selectRows[0] + 1, 1);
                            int rowIndex = appendRows[0];
                            this.setEntryValue(routeDO, rowIndex, validdate, defEcoType, afdm, fv);

                        } else {
                            this.setEntryValue(routeDO, selectRows[0], validdate, defEcoType, afdm,
                                    fv);
                            tempPk = (Long) routeDO.getPkValue();
                        }
                    }
                }
            }
            // 动态模型初始化结束
            dm.endInit();

            fv.updateView("pentry");

            // As in the BOM branch, the child page, the cached record and the version locks are
            // refreshed for the selected row only.
            this.productEntryShow(selectRows[0]);

            this.updateCacheBom(selectRows[0]);

            this.setVersionIsLock(-1);

        }
    }

    /**
     * 按参考工艺路线设置产品分录行
     *
     * @param routeDO
     * @param rowIndex
     * @param validdate
     * @param defEcoType
     */
    private void setEntryValue(final DynamicObject routeDO, int rowIndex, final Date validdate,
            final DynamicObject defEcoType, final IDataModel dm, final IFormView fv) {
        // Fills one product row from a route. The production material is looked up with the header
        // org, whereas the BOM branch uses the BOM's creating org.
        final DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        final DynamicObject materialDO =
                MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "material");
        final Long routeMaterialMasterPK = ECNUtil.getDynamicObjectId(materialDO);
        final DynamicObject materialMftDo = MaterialMftQueryHelper.getDataCacheByMaterialID(
                routeMaterialMasterPK, org.getLong("id"), null);
        final DynamicObject routeVersionDO =
                MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "routeversion");
        final Long routeVersionPK = ECNUtil.getDynamicObjectId(routeVersionDO);
        final DynamicObject auxproperty =
                MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "auxproperty");
        final Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

        dm.setValue("pentryroute", routeDO.getPkValue(), rowIndex);
        dm.setValue("pentryroutename", routeDO.getString("name"), rowIndex);
        // 0 is written when the master material has no production record, leaving that cell empty.
        dm.setValue("proentrymaterial", materialMftDo == null ? Long.valueOf(0L) : materialMftDo.getPkValue(),
                rowIndex);
        dm.setValue("proentrymaterialid", routeMaterialMasterPK, rowIndex);
        dm.setValue("bomauxproperty", auxpropertyPK, rowIndex);
        dm.setValue("pentryoldrtversion", routeVersionPK, rowIndex);
        // The new route version is reset to 0 because it belonged to the previously referenced
        // route.
        dm.setValue("pentrynewrtversion", Long.valueOf(0L), rowIndex);
        dm.setValue("pentryvaliddate", validdate, rowIndex);
        // With no default change type, the row keeps whatever type it already had.
        if (defEcoType != null) {
            dm.setValue("ecotype", defEcoType.getPkValue(), rowIndex);
        }
        // The product is locked on rows filled from a route.
        fv.setEnable(false, rowIndex, "proentrymaterialid");
    }

    /**
     * 更新缓存BOM信息
     *
     * @param rowIndex
     */
    private void updateCacheBom(int rowIndex) {
        // Builds a new child record for a product row, caches it and makes it the selected one.
        // Rows under neither change type are ignored.
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();
        final IPageCache pc = fv.getPageCache();

        final DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", rowIndex);

        DynamicObject ecobom;

        String serialiationCacheType = this.getSerialiationCacheType();
        // The row's current child id goes to the generator; the id actually used is read back from
        // the generated record below.
        Long ecoBomId = this.getEcoBomId(entryDO);
        if (this.isBomChange()) {
            // 生成ECOBOM
            ecobom = this.genEcoBOMByPEntry(entryDO, rowIndex, ecoBomId);
        } else {
            // With neither a BOM nor a route change there is no child entity to build, so nothing
            // is cached.
            if (!this.isRouteChange()) {
                return;
            }
            ecobom = this.genEcoRouteByPEntry(entryDO, rowIndex, ecoBomId);
        }
        String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecobom, serialiationCacheType);

        // Reading the id back from the record keeps the cache key, the selected id and the row's
        // id fields the same value.
        ecoBomId = ecobom.getLong("id");

        // 记录BOM-ID
        pc.put("mmc_pdm_selectbomid", String.valueOf(ecoBomId));
        // 存入BOM数据
        pc.put(String.valueOf(ecoBomId), ecobomJson);

        // 回写分录的ECO标识
        dm.beginInit();
        if (this.isBomChange()) {
            dm.setValue("ecobomid", ecoBomId, rowIndex);
            // ebomid不为0说明存在数据
            dm.setValue("ecobomdata", ecoBomId, rowIndex);
        } else if (this.isRouteChange()) {
            dm.setValue("ecorouteid", ecoBomId, rowIndex);
            // ebomid不为0说明存在数据
            dm.setValue("ecoroutedata", ecoBomId, rowIndex);
        }
        dm.endInit();
        // Shows a new child page; with checkChange true it is skipped when the open key string has
        // not changed.
        this.showEcobomPage("", OperationStatus.ADDNEW, true);
    }

    /**
     * 显示产品分录信息
     *
     * @param seqIndex
     */
    private void productEntryShow(int seqIndex) {
        final IFormView fv = this.getView();

        final EntryGrid grid = (EntryGrid) fv.getControl("pentry");
        // The row is selected in the grid first, so later grid-based lookups such as createBomf7
        // see it as the selected row.
        grid.selectRows(seqIndex);

        // 动态模型分录对象
        final DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", seqIndex);

        // 序号
        final String seq = entryDO.getString("seq");

        final DynamicObject material =
                MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterial");

        final Object materialObject = material == null ? null : material.getPkValue();

        // Falls back to 0 when the production material key is missing or is not a Long.
        final Long materialId = materialObject == null ? 0L
                : (materialObject instanceof Long ? (Long) materialObject : 0L);
        // 产品-物料

        final DynamicObject materialDO =
                MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterialid");

        // 产品物料-标识-长整型
        final Long materialMasterId = (Long) materialDO.getPkValue();

        final DynamicObject baseunitDO =
                MMCUtils.getDynamicObjectDynamicObjectData(materialDO, "baseunit");

        // The child page is reached through the page id cached when showEcobomPage opened it.
        final String pageid = fv.getPageCache().get("mmc_eco_entryinfo");

        // 子页面编辑视图
        final IFormView efv = fv.getView(pageid);

        // BOM changes fill the child header from the row's reference BOM: number, version, option
        // control, co-product flag and wbs.
        if (this.isBomChange()) {
            final DynamicObject pentrybom =
                    MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrybom");

            final String bomnumber =
                    pentrybom == null ? null : MMCUtils
                            .getDynamicObjectStringData(pentrybom, "number");

            // The version comes from the reference BOM, not from the row's old version column.
            final DynamicObject version =
                    MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");

            final Long versionid = this.getDynamicObjectId(version);

            // 设置ECOBOM
            efv.getModel().setValue("type", entryDO.getDynamicObject("bomtype")); // BOM类型

            // 序号productno
            efv.getModel().setValue("productno", seq);
            // 编码number
            efv.getModel().setValue("number", bomnumber);
            // 产品material
            efv.getModel().setValue("material", materialId);
            // 产品materialid
            efv.getModel().setValue("materialid", materialMasterId);
            // 基准版本version
            efv.getModel().setValue("version", versionid);
            // 选配标识
            efv.getModel().setValue("optioncontrol",
                    MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));
            // 联产品
            efv.getModel().setValue("iscoproduct",
                    MMCUtils.getDynamicObjectBooleanData(pentrybom, "iscoproduct"));
            DynamicObject wbs =
                    MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "wbs");
            efv.getModel().setValue("wbs", wbs);

        } else if (this.isRouteChange()) {
            final DynamicObject pentryRoute =
                    MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentryroute");

            final DynamicObject version =
                    MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentryoldrtversion");

            final Long versionid = this.getDynamicObjectId(version);
            final DynamicObject auxproperty =
                    MMCUtils.getDynamicObjectDynamicObjectData(pentryRoute, "auxproperty");

            final Long auxpropertyPK = this.getDynamicObjectId(auxproperty);
            // 处理对象
            efv.getModel().setValue("processtype",
                    pentryRoute.getString("processtype"));
            // 序号productno
            efv.getModel().setValue("productno", seq);
            // 编码number
            efv.getModel().setValue("number", pentryRoute.getString("number"));
            // 名称name
            efv.getModel().setValue("name", pentryRoute.getString("name"));
            // 基准版本routeversion
            efv.getModel().setValue("routeversion", versionid);
            // 主工艺
            efv.getModel().setValue("ismainprocess", pentryRoute.get("ismainprocess"));
            // 可替换
            efv.getModel().setValue("routereplace", pentryRoute.get("routereplace"));
            // 备注
            efv.getModel().setValue("fremark", pentryRoute.get("fremark"));

            // 产品
            efv.getModel()
                    .setValue(
                            "material",
                            materialMasterId);
            // 单位
            efv.getModel().setValue("unit", baseunitDO.getPkValue());
            // 辅助属性
            efv.getModel().setValue("auxproperty", auxpropertyPK);
            // wbs is copied only when the route object carries that property, so routes loaded
            // without it leave the child value alone.
            if (pentryRoute.containsProperty("wbs")) {
                efv.getModel().setValue("wbs", pentryRoute.get("wbs"));
            }

            // Route wbs stays editable only when the row's version control is "D".
            this.setWbsEnable(this.getModel(), seqIndex, efv);
        }

        String subEntrys = this.getSubEntryNumber();
        IDataModel subdm = efv.getModel();

        // After the header is filled, every component row is removed, plus "copentry" for BOMs, so
        // the child page starts with empty lists.
        this.deleteSubEntrys(efv, subdm, subEntrys);

        if (this.isBomChange()) {
            this.deleteSubEntrys(efv, subdm, "copentry");
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        // Runs after a confirm dialog closes; the callback id picks which pending change to apply
        // or revert.
        super.confirmCallBack(event);

        final IFormView fv = this.getView();

        final IDataModel dm = fv.getModel();

        final IPageCache pc = this.getPageCache();

        // 回调标识
        final String callBackID = event.getCallBackId();

        if (MMCUtils.isEmptyString(callBackID)) {
            return;
        }

        // 结果Y N C
        final MessageBoxResult mbr = event.getResult();

        if (mbr == null) {
            return;
        }

        // Valid date dialog: propertyChanged stored the old date as epoch milliseconds and the row
        // index before asking.
        if ("pentryvaliddate".equals(callBackID)) {
            String validDataStr = pc.get("pentryvaliddate");
            Date validData = MMCUtils.isEmptyString(validDataStr) ? null :
                    new Date(Long.parseLong(validDataStr));
            String rowStr = pc.get("pentryvaliddate-row");
            int row = rowStr == null ? -1 : Integer.parseInt(rowStr);
            // Without a stored date or row there is nothing to apply or restore.
            if (validData == null || row < 0) {
                return;
            }
            // No and Cancel revert; of the remaining results only Yes or OK apply the change.
            if (mbr.compareTo(MessageBoxResult.No) != 0
                    && mbr.compareTo(MessageBoxResult.Cancel) != 0) {
                if (mbr.compareTo(MessageBoxResult.Yes) == 0
                        || mbr.compareTo(MessageBoxResult.OK) == 0) {

                    // The new date is read back from the row, where it was already written before
                    // the dialog opened.
                    Date newValidDate =
                            MMCUtils.getDataModelDateData(dm, "pentryvaliddate", row);
                    String pgid = pc.get("mmc_eco_entryinfo");
                    if (StringUtils.isNotEmpty(pgid)) {
                        IFormView efv = this.getView().getView(pgid);
                        if (efv == null) {
                            return;
                        }
                        // 子分录变更类型字段 propertyName
                        String subEntryNumber = getShowSubEntryNumber();
                        String entryModeField = getEntryModeField(subEntryNumber);
                        String acttimeField = getActtimeField(subEntryNumber);
                        String entryValidDate = getEntryValidDateField(subEntryNumber);

                        // In the displayed sub entry, mode "A" rows take the new date and modes
                        // "B", "C" and "E" are removed. The same rule runs on "copentry" for BOMs
                        // and "processentry" for routes.
                        this.deleteEntryByPentryValidate(efv, subEntryNumber, entryModeField,
                                acttimeField, entryValidDate, newValidDate);

                        if (isBomChange()) {

                            this.deleteEntryByPentryValidate(efv, "copentry", "copentrymode",
                                    "copacttime", "copentryvaliddate", newValidDate);
                        }
                        if (isRouteChange()) {
                            this.deleteEntryByPentryValidate(efv, "processentry",
                                    "entrymode", "acttime", "entryvaliddate", newValidDate);
                        }
                        efv.updateView("pentryvaliddate");
                        // The child page's changes are sent to the client, since they were made
                        // from this page's handler.
                        fv.sendFormAction(efv);
                    }
                }
            } else {
                // Cancel restores the old date through setValueWithIgnoreChange and refreshes that
                // cell.
                this.setValueWithIgnoreChange(dm, "pentryvaliddate",
                        validData, row);
                fv.updateView("pentryvaliddate", row);
            }

        } else if ("continue_close".equals(callBackID)) {
            // 6 is the key of the direct exit button in the map built by checkChildChange.
            // "closeConfirm" stops that check from prompting again when close is invoked.
            if (mbr.getValue() == 6) {
                this.getPageCache().remove("childChange");
                this.getPageCache().put("closeConfirm", "true");
                this.getView().invokeOperation("close");
            } else {
                // Choosing to go back to editing only drops the child change flag; the close was
                // already cancelled in checkChildChange.
                this.getPageCache().remove("childChange");
            }
        } else if ("ecotype".equalsIgnoreCase(callBackID)) {
            String rowStr = pc.get("ecotype-row");
            String ecotypeStr = pc.get("ecotype");
            // A missing row or a non-positive old type id means there is nothing to restore, so
            // the callback ends.
            int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
            long oldEcoTypeId =
                    StringUtils.isEmpty(ecotypeStr) ? -1L : Long.parseLong(ecotypeStr);

            if (rowIndex < 0 || oldEcoTypeId <= 0L) {
                return;
            }
            if (mbr.compareTo(MessageBoxResult.No) != 0
                    && mbr.compareTo(MessageBoxResult.Cancel) != 0) {
                String pgid = this.getPageCache().get("mmc_eco_entryinfo");
                if (StringUtils.isEmpty(pgid)) {
                    return;
                }

                IFormView efv = this.getView().getView(pgid);
                if (efv == null) {
                    return;
                }

                // 子分录变更类型字段 propertyName
                String subEntryNumber = this.getShowSubEntryNumber();

                Date pentryvaliddate =
                        (Date) dm.getValue("pentryvaliddate", rowIndex);
                DynamicObject newEcoType = (DynamicObject) dm.getValue("ecotype",
                        rowIndex);
                // Whether the new change type allows adjusting act time decides whether the act
                // time cells stay editable.
                boolean isAdjustTime = isAdjustActtime(newEcoType);

                // Act time on every row of the displayed sub entry, and of "copentry" for BOMs, is
                // set to the product row's valid date.
                this.setActtimeByPentryValidDate(efv, subEntryNumber, pentryvaliddate,
                        isAdjustTime);
                if (isBomChange()) {
                    this.setActtimeByPentryValidDate(efv, "copentry", pentryvaliddate,
                            isAdjustTime);
                }

                fv.sendFormAction(efv);
            } else {
                // Cancel puts the old change type id back through setValueWithIgnoreChange.
                this.setValueWithIgnoreChange(dm, "ecotype",
                        oldEcoTypeId, rowIndex);
                this.getView().updateView("ecotype", rowIndex);
            }
        } else if ("changetype".equals(callBackID)) {
            // Change-object dialog: Yes or OK deletes every product row and its stored child
            // records inside init.
            if (mbr.compareTo(MessageBoxResult.No) != 0
                    && mbr.compareTo(MessageBoxResult.Cancel) != 0) {

                if (mbr.compareTo(MessageBoxResult.Yes) == 0
                        || mbr.compareTo(MessageBoxResult.OK) == 0) {
                    dm.beginInit();
                    this.removeAllPEntry();
                    dm.endInit();
                    fv.updateView("pentry");
                }

            } else {
                // Cancel restores the previous change object saved in "pc_changetype". The ignore
                // flag makes propertyChanged return at once, so the restore does not open the
                // dialog again.
                String oldChangeType = pc.get("pc_changetype");
                this.getPageCache().put("isIgnoreChangeListener", "true");
                dm.setValue("changetype", oldChangeType);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }
    }

    /**
     * 根据生效日期删除明细，变更类型为A时，修改生效日期和实施日期为当前生效日期，变更类型为B、C、E的直接删除
     *
     * @param efv
     * @param subEntryNumber 子实体标识
     * @param entryModeField 子变更类型字段
     * @param acttimeField 实施日期字段
     * @param entryValidDate 生效日期字段
     * @param newValidDate 新生效日期
     */
    private void deleteEntryByPentryValidate(IFormView efv, String subEntryNumber,
            String entryModeField, String acttimeField, String entryValidDate,
            Date newValidDate) {

        // Row indexes are only collected during the scan and deleted afterwards, so the positions
        // being read stay valid.
        List<Integer> del = new ArrayList<Integer>(16);

        IDataModel ebomDM = efv.getModel();

        if (ebomDM == null) {
            return;
        }

        DynamicObjectCollection entrys = ebomDM.getEntryEntity(subEntryNumber);

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String mode = MMCUtils.getDynamicObjectStringData(entry, entryModeField);
            // Example: modes A, B, A, E take the new date on rows 0 and 2 and delete rows 1 and 3
            // in one call. Rows with any other or an empty mode are left alone.
            if (StringUtils.equals(mode, "A")) {
                ebomDM.setValue(entryValidDate, newValidDate, i);
                ebomDM.setValue(acttimeField, newValidDate, i);
            } else if (StringUtils.equals(mode, "B") || StringUtils.equals(mode, "C")
                    || StringUtils.equals(mode, "E")) {
                del.add(i);
            }
        }
        // 删除行
        if (!del.isEmpty()) {
            int[] delRows = del.stream().mapToInt(Integer::intValue).toArray();
            ebomDM.deleteEntryRows(subEntryNumber, delRows);
            // The sub entry is redrawn only when rows were deleted; the date changes on mode "A"
            // rows are not redrawn here.
            efv.updateView(subEntryNumber);
        }
    }

    /**
     * 将子页面实施时间设为生效日期，并根据是否调整实施时间设置其可编辑
     *
     * @param efv
     * @param subEntryNumber 子实体标识
     * @param pentryvaliddate 生效日期
     * @param isEditable 实施时间是否可编辑
     */
    private void setActtimeByPentryValidDate(IFormView efv, String subEntryNumber,
            Date pentryvaliddate, boolean isEditable) {
        IDataModel edm = efv.getModel();
        if (edm == null) {
            return;
        }

        // The act time field name depends on which sub entry is being updated.
        String acttimeField = getActtimeField(subEntryNumber);
        DynamicObjectCollection entrys = edm.getEntryEntity(subEntryNumber);

        // Every row gets the date whatever its mode. isEditable is passed straight through as the
        // enabled flag, so true leaves act time editable.
        for (int rowIndx = 0; rowIndx < entrys.size(); rowIndx++) {
            edm.setValue(acttimeField, pentryvaliddate, rowIndx);
            efv.setEnable(isEditable, rowIndx, acttimeField);
        }
    }


    @Override
    public void itemClick(final ItemClickEvent event) {
        // Handles the product toolbar: add at the end, delete the selected rows, or insert above
        // the selected row.
        super.itemClick(event);

        final IFormView fv = this.getView();

        final IDataModel dm = fv.getModel();

        // 菜单项Key
        final String itemKey = event.getItemKey();
        IPageCache pc = this.getPageCache();

        if (itemKey.equalsIgnoreCase("acptbi_pentry_new")) {
            // 当前新增（末尾）
            final int seqIndex = dm.createNewEntryRow("pentry");
            // A new row starts with the product locked and gets its change type and valid date
            // from dealPenrtryDate.
            fv.setEnable(false, seqIndex, "proentrymaterialid");
            // 处理变更类型和生效日期
            this.dealPenrtryDate(seqIndex);
            this.setVersionIsLock(-1);
        } else if (itemKey.equalsIgnoreCase("acptbi_pentry_delete")) {
            EntryGrid pEntryEG = (EntryGrid) this.getControl("pentry");
            AbstractGrid.GridState pEntryGS = pEntryEG == null ? null : pEntryEG.getEntryState();
            int[] pEntryRowIndexes = pEntryGS == null ? new int[0] : pEntryGS.getSelectedRows();
            // With nothing selected, a tip is shown and nothing is deleted.
            if (pEntryRowIndexes.length <= 0) {
                fv.showTipNotification(ResManager
                        .loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u4ea7\u54c1\u3002", "ECOEditPlugin_5",
                                "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            // 已删除的行数
            int count = 0;
            String serialiationCacheType = this.getSerialiationCacheType();
            Set<Long> ecoIdSet = new HashSet<Long>(16);
            for (int pEntryRowIndex : pEntryRowIndexes) {
                // Each index is shifted down by the number of rows already deleted, which assumes
                // ascending order. Selected 1 and 3: row 1 is deleted, then old row 3 is now row 2
                // and 3 - 1 = 2 is deleted.
                pEntryRowIndex = pEntryRowIndex - count;
                count++;
                DynamicObject pEntryBOMDO =
                        MMCUtils.getDataModelDynamicObjectData(dm, "pentrybom", pEntryRowIndex);
                DynamicObject pEntryRouteDO =
                        MMCUtils.getDataModelDynamicObjectData(dm, "pentryroute", pEntryRowIndex);

                // Only rows with a reference BOM or route drop their cached child records; their
                // ids are gathered for clearEhCacheData.
                if ((null != pEntryBOMDO || null != pEntryRouteDO)) {
                    DynamicObject entryRow = dm.getEntryRowEntity("pentry", pEntryRowIndex);
                    String ecobomid = entryRow.getString("ecobomid");
                    String ecoRouteid = entryRow.getString("ecorouteid");
                    if (StringUtils.isNotEmpty(ecobomid)) {
                        pc.remove(ecobomid);
                        ecoIdSet.add(Long.parseLong(ecobomid));

                    }
                    if (StringUtils.isNotEmpty(ecoRouteid)) {
                        pc.remove(ecoRouteid);
                        ecoIdSet.add(Long.parseLong(ecoRouteid));

                    }
                }
                dm.deleteEntryRow("pentry", pEntryRowIndex);
            }
            if (pEntryEG != null) {
                // The grid's remembered selection is cleared because its indexes no longer match
                // the rows.
                pEntryEG.clearEntryState();
            }
            // The remembered row and the selected id, with its cached record, are dropped so the
            // next row click starts fresh.
            String lastindex = pc.get("lastindex");
            if (StringUtils.isNotEmpty(lastindex)) {
                pc.remove("lastindex");
                pc.remove("lastindexchangetype");
            }
            String selectbomid = pc.get("mmc_pdm_selectbomid");
            if (StringUtils.isNotEmpty(selectbomid)) {
                pc.remove("mmc_pdm_selectbomid");
                pc.remove(selectbomid);
            }
            // The child page id is forgotten before showEcobomPage runs, so it does not look up
            // the previous child view.
            String entryinfo = pc.get("mmc_eco_entryinfo");
            if (StringUtils.isNotEmpty(entryinfo)) {
                pc.remove("mmc_eco_entryinfo");
            }

            // Cached data for the removed child records is also cleared from the store that
            // matches the current serialization cache type.
            this.clearEhCacheData(ecoIdSet, serialiationCacheType);

            this.showEcobomPage("", OperationStatus.ADDNEW, true);
            this.setVersionIsLock(-1);
        } else if (itemKey.equalsIgnoreCase("acptbi_pentry_insert")) {

            // 插入行到选定行
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("pentry");
            int[] selectedRows = entryGrid.getSelectRows();
            if (null == selectedRows || selectedRows.length == 0) {
                fv.showTipNotification(ResManager
                        .loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u4ea7\u54c1\u3002", "ECOEditPlugin_5",
                                "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            // The new row goes in at the first selected row, pushing it and the rows after it
            // down.
            final int seqIndex = dm.insertEntryRow("pentry", entryGrid.getSelectRows()[0]);

            fv.setEnable(false, seqIndex, "proentrymaterialid");
            // 处理变更类型和生效日期
            this.dealPenrtryDate(seqIndex);
            // 选中当前行
            entryGrid.selectRows(seqIndex);

            // 处理插入事件，更新分录
            this.dealInsertEvent(pc, fv);
            this.setVersionIsLock(-1);
        }
    }

    /**
     * 处理插入事件，更新当前分录
     *
     * @param pc
     * @param fv
     */
    private void dealInsertEvent(IPageCache pc, IFormView fv) {
        // Writes the open child page's entry collections into the selected child's cached record,
        // then clears the selection and shows a new page.
        String selectbomid = pc.get("mmc_pdm_selectbomid");
        String bomstr = pc.get(selectbomid);
        DynamicObject fmmEcobom = null;
        String serialiationCacheType = this.getSerialiationCacheType();

        // Only a child that already has a cached string is flushed; otherwise the page's edits are
        // not kept.
        if (StringUtils.isNotBlank(bomstr)) {
            fmmEcobom = ECNLocalCacheUtils
                    .deSerializeFromBase64(bomstr, serialiationCacheType);
            String pgid = pc.get("mmc_eco_entryinfo");
            IFormView efv = this.getView().getView(pgid);
            if (efv != null && efv.getModel() != null) {
                IDataModel edm = efv.getModel();
                String subEntryNumber = this.getSubEntryNumber();
                DynamicObjectCollection entrycol =
                        edm.getEntryEntity(subEntryNumber);

                // The live collections replace the cached ones in the same way as putModelToCache,
                // but no header fields are copied here.
                fmmEcobom.set(subEntryNumber, entrycol);

                if (this.isRouteChange()) {
                    fmmEcobom.set(this.getShowSubEntryNumber(),
                            edm.getEntryEntity(this.getShowSubEntryNumber()));
                    fmmEcobom.set("entryentity",
                            edm.getEntryEntity("entryentity"));
                    fmmEcobom.set("relentryentity",
                            edm.getEntryEntity("relentryentity"));
                } else if (this.isBomChange()) {
                    fmmEcobom.set("copentry",
                            edm.getEntryEntity("copentry"));
                }
                // ECOBOM数据序列化
                String fbomstr = ECNLocalCacheUtils
                        .serializeToBase64(fmmEcobom, serialiationCacheType);
                // 存PageCache
                pc.put(selectbomid, fbomstr);
            }
        }
        // The selection is dropped because the inserted row has no child record yet.
        if (StringUtils.isNotEmpty(selectbomid)) {
            pc.remove("mmc_pdm_selectbomid");
        }
        this.showEcobomPage("", OperationStatus.ADDNEW, true);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs event) {
        super.propertyChanged(event);

        // 发生变化字段
        final String propertyName = event.getProperty().getName();

        if (propertyName == null || "".equals(propertyName)) {
            return;
        }

        // 变化事件数据集
        final ChangeData[] changeDatas = event.getChangeSet();
        // Each change in the set carries its own row index and is handled on its own.
        for (final ChangeData changeData : changeDatas) {
            this.propertyChanged(propertyName, changeData);

        }


    }


    /**
     * 属性变化事件处理
     *
     * @param propertyName
     * @param propertyValue
     */
    protected void propertyChanged(final String propertyName, final ChangeData propertyValue) {
        // Other methods set "isIgnoreChangeListener" to "true" while they write fields themselves,
        // so those writes do not start another round of handling here.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        final IFormView fv = this.getView();

        final IPageCache pc = this.getPageCache();

        final IDataModel dm = fv.getModel();
        String serialiationCacheType = this.getSerialiationCacheType();
        boolean isBomChange = this.isBomChange();
        boolean isRouteChange = this.isRouteChange();
        int rowIndex = propertyValue.getRowIndex();
        Object propertyOldValueObj = propertyValue.getOldValue();

        DynamicObject propertyOldValueDO =
                propertyOldValueObj == null ? null :
                        propertyOldValueObj instanceof DynamicObject ? (DynamicObject) propertyOldValueObj : null;

        Object propertyValueObj =
                propertyValue == null ? propertyValue : propertyValue.getNewValue();

        DynamicObject propertyValueDO =
                propertyValueObj instanceof DynamicObject ? (DynamicObject) propertyValueObj : null;


        // BOM type changes matter only for BOM changes: the type is copied into the child header
        // and the row's new version lock is re-checked.
        if (propertyName.equalsIgnoreCase("bomtype")) {
            if (!isBomChange) {
                return;
            }
            Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
            // bom类型值变化同步到子页面
            this.changeSubPageType(newValue);
            this.setVersionIsLock(rowIndex);
        }
        // 参考BOM
        else if (propertyName.equalsIgnoreCase("pentrybom")) {
            if (!isBomChange) {
                return;
            }
            // A cleared reference BOM empties the row and child page and caches a new child
            // record. A new reference refills both from the BOM before caching.
            Object tempvalue = propertyValue.getNewValue();
            if (tempvalue == null) {
                // bom信息为空
                this.clearPageContent(fv, dm, rowIndex);
                this.updateCacheBom(rowIndex);
            } else {
                // 重新更新界面分录与BOM数据
                this.updateBomProductEntryShow(rowIndex, tempvalue);
                // 并更新BOM变更信息
                this.updateCacheBom(rowIndex);
            }
            this.setVersionIsLock(rowIndex);
        } else if (propertyName.equalsIgnoreCase("pentryvaliddate")) {
            // 原值
            final Date propertyOldData =
                    propertyOldValueObj instanceof Date ? (Date) propertyOldValueObj : null;

            // 新值
            Date propertyValueDate =
                    propertyValueObj instanceof Date ? (Date) propertyValueObj : null;
            // 判断当前设置值的明细行是否有参考信息数据，如果没有则不全局修改
            final DynamicObject entryRow = dm.getEntryRowEntity("pentry", rowIndex);
            // Rows without both a reference and a product are not yet linked to child data, so
            // their date changes are not propagated.
            if (isBomChange) {
                if (entryRow.get("pentrybom") == null
                        || entryRow.get("proentrymaterialid") == null) {
                    return;
                }
            }
            if (isRouteChange) {
                if (entryRow.get("pentryroute") == null
                        || entryRow.get("proentrymaterialid") == null) {
                    return;
                }
            }
            // Clearing a date is undone by writing the old date back. That write comes back here
            // as a change from empty to a date, which the next check ignores.
            if (propertyValueDate == null && propertyOldData != null) {
                // 不能修改回空值
                propertyValueDate = propertyOldData;
                dm.setValue("pentryvaliddate", propertyValueDate,
                        rowIndex);
                return;
            }
            // 从空值修改为非空值不处理
            if (propertyValueDate != null && propertyOldData == null) {
                return;
            }
            String pgid = this.getPageCache().get("mmc_eco_entryinfo");

            if (StringUtils.isEmpty(pgid)) {
                return;
            }
            IFormView efv = this.getView().getView(pgid);
            if (efv == null) {
                return;
            }
            // 子页面Model
            IDataModel edm = efv.getModel();
            if (edm == null) {
                return;
            }
            // 更新基本信息生效日期
            edm.setValue("pentryvaliddate", propertyValueDate);
            // 根据变更类型判断是否调整实施时间
            DynamicObject ecoType =
                    MMCUtils.getDataModelDynamicObjectData(dm, "ecoType", rowIndex);

            boolean adjustActTime = this.isAdjustActtime(ecoType);
            // 所有变更类型为新增的行
            List<Integer> idxs = new ArrayList<Integer>(16);
            String subEntryNumber = this.getShowSubEntryNumber();
            // idxs gets the mode "A" rows; the result is true when any row has a non-blank mode
            // other than "A".
            boolean isUpdate = this.getSubAddEntryModeRow(edm, idxs, subEntryNumber);

            List<Integer> idxs2 = new ArrayList<Integer>(16);
            boolean isUpdate2 = false;
            if (isBomChange) {
                isUpdate2 = this.getSubAddEntryModeRow(edm, idxs2, "copentry");
            }

            // When non-"A" rows exist, the user must confirm, because confirmCallBack will delete
            // them. The old date is stored as milliseconds ("0" when absent) together with the
            // row.
            if (isUpdate || isUpdate2) {
                pc.put("pentryvaliddate",
                        propertyOldData == null ? "0" : String.valueOf(propertyOldData.getTime()));
                pc.put("pentryvaliddate-row", String.valueOf(rowIndex));

                fv.showConfirm(
                        String.format(
                                ResManager.loadKDString(
                                        "\u4fee\u6539\u4ea7\u54c1\u5206\u5f55\u7b2c%s\u884c\u7684\u201c\u751f\u6548\u65e5\u671f\u201d\uff0c\u5c06\u81ea\u52a8\u5220\u9664\u8be5\u4ea7\u54c1\u5206\u5f55\u5bf9\u5e94\u7684\u975e\u65b0\u589e\u7ec4\u4ef6\u5206\u5f55\uff0c\u786e\u5b9a\u4fee\u6539\uff1f",
                                        "ECOEditPlugin_6",
                                        "mmc-pdm-formplugin", new Object[0]),
                                rowIndex + 1),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                "pentryvaliddate"));
                return;
            }
            // With only "A" rows nothing is deleted, so no prompt is shown. The new date is
            // written to their valid date and act time only when the row's change type allows
            // adjusting.
            if (adjustActTime) {
                // 只存在新增时，不提示，直接修改
                this.setSubAddEntryModeActtimeValue(efv, edm, idxs, subEntryNumber, propertyValueDate);
                this.setSubAddEntryModeActtimeValue(efv, edm, idxs2, "copentry", propertyValueDate);
                fv.sendFormAction(efv);
            }

        } else if (propertyName.equalsIgnoreCase("entryversioncontrol")) {
            if (null != propertyValue) {
                // Changing the version control resets the row according to the old and new
                // control; see initVersionControl.
                this.initVersionControl(fv, propertyValue, dm); // 版本号控制初始化
            }
        } else
        // 产品
        if (propertyName.equalsIgnoreCase("proentrymaterialid")) {

            // 新值
            final Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
            int newIndex = -1;
            if (null != propertyValue) {
                newIndex = propertyValue.getRowIndex();
            }
            // A cleared product empties the row and child page, removes the cached child record
            // and resets the row's child id to "0".
            if (newValue == null) {
                // 清空BOM信息
                this.clearPageContent(fv, dm, newIndex);
                this.clearPageCacheByEcobomid(newIndex);
            } else {
                // Versions and aux property are cleared inside init so their own handlers do not
                // run; each cell is then redrawn explicitly.
                dm.beginInit();
                dm.setValue("pentryoldversion", null, newIndex);
                dm.setValue("bomauxproperty", null, newIndex);
                dm.setValue("pentrynewversion", null, newIndex);
                dm.setValue("pentryoldrtversion", null, newIndex);
                dm.setValue("pentrynewrtversion", null, newIndex);
                dm.endInit();
                this.getView().updateView("pentryoldversion", newIndex);
                this.getView().updateView("bomauxproperty", newIndex);
                this.getView().updateView("pentrynewversion", newIndex);
                this.getView().updateView("pentryoldrtversion", newIndex);
                this.getView().updateView("pentrynewrtversion", newIndex);
                // bomCodeNumberStart fails only for "D" rows without an enabled code rule; it has
                // already cleared the product, so handling stops.
                final boolean started = this.bomCodeNumberStart(fv, newIndex);
                if (!started) {
                    return;
                }
                this.clearSubPageEntry(newIndex);

                final DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry",
                        newIndex);
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (isBomChange) {
                    // BOM变更信息处理
                    final DynamicObject bomType = entryDO.getDynamicObject("bomtype");
                    // A BOM change needs the BOM type first. Without it a message names the row
                    // (index 2 shows as row 3) and the product is reverted.
                    if (bomType == null) {
                        // 请录入BOM类型，再填写第%s行产品分录信息。
                        final String message = ResManager
                                .loadKDString("\u8bf7\u5f55\u5165BOM\u7c7b\u578b\uff0c\u518d\u586b\u5199\u7b2c%s\u884c\u4ea7\u54c1\u5206\u5f55\u4fe1\u606f\u3002",
                                        "ECOEditPlugin_7",
                                        "mmc-pdm-formplugin", new Object[0]);
                        this.getView().showMessage(String.format(message, newIndex + 1));
                        dm.setValue("proentrymaterialid", propertyOldValueObj,
                                newIndex);
                        return;
                    }
                    // When the BOM type needs production data, the material must have a production
                    // record marked ismainproduct in the header org; otherwise the product is
                    // reverted with a message.
                    if (this.isNeedMaterialMft(bomType)) {
                        // 选择产品物料需要设置“PL号”
                        final DynamicObject materialMaster = (DynamicObject) newValue;
                        final DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(
                                materialMaster, org);
                        if (mft == null || !mft.getBoolean("ismainproduct")) {
                            // 第【%s】行产品分录的物料【%s】没有物料生产信息,或不是可主产品。
                            final String message = ResManager
                                    .loadKDString(
                                            "\u7b2c%1$s\u884c\u4ea7\u54c1\u5206\u5f55\u7684\u7269\u6599%2$s\u6ca1\u6709\u7269\u6599\u751f\u4ea7\u4fe1\u606f,\u6216\u4e0d\u662f\u53ef\u4e3b\u4ea7\u54c1\u3002",
                                            "ECOEditPlugin_8",
                                            "mmc-pdm-formplugin", new Object[0]);
                            this.getView().showMessage(String.format(message, newIndex + 1,
                                    materialMaster.getString("number")));
                            dm.setValue("proentrymaterialid", propertyOldValueObj,
                                    newIndex);
                            return;
                        }
                        // The production material id is written to the row before the version info
                        // is pushed to the child page.
                        dm.setValue("proentrymaterial", mft.getLong("id"), newIndex);
                        //更新版本信息
                        this.showInitVersionInfo(mft, "proentrymaterial", newIndex);
                    } else {
                        this.showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
                    }
                } else {
                    final DynamicObject materialMaster = (DynamicObject) newValue;
                    final DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(
                            materialMaster, org);
                    // For route changes a missing production record is not an error; the
                    // production material is simply left as it was.
                    if (mft != null) {
                        dm.setValue("proentrymaterial", mft.getLong("id"), newIndex);
                    }
                    this.showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
                }
                if (isBomChange) {
                    //ECO信息
                    String ecoBomId = entryDO.getString("ecobomid");
                    // A row without a child id ("", null or "0") gets a new child record cached
                    // and selected, and the child page number is taken from that record.
                    if (ecoBomId == null || "".equals(ecoBomId) || "0".equals(ecoBomId)) {
                        //更新明细ID和明细数据存入缓存
                        this.genEcoBomidAndEcoBom(entryDO, newIndex);
                        //更新子页面ECO信息
                        String pgid = this.getPageCache().get("mmc_eco_entryinfo");
                        if (StringUtils.isEmpty(pgid)) {
                            return;
                        }
                        IFormView efv = this.getView().getView(pgid);
                        IDataModel subdm = efv.getModel();

                        String selectId = pc.get("mmc_pdm_selectbomid");
                        String bomString = pc.get(selectId);

                        DynamicObject bom =
                                ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
                        subdm.setValue("number", bom.get("number"));
                        //更新子页面
                        this.getView().sendFormAction(efv);
                    } else {
                        //有ecobom数据
                        String bomstr = pc.get(ecoBomId);
                        DynamicObject fmmEcobom = null;

                        if (StringUtils.isNotBlank(bomstr)) {
                            fmmEcobom = ECNLocalCacheUtils
                                    .deSerializeFromBase64(bomstr, serialiationCacheType);
                        } else {
                            // Otherwise the child comes from the cache, else the stored record,
                            // else a blank object given that id, and the row's product is written
                            // into it.
                            if (QueryServiceHelper
                                    .exists(
                                            "pdm_ecobom", ecoBomId)) {
                                fmmEcobom = BusinessDataServiceHelper.loadSingle(
                                        ecoBomId,
                                        "pdm_ecobom");
                            } else {
                                fmmEcobom = BusinessDataServiceHelper.newDynamicObject(
                                        "pdm_ecobom");
                                fmmEcobom.set("id", ecoBomId);
                            }
                        }
                        //产品
                        fmmEcobom.set("material",
                                entryDO.getDynamicObject("proentrymaterial"));
                        fmmEcobom.set("materialid",
                                entryDO.getDynamicObject("proentrymaterialid"));
                        // ECOBOM数据序列化
                        String fbomstr = ECNLocalCacheUtils
                                .serializeToBase64(fmmEcobom, serialiationCacheType);
                        // 存PageCache
                        pc.put(ecoBomId, fbomstr);
                        pc.put("mmc_pdm_selectbomid", String.valueOf(ecoBomId));
                    }
                } else if (isRouteChange) {
                    //ECO信息
                    String ecoRouteId = entryDO.getString("ecorouteid");
                    if (ecoRouteId == null || "".equals(ecoRouteId) || "0".equals(ecoRouteId)) {
                        //更新明细ID和明细数据存入缓存
                        this.genEcoRouteidAndEcoRoute(entryDO, newIndex);
                        //更新子页面ECO信息
                        String pgid = this.getPageCache().get("mmc_eco_entryinfo");
                        if (StringUtils.isEmpty(pgid)) {
                            return;
                        }
                        IFormView efv = this.getView().getView(pgid);
                        IDataModel subdm = efv.getModel();
                        String selectId = pc.get("mmc_pdm_selectbomid");
                        String bomString = pc.get(selectId);
                        DynamicObject route =
                                ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
                        subdm.setValue("number", route.get("number"));
                        subdm.setValue("name", route.get("name"));
                        //更新子页面
                        this.getView().sendFormAction(efv);
                    } else {
                        //有ecoRoute数据
                        String routestr = pc.get(ecoRouteId);
                        DynamicObject fmmEcoRoute = null;
                        if (StringUtils.isNotBlank(routestr)) {
                            fmmEcoRoute = ECNLocalCacheUtils
                                    .deSerializeFromBase64(routestr, serialiationCacheType);
                        } else {
                            if (QueryServiceHelper
                                    .exists(
                                            "pdm_ecoroute", ecoRouteId)) {
                                fmmEcoRoute = BusinessDataServiceHelper.loadSingle(
                                        ecoRouteId,
                                        "pdm_ecoroute");
                            } else {
                                fmmEcoRoute = BusinessDataServiceHelper.newDynamicObject(
                                        "pdm_ecoroute");
                                fmmEcoRoute.set("id", ecoRouteId);
                            }
                        }
                        //产品
                        fmmEcoRoute.set("material",
                                entryDO.getDynamicObject("proentrymaterialid"));
                        //产品单位
                        fmmEcoRoute.set("unit", entryDO.getDynamicObject("proentrymaterialid").get("baseunit"));
                        // ECOROUTE数据序列化
                        String froutestr = ECNLocalCacheUtils
                                .serializeToBase64(fmmEcoRoute, serialiationCacheType);
                        // 存PageCache
                        pc.put(ecoRouteId, froutestr);
                        pc.put("mmc_pdm_selectbomid", String.valueOf(ecoRouteId));
                    }
                }
                // Both change types then set the product's new version and show a new child page.
                if (isBomChange || isRouteChange) {
                    this.setProductNewVersion(newValue, "proentrymaterialid", newIndex);
                    this.showEcobomPage("", OperationStatus.ADDNEW, true);

                }
            }
        } else if (propertyName.equalsIgnoreCase("pentrynewversion")
                || propertyName.equalsIgnoreCase("pentrynewrtversion")) {
            // New version changes reach the child page through showInitVersionInfo, which acts
            // only on "D" rows.
            Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
            int newIndex = propertyValue == null ? -1 : propertyValue.getRowIndex();
            // newValue更新至子页面
            this.showInitVersionInfo(newValue, propertyName, newIndex);

            final DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry",
                    newIndex);
            Long ecobomid = this.getEcoBomId(entryDO);

            if (!PlatformUtils.isNullLong(ecobomid)) {
                String bomstr = pc.get(String.valueOf(ecobomid));
                if (!StringUtils.isEmpty(bomstr)) {
                    DynamicObject fmmEcobom = null;
                    fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr,
                            serialiationCacheType);
                    // The cached child record's "version" (BOM) or "routeversion" (route) takes
                    // the new value, and that child becomes the selected one.
                    fmmEcobom.set(isBomChange ? "version" : "routeversion",
                            newValue);

                    // ECOBOM数据序列化
                    String fbomstr = ECNLocalCacheUtils
                            .serializeToBase64(fmmEcobom, serialiationCacheType);
                    // 存PageCache
                    pc.put(String.valueOf(ecobomid), fbomstr);

                    pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
                }
            }

        } else if (propertyName.equalsIgnoreCase("bomauxproperty")) {
            // 辅助属性更新至缓存ECOBOM
            Object newValue = propertyValue == null ? null : propertyValue.getNewValue();

            int newIndex = -1;
            if (propertyValue != null) {
                newIndex = propertyValue.getRowIndex();
            }

            DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry",
                    newIndex);
            Long ecobomid = this.getEcoBomId(entryDO);

            if (!PlatformUtils.isNullLong(ecobomid)) {
                String bomstr = pc.get(String.valueOf(ecobomid));

                if (bomstr != null && !"".equals(bomstr)) {
                    DynamicObject fmmEcobom = null;
                    fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr,
                            serialiationCacheType);
                    // The aux property is copied into the cached child record only; the open child
                    // page is not updated.
                    fmmEcobom.set("auxproperty", (DynamicObject) newValue);

                    // ECOBOM数据序列化
                    String fbomstr = ECNLocalCacheUtils
                            .serializeToBase64(fmmEcobom, serialiationCacheType);
                    // 存PageCache
                    pc.put(String.valueOf(ecobomid), fbomstr);

                    pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
                }
            }

        } else if ("ecotype".equalsIgnoreCase(propertyName)) {
            DynamicObject entryRow = dm.getEntryRowEntity("pentry", rowIndex);

            // Unlike the date rule, a change type edit is ignored only when both the reference and
            // the product are empty.
            if (isBomChange) {
                if ((entryRow.get("pentrybom") == null)
                        && (entryRow.get("proentrymaterialid") == null)) {
                    return;
                }
            } else if (isRouteChange) {
                if ((entryRow.get("pentryroute") == null)
                        && (entryRow.get("proentrymaterialid") == null)) {
                    return;
                }
            }
            // Only a switch from a type that allows adjusting act time to one that does not asks
            // first. The old type id and row are stored for confirmCallBack; every other switch
            // applies at once.
            if (propertyOldValueDO != null && propertyValueDO != null) {
                boolean adjustActTimeOld = propertyOldValueDO.getBoolean("adjustacttime");
                boolean adjustActTimeNew = propertyValueDO.getBoolean("adjustacttime");
                // 允许调整实施时间由是变为否时，提示确认
                if (!adjustActTimeNew && adjustActTimeOld) {
                    pc.put("ecotype",
                            String.valueOf(propertyOldValueDO.getPkValue()));
                    pc.put("ecotype-row", String.valueOf(rowIndex));
                    String number = propertyValueDO.getString("number");
                    fv.showConfirm(
                            String.format(
                                    ResManager.loadKDString(
                                            "%s\u53d8\u66f4\u7c7b\u578b\u5bf9\u5e94\u201c\u5141\u8bb8\u5b9e\u65bd\u8c03\u6574\u65f6\u95f4\u201d\u5b57\u6bb5\u5df2\u53d8\u66f4\uff0c\u662f\u5426\u66f4\u65b0\u7ec4\u4ef6\u5b9e\u65bd\u65f6\u95f4\u4e3a\u4ea7\u54c1\u4fe1\u606f\u884c\u751f\u6548\u65f6\u95f4\uff1f",
                                            "ECOEditPlugin_9",
                                            "mmc-pdm-formplugin", new Object[0]),
                                    number), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("ecotype"));
                    return;
                }
            }

            String pgid = this.getPageCache().get("mmc_eco_entryinfo");
            if (StringUtils.isEmpty(pgid)) {
                return;
            }
            IFormView efv = this.getView().getView(pgid);
            if (efv == null) {
                return;
            }

            // Act time on every sub entry row, and on "copentry" for BOMs, is set to the row's
            // valid date and locked or unlocked by the new type.
            DynamicObject newEcoType = (DynamicObject) propertyValue.getNewValue();
            boolean isAdjustTime = this.isAdjustActtime(newEcoType);

            // 实施日期与产品行生效日期保持一致
            Date pentryvaliddate = (Date) dm.getValue("pentryvaliddate", rowIndex);
            this.setActtimeByPentryValidDate(efv, this.getShowSubEntryNumber(), pentryvaliddate,
                    isAdjustTime);
            if (isBomChange) {
                this.setActtimeByPentryValidDate(efv, "copentry", pentryvaliddate, isAdjustTime);
            }

            fv.sendFormAction(efv);

        } else if (propertyName.equalsIgnoreCase("pentryroute")) {
            if (!isRouteChange) {
                return;
            }
            // Route references behave like reference BOMs: a cleared value empties the row, a new
            // one refills it, and either way a new child record is cached.
            Object tempvalue = propertyValue.getNewValue();
            int newIndex = propertyValue.getRowIndex();
            if (tempvalue == null) {
                // 工艺信息为空
                this.clearPageContent(fv, dm, newIndex);
                this.updateCacheBom(newIndex);
            } else {
                // 重新更新界面分录与工艺数据
                this.updateRouteProductEntryShow(newIndex, tempvalue);
                // 并更新工艺路线变更信息
                this.updateCacheBom(newIndex);
            }
            this.setVersionIsLock(rowIndex);
        } else if ("changetype".equalsIgnoreCase(propertyName)) {
            // The previous change object is kept for a cancel, with "A" when there was none.
            pc.put("pc_changetype", propertyOldValueObj == null ? "A"
                    : propertyOldValueObj.toString());// 记录上一个changeType
            // Existing rows make the user confirm before they are all deleted; with no rows a new
            // child page for the new entity is shown straight away.
            if (this.getView().getModel().getEntryRowCount("pentry") > 0) {
                String msg =
                        ResManager.loadKDString("\u4fee\u6539\u201c\u53d8\u66f4\u5bf9\u8c61\u201d\uff0c\u4f1a\u81ea\u52a8\u5220\u9664\u6b64\u884c\u7684\u7ec4\u4ef6\u4fe1\u606f\u6570\u636e\uff0c\u786e\u5b9a\u4fee\u6539\uff1f",
                                "ECOEditPlugin_28", "mmc-pdm-formplugin",
                                new Object[0]);
                if (isRouteChange) {
                    msg = ResManager.loadKDString("\u4fee\u6539\u201c\u53d8\u66f4\u5bf9\u8c61\u201d\u5c06\u81ea\u52a8\u5220\u9664\u53d8\u66f4\u4fe1\u606f\u6570\u636e\uff0c\u662f\u5426\u786e\u5b9a\u4fee\u6539\uff1f",
                            "ECOEditPlugin_30", "mmc-pdm-formplugin", new Object[0]);
                }
                fv.showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("changetype"));
            } else {
                this.showEcobomPage("", OperationStatus.ADDNEW, true);
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every row's new version lock is checked once the data is bound.
        this.setVersionIsLock(-1);
    }

    /**
     * rowIndex -1 checks every row; any other value checks only that row. The new version cell is
     * editable only when the control is "D" and isNeedVersion agrees for the row's BOM type,
     * product and the header org.
     */
    protected void setVersionIsLock(int rowIndex) {
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();
        DynamicObjectCollection coll = dm.getEntryEntity("pentry");
        int size = coll.size();
        if (size <= 0) {
            return;
        }
        boolean isEditable = false;
        boolean isBomChange = this.isBomChange();
        // Route changes lock the new route version column instead of the BOM one.
        String newVersionField =
                isBomChange ? "pentrynewversion"
                        : "pentrynewrtversion";
        DynamicObject org = (DynamicObject) dm.getValue("org");

        for (int i = 0; i < size; i++) {

            // Example: with rows under "D", "B", "D" and rowIndex -1, row 1 is always locked, and
            // rows 0 and 2 are editable only where isNeedVersion returns true.
            if (rowIndex < 0 || rowIndex == i) {
                isEditable = false;
                String entryversioncontrol = (String) dm.getValue("entryversioncontrol", i);

                if ("D".equals(entryversioncontrol)) {
                    DynamicObject material =
                            (DynamicObject) dm.getValue("proentrymaterialid", i);
                    DynamicObject bomType = (DynamicObject) dm.getValue("bomtype", i);
                    isEditable = this.isNeedVersion(bomType, material, org);
                }

                fv.setEnable(isEditable, i, newVersionField);
            }
        }
    }

    /**
     * 获取变更类型为新增的分录
     *
     * @param edm 子页面Model
     * @param idxs 子页面变更类型为新增的行
     * @param subEntryNumber 子分录标识
     * @return true为存在非新增的行
     */
    protected boolean getSubAddEntryModeRow(IDataModel edm, List<Integer> idxs,
            String subEntryNumber) {
        // Example: modes A, blank, C give idxs [0] and return true because of C. Blank modes count
        // as neither.
        DynamicObjectCollection entrys = edm.getEntryEntity(subEntryNumber);
        String entryModeField = getEntryModeField(subEntryNumber);
        boolean isUpdate = Boolean.FALSE;
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String mode =
                    MMCUtils.getDynamicObjectStringData(entry, entryModeField);
            if (StringUtils.equals(mode, "A")) {
                idxs.add(i);
            } else if (StringUtils.isNotBlank(mode)) {
                isUpdate = Boolean.TRUE;
            }
        }
        return isUpdate;
    }

    /**
     * 设置变更类型为新增的组件数据的生效日期和实施日期
     *
     * @param efv
     * @param edm
     * @param idxs
     */
    protected void setSubAddEntryModeActtimeValue(IFormView efv, IDataModel edm, List<Integer> idxs,
            String subEntryNumber, Date propertyValueDate) {
        // With no "A" rows there is nothing to write or redraw.
        if (idxs.isEmpty()) {
            return;
        }
        String acttimeField = getActtimeField(subEntryNumber);
        String entryValidDateField = getEntryValidDateField(subEntryNumber);
        // Both the valid date and the act time of each "A" row take the product row's new date.
        for (Integer i : idxs) {
            edm.setValue(entryValidDateField, propertyValueDate, i);
            edm.setValue(acttimeField, propertyValueDate, i);
        }
        efv.updateView(subEntryNumber);
        efv.updateView("pentryvaliddate");


    }

    /**
     * True only when the row has a product and its version control is "D".
     */
    protected boolean isInitVersonAndSendEcoType(int rowIndex) {
        DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry",
                rowIndex);
        if (entryDO.getDynamicObject("proentrymaterialid") != null) {
            String versionControl = entryDO.getString("entryversioncontrol");
            if (versionControl != null && "D".equals(versionControl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "D" rows need a code rule. An enabled "bos_coderule" entry for the change type's entity
     * must exist, or the row's product is cleared.
     */
    private boolean bomCodeNumberStart(final IFormView fv, final int index) {
        final DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry",
                index);
        final String versionControl = entryDO.getString("entryversioncontrol");
        if ("D".equals(versionControl)) {
            // 首先需要判断当前环境是否存在BOM单据的编码规则，不存在一笔都不能进行

            final QFilter filter1 = new QFilter("bizobjectid", "=",
                    this.getEntityByChangeType());
            final QFilter filter2 = new QFilter("enable", "=", "1");
            final Boolean flag = QueryServiceHelper.exists("bos_coderule",
                    new QFilter[] {filter1, filter2});
            if (flag) {
                return true;
            }
            // The message names either the BOM or the route code rule, depending on the change
            // type.
            if (isBomChange()) {
                fv.showTipNotification(
                        ResManager.loadKDString("BOM\u7f16\u7801\u89c4\u5219\u4e0d\u5b58\u5728\u6216\u672a\u542f\u7528\uff0c\u8bf7\u6838\u9a8c\u3002",
                                "ECOEditPlugin_10",
                                "mmc-pdm-formplugin", new Object[0]));
            } else {
                fv.showTipNotification(
                        ResManager.loadKDString("\u5de5\u827a\u8def\u7ebf\u7f16\u7801\u89c4\u5219\u4e0d\u5b58\u5728\u6216\u672a\u542f\u7528\uff0c\u8bf7\u6838\u9a8c\u3002",
                                "ECOEditPlugin_20",
                                "mmc-pdm-formplugin", new Object[0]));
            }

            // These writes happen outside init, so clearing the product runs the cleared-product
            // path of propertyChanged for this row.
            fv.getModel().setValue("proentrymaterial", null, index);
            fv.getModel().setValue("proentrymaterialid", null, index);
            return false;
        }
        return true;
    }

    /**
     * 按参考BOM更新产品分录和子页面
     *
     * @param newIndex
     * @param tempvalue
     */
    private void updateBomProductEntryShow(int newIndex, Object tempvalue) {
        final IFormView fv = this.getView();
        final IDataModel dm = this.getModel();

        final DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry",
                newIndex);
        // 序号+1
        int seq = newIndex + 1;
        // 新BOM
        DynamicObject newBom = (DynamicObject) tempvalue;
        // BOM->产品物料
        DynamicObject material =
                MMCUtils.getDynamicObjectDynamicObjectData(newBom, "material");
        // BOM->产品
        DynamicObject materialDO =
                MMCUtils.getDynamicObjectDynamicObjectData(newBom, "materialid");

        final DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "createorg");

        // A missing or non-Long production material key falls back to 0, which triggers the lookup
        // below.
        final Object materialObject = material == null ? null : material.getPkValue();
        // 材料物料ID
        Long materialId =
                materialObject == null ? 0L
                        : materialObject instanceof Long ? (Long) materialObject : 0L;

        // 产品型号ID
        Long materialMasterid =
                materialDO == null ? 0L : materialDO.getLong("id");

        // Without a master material on the BOM, it is taken from the production material's
        // "masterid"; 0 when both are missing.
        if (materialDO == null) {
            if (material == null) {
                materialDO = null;
            } else {
                materialDO = MMCUtils
                        .getDynamicObjectDynamicObjectData(material, "masterid");
            }

            materialMasterid = materialDO == null ? 0L : materialDO.getLong("id");
        }
        // A missing production material is looked up from the master material and the BOM's
        // creating org.
        if (material == null || materialId.equals(0L)) {
            // 如果材料物料为空或材料物料ID为0，则根据产品型号ID查找材料物料
            material = MaterialMftQueryHelper.getDataCacheByMaterialID(materialMasterid,
                    org.getLong("id"), null);
            if (material != null) {
                materialId = material.getLong("id");
            }
        }
        // bom number
        String bomnumber = MMCUtils.getDynamicObjectStringData(newBom, "number");

        // bom基本版本
        final DynamicObject version =
                MMCUtils.getDynamicObjectDynamicObjectData(newBom, "version");
        // BOM->配置代码
        final DynamicObject configuredcode =
                MMCUtils.getDynamicObjectDynamicObjectData(newBom, "configuredcode");

        final Long versionid = this.getDynamicObjectId(version);
        // 辅助属性
        final DynamicObject auxproperty =
                MMCUtils.getDynamicObjectDynamicObjectData(newBom, "auxproperty");
        // 辅助属性标识
        final Long auxpropertyPK = this.getDynamicObjectId(auxproperty);

        String ecobomid = entryDO.getString("ecobomid");
        IPageCache pc = fv.getPageCache();
        String bomString = pc.get(ecobomid);

        // 如果BOM发生更改了，需要把分录清空，否则点击保存会影响数据
        String serialiationCacheType = this.getSerialiationCacheType();
        // The cached child for this row loses its "entry" and "copentry" lists, so components of
        // the previous BOM are not saved with the new one.
        if (!StringUtils.isEmpty(bomString)) {
            DynamicObject tempbom = ECNLocalCacheUtils
                    .deSerializeFromBase64(bomString, serialiationCacheType);
            if (tempbom != null) {
                tempbom.set("entry", null);
                tempbom.set("copentry", null);
                String fbomstr = ECNLocalCacheUtils
                        .serializeToBase64(tempbom, serialiationCacheType);
                pc.put(ecobomid, fbomstr);
            }
        }

        // The ignore flag plus init keeps these row writes from starting bomtype, pentrybom or
        // proentrymaterialid handling again.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        dm.beginInit();
        // 参考BOM-》 BOM类型
        // 参考BOM-》产品P/N
        dm.setValue("bomtype", newBom.getDynamicObject("type"), newIndex);
        dm.setValue("pentrybom", newBom, newIndex);
        dm.setValue("proentrymaterial", materialId, newIndex);
        dm.setValue("proentrymaterialid", materialMasterid, newIndex);
        dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
        dm.setValue("pentryoldversion", versionid, newIndex);
        // The new version is cleared because it was chosen for the previous reference.
        dm.setValue("pentrynewversion", null, newIndex);
        dm.endInit();
        this.getPageCache().put("isIgnoreChangeListener", "false");
        String pageid = fv.getPageCache().get("mmc_eco_entryinfo");
        IFormView efv = fv.getView(pageid);
        // 序号
        efv.getModel().setValue("productno", seq);
        // 编码number
        efv.getModel().setValue("number", bomnumber);
        // pl号
        efv.getModel().setValue("material", materialId);
        // 产品
        efv.getModel().setValue("materialid", materialMasterid);
        // 基准版本
        efv.getModel().setValue("version", versionid);
        // 类型
        efv.getModel().setValue("type", newBom.getDynamicObject("type"));

        // wbs is copied only when the BOM object carries that property.
        if (newBom.containsProperty("wbs")) {
            // wbs
            efv.getModel().setValue("wbs", newBom.get("wbs"));
        }
        if (null != configuredcode) {
            efv.getModel().setValue("configuredcode", configuredcode.getPkValue());
        }
        fv.updateView("pentry");
        // The child page changes are sent to the client after the product grid is redrawn.
        fv.sendFormAction(efv);
    }

    private void updateRouteProductEntryShow(int newIndex, Object tempvalue) {
        final IFormView fv = this.getView();
        final IDataModel dm = this.getModel();

        final DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry",
                newIndex);
        // 序号+1
        int seq = newIndex + 1;
        DynamicObject newRoute = (DynamicObject) tempvalue;

        DynamicObject materialDO =
                MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "material");

        final DynamicObject org =
                MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "createorg");

        // The production material is looked up from the route's master material and the route's
        // creating org.
        final DynamicObject material = MaterialMftQueryHelper.getDataCacheByMaterialID(
                getDynamicObjectId(materialDO), org.getLong("id"), null);

        // 工艺路线編码
        final String routnumber = MMCUtils.getDynamicObjectStringData(newRoute, "number");

        // 工艺路线名称
        final String routname = MMCUtils.getDynamicObjectStringData(newRoute, "name");
        // 工艺路线基准版本
        final DynamicObject version =
                MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "routeversion");
        // 工艺路线->配置代码
        final DynamicObject configuredcode =
                MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "configcode");

        final Long versionid = this.getDynamicObjectId(version);
        // 辅助属性
        final DynamicObject auxproperty =
                MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "auxproperty");
        // 辅助属性标识
        final Long auxpropertyPK = this.getDynamicObjectId(auxproperty);
        // 分录ECOROUTE标识
        String ecoRouteid = entryDO.getString("ecorouteid");
        // 页面缓存
        IPageCache pc = fv.getPageCache();
        // 工艺路线缓存
        String routeString = pc.get(ecoRouteid);

        // 如果工艺路线发生更改了，需要把分录清空，否则点击保存会影响数据
        String serialiationCacheType = this.getSerialiationCacheType();
        // The cached route record for this row has its entries cleared by clearRouteEntry, so
        // operations of the previous route are not saved with the new one.
        if (!StringUtils.isEmpty(routeString)) {
            // 变更单缓存明细中的工艺路线
            DynamicObject tempRoute = ECNLocalCacheUtils
                    .deSerializeFromBase64(routeString, serialiationCacheType);
            if (tempRoute != null) {
                this.clearRouteEntry(tempRoute);
                String froutestr = ECNLocalCacheUtils
                        .serializeToBase64(tempRoute, serialiationCacheType);
                pc.put(ecoRouteid, froutestr);
            }
        }

        // 暂停属性变化监听
        this.getPageCache().put("isIgnoreChangeListener", "true");
        // 工艺路线其他信息变化
        dm.beginInit();
        // 产品-》PL号
        dm.setValue("proentrymaterial", getDynamicObjectId(material),
                newIndex);
        // 产品-》产品
        dm.setValue("proentrymaterialid", getDynamicObjectId(materialDO),
                newIndex);
        // 辅助属性
        dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
        dm.setValue("pentryoldrtversion", versionid,
                newIndex);
        dm.setValue("pentrynewrtversion", null, newIndex);
        dm.setValue("pentryroutename", routname,
                newIndex);
        dm.endInit();
        this.getPageCache().put("isIgnoreChangeListener", "false");
        String pageid = fv.getPageCache().get("mmc_eco_entryinfo");
        // 子页面编辑视图

        IFormView efv = fv.getView(pageid);
        // 动态模型初始化开始
        IDataModel efModel = efv.getModel();
        // The child header is rewritten inside init. processtype is forced to "A", matching the
        // route lookup filter.
        efModel.beginInit();
        // 创建组织
        efModel.setValue("createorg",
                getDynamicObjectId(org));
        // 处理对象
        efModel.setValue("processtype", "A");
        // 序号productno
        efModel.setValue("productno", seq);
        // 编码number
        efModel.setValue("number", routnumber);
        // 名字
        efModel.setValue("name", routname);
        // 产品material
        efModel.setValue("material",
                getDynamicObjectId(materialDO));
        // 基准版本routeversion
        efModel.setValue("routeversion", versionid);
        // 主工艺
        efModel.setValue("ismainprocess",
                Boolean.valueOf(newRoute.getBoolean("ismainprocess")));
        // 备注
        efModel.setValue("fremark", newRoute.get("fremark"));
        // 可替换选择
        efModel.setValue("routereplace", newRoute.get("routereplace"));
        // wbs
        if (newRoute.containsProperty("wbs")) {
            efModel.setValue("wbs", newRoute.get("wbs"));
        }
        if (null != configuredcode) {
            efModel.setValue("configcode", configuredcode.getPkValue());
        }
        efModel.endInit();
        // wbs editability follows the row's version control after the child header is filled.
        this.setWbsEnable(dm, newIndex, efv);
        fv.updateView("pentry");
        fv.sendFormAction(efv);


    }

    /**
     * Only "D" rows may edit the child's wbs; a null control is read as "" and so locks it.
     */
    private void setWbsEnable(IDataModel dm, int newIndex, IFormView efv) {
        String entryVersionControl =
                dm.getValue("entryversioncontrol", newIndex) != null ?
                        String.valueOf(dm.getValue("entryversioncontrol",
                                newIndex)) : "";
        if (!"D".equals(entryVersionControl)) {
            efv.setEnable(Boolean.valueOf(false), "wbs");
        } else {
            efv.setEnable(Boolean.valueOf(true), "wbs");
        }
    }

    /**
     * 同步BOM类型到子页面
     *
     * @param newValue
     */
    private void changeSubPageType(Object newValue) {

        final IPageCache pc = this.getView().getPageCache();

        String entrypageid = pc.get("mmc_eco_entryinfo");
        // 子页面编辑视图
        final IFormView efv = this.getView().getView(entrypageid);
        // 获取子页面数据

        IDataModel ebomDM = efv.getModel();
        // A child page whose data is not loaded yet is left alone, so the type reaches it only
        // when it is next filled.
        if (ebomDM.isDataLoaded() == false) {
            return;
        }
        // bom类型
        ebomDM.setValue("type", newValue);
        this.getView().sendFormAction(efv);
    }

    /**
     * 清除产品分录行对应子页面的分录
     * 
     * @param rowIndex
     */
    private void clearSubPageEntry(int rowIndex) {

        final IPageCache pc = this.getPageCache();

        // Without a child page id there is nothing to clear.
        String pgid = pc.get("mmc_eco_entryinfo");
        if (StringUtils.isEmpty(pgid)) {
            return;
        }

        final IFormView efv = this.getView().getView(pgid);
        // 删除明细
        this.clearEcoBomAndRouteEntry(efv, rowIndex);
    }

    /**
     * @param efv
     * @param subdm
     * @param subEntryNumber 子实体标识
     */
    private void deleteSubEntrys(IFormView efv, IDataModel subdm, String subEntryNumber) {
        // 子页面分录数据
        DynamicObjectCollection subDyncol = subdm.getEntryEntity(subEntryNumber);

        // An empty collection needs no deletion or redraw.
        if (PlatformUtils.isNullCollection(subDyncol)) {
            return;
        }
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        // Every index from 0 to size-1 is collected, so the whole sub entry is removed in one
        // call.
        for (int i = 0; i < subDyncol.size(); i++) {
            indexList.add(i);
        }

        // list转化为数组
        int[] delRows = indexList.stream().mapToInt(Integer::intValue).toArray();

        subdm.deleteEntryRows(subEntryNumber, delRows);
        // The child page is put back into add-new status after its rows are removed.
        efv.setStatus(OperationStatus.ADDNEW);
        efv.updateView(subEntryNumber);
        this.getView().sendFormAction(efv);
    }

    /**
     * 初始版本时将产品及版本信息同步到子页面
     * 
     * @param newValue
     * @param propertyName
     * @param newIndex
     */
    private void showInitVersionInfo(Object newValue, String propertyName,
            int newIndex) {
        final String pgid = this.getPageCache().get("mmc_eco_entryinfo");
        if (StringUtils.isEmpty(pgid)) {
            return;
        }
        final IFormView efv = this.getView().getView(pgid);
        final IDataModel subdm = efv.getModel();
        // String.valueOf turns a missing control into "null", so such rows never count as "D".
        String versionControl =
                String.valueOf(this.getModel().getValue("entryversioncontrol", newIndex));
        if (versionControl.equals("D")) {
            // Mapping for "D" rows: a production material fills the child's material and master, a
            // master material fills "materialid" (BOM) or "material" (route), and each new version
            // fills its version field.
            if (propertyName.equalsIgnoreCase("proentrymaterial")
                    && this.isBomChange()) {
                // PL 号
                // 产品信息Product实体行的产品物料
                subdm.setValue("material", newValue);

                // 产品信息Product实体行的产品
                DynamicObject materialMaster = this.getMaterialMasterByObject(newValue);
                subdm.setValue("materialid", materialMaster.getPkValue());

            }
            if (propertyName.equalsIgnoreCase("proentrymaterialid")) {
                // 产品
                if (this.isBomChange()) {
                    // 产品信息Product实体行的产品
                    subdm.setValue("materialid", newValue);
                } else {
                    // 产品信息Product实体行的产品物料
                    subdm.setValue("material", newValue);
                }
            }

            if (propertyName.equalsIgnoreCase("pentrynewversion")) {
                subdm.setValue("version", newValue);
            }

            if (propertyName.equalsIgnoreCase("pentrynewrtversion")) {
                subdm.setValue("routeversion", newValue);
            }
        }
        // Route changes hide the child's edit and disable entry buttons on "D" rows and show them
        // otherwise.
        if (this.isRouteChange()) {
            boolean isVisible = !versionControl.equals("D");
            efv.setVisible(isVisible, "editop_entry");
            efv.setVisible(isVisible, "disableop_entry");
        }
        efv.setStatus(OperationStatus.ADDNEW);
        this.getView().sendFormAction(efv);
    }

    /**
     * 初始化版本号控制事件处理
     * 
     * @param fv
     * @param propertyValue
     * @param dm
     */
    private void initVersionControl(final IFormView fv, final ChangeData propertyValue,
            final IDataModel dm) {
        String newValue = String.valueOf(propertyValue.getNewValue());
        String oldValue = String.valueOf(propertyValue.getOldValue());
        int newIndex = propertyValue.getRowIndex();
        // "D" is allowed only on the first row. On row 2 (index 1) a message is shown and the old
        // control is written back.
        if ("D".equals(newValue)) {// 当前版本控制为初始版本

            if (newIndex > 0) {
                this.getView()
                        .showMessage(ResManager.loadKDString(
                                "\u5f53\u524d\u7cfb\u7edf\u7684\u521d\u59cb\u7248\u672c\u53ea\u5141\u8bb8\u4f53\u73b0\u5728\u4ea7\u54c1\u5206\u5f55\u7684\u7b2c\u4e00\u884c\u5206\u5f55\u4e2d\u3002", "ECOEditPlugin_11",
                                "mmc-pdm-formplugin", new Object[0]));
                dm.setValue("entryversioncontrol", oldValue, newIndex);
                return;
            }

            // Under "D" the reference BOM and route are cleared and locked, and the product opens
            // for direct entry.
            dm.setValue("pentrybom", null, newIndex);
            dm.setValue("pentryroute", null, newIndex);
            dm.setValue("pentryroutename", null, newIndex);


            fv.setEnable(Boolean.valueOf(true), newIndex, "proentrymaterialid");

            fv.setEnable(Boolean.valueOf(false), newIndex, "pentrybom");

            fv.setEnable(Boolean.valueOf(false), newIndex, "pentryroute");

            this.clearSubPageEntry(newIndex);

        } else if ("D".equals(oldValue)) {
            // 由初始版本变为其他控制,应该清空此行相关字段信息
            this.clearPageContent(fv, dm, newIndex);
            fv.setEnable(Boolean.TRUE, newIndex, "pentrybom");

        } else {
            // 由其他变为其他
            this.clearSubPageEntry(newIndex);
        }
        // Only this row's new version lock is re-checked.
        this.setVersionIsLock(newIndex);
    }


    /**
     * The id field depends on the change type; its cached record is dropped and the field reset to
     * "0".
     */
    private void clearPageCacheByEcobomid(int index) {
        final IPageCache pc = this.getView().getPageCache();
        String ecoSubField = this.getEcoBomIdField();
        String ecoBomid = String.valueOf(this.getModel().getValue(ecoSubField, index));
        pc.remove(ecoBomid);
        this.getModel().setValue(ecoSubField, "0", index);
    }

    /**
     * 清空BOM和子页面项目信息
     * 
     * @param fv FormView
     * @param dm DataModel
     * @param rowIndex 当前事件行
     */
    private void clearPageContent(final IFormView fv, final IDataModel dm, final int rowIndex) {
        // 取消产品信息Product实体行的相关BOM信息
        dm.beginInit();
        dm.setValue("proentrymaterial", null, rowIndex);
        dm.setValue("proentrymaterialid", null, rowIndex);
        dm.setValue("pentryoldversion", null, rowIndex);
        dm.setValue("bomauxproperty", null, rowIndex);
        dm.setValue("pentrynewversion", null, rowIndex);
        dm.setValue("pentryoldrtversion", null, rowIndex);
        dm.setValue("pentrynewrtversion", null, rowIndex);
        dm.endInit();

        // 取消ECOBOM单据头已有编码和产品、修订版本信息

        final String pgid = this.getPageCache().get("mmc_eco_entryinfo");
        if (StringUtils.isEmpty(pgid)) {
            return;
        }
        final IFormView efv = this.getView().getView(pgid);
        final IDataModel subdm = efv.getModel();

        if (!subdm.isDataLoaded()) {
            return;
        }
        // 编号
        subdm.setValue("number", null);
        // 产品
        subdm.setValue("material", null);

        // wbs and number are cleared for both change types; name, route and route version only for
        // routes, version only for BOMs.
        subdm.setValue("wbs", null);
        // 修订版本
        if (this.isRouteChange()) {
            // 名称
            subdm.setValue("name", null);
            // 工艺路线
            subdm.setValue("routeid", null);
            // 工艺路线修订版本
            subdm.setValue("routeversion", null);
        } else {
            // 版本
            subdm.setValue("version", null);
        }

        // 更新
        this.clearEcoBomAndRouteEntry(efv, rowIndex);
        fv.updateView("pentry");
        fv.sendFormAction(efv);
    }

    @Override
    public void registerListener(final EventObject event) {
        super.registerListener(event);

        if (event == null) {
            return;
        }
        // Toolbar clicks on "acptb_pentry" reach itemClick.
        addItemClickListeners("acptb_pentry");

        // 新基准版本
        final BasedataEdit pEntryNewVersionBE =
                (BasedataEdit) this.getControl("pentrynewversion");

        // Each lookup field gets this plugin as its F7 listener only when the control exists on
        // the form.
        if (pEntryNewVersionBE != null) {
            pEntryNewVersionBE.addBeforeF7SelectListener(this);
        }

        // 参考BOM
        final BasedataEdit pentrybom = (BasedataEdit) this.getControl("pentrybom");

        if (pentrybom != null) {
            pentrybom.addBeforeF7SelectListener(this);
        }

        // 产品P/N
        final BizBasedataEdit pentryMaterial =
                (BizBasedataEdit) this.getControl("proentrymaterialid");

        if (pentryMaterial != null) {
            pentryMaterial.addBeforeF7SelectListener(this);
        }

        // 参考工艺路线
        final BasedataEdit pentryroute =
                (BasedataEdit) this.getControl("pentryroute");

        if (pentryroute != null) {
            pentryroute.addBeforeF7SelectListener(this);
        }

        // 新工艺路线基准版本
        final BasedataEdit pentryNewRtVersion =
                (BasedataEdit) this.getControl("pentrynewrtversion");

        if (pentryNewRtVersion != null) {
            pentryNewRtVersion.addBeforeF7SelectListener(this);
        }

        // 变更类型
        final BasedataEdit pentryEcoType =
                (BasedataEdit) this.getControl("ecotype");

        if (pentryEcoType != null) {
            pentryEcoType.addBeforeF7SelectListener(this);
        }
        final BasedataEdit bomType =
                (BasedataEdit) this.getControl("bomtype");

        if (bomType != null) {
            bomType.addBeforeF7SelectListener(this);
        }

        // 明细行单击事件
        final EntryGrid entryGrid =
                (EntryGrid) this.getView().getControl("pentry");

        // Row clicks on the product grid reach entryRowClick; the grid is assumed to exist.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        final IFormView fv = this.getView();
        final IPageCache pc = this.getPageCache();
        final IDataModel dm = fv.getModel();
        final EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Row clicks from other grids are ignored.
        if (!StringUtils.equals("pentry", entryGrid.getKey())) {
            return;
        }
        int index = evt.getRow();
        final String status = MMCUtils.getDataModelStringData(dm, "billstatus");
        int lastindex = -1;
        String lastIndexChangeType = "";
        // The last clicked row is known only when "lastindex" is cached; otherwise -1 with an
        // empty change type.
        if (StringUtils.isNotEmpty(pc.get("lastindex"))) {
            lastindex = Integer.parseInt(pc.get("lastindex"));
            lastIndexChangeType = pc.get("lastindexchangetype");
        }

        // 单击行大于等于0
        if (index >= 0) {
            String changeType = this.getChangeType();
            // Clicking the same row again under the same change type does nothing, so unsaved
            // child page edits stay in place.
            if (index == lastindex && lastIndexChangeType.equals(changeType)) {
                return;
            }
            // The previous row's child page is flushed into the cache before the new row is
            // recorded as the last row.
            this.setCacheBomEntry(lastindex, status, lastIndexChangeType);
            pc.put("lastindex", String.valueOf(index));
            pc.put("lastindexchangetype", changeType);

            DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry",
                    index);
            // 获取产品分录的ECOBOM/ECOROUTE
            Long ecoBomId = this.getEcoBomId(entryDO);
            // A row without a child id gets a new child record generated, cached and selected, and
            // a new page is shown.
            if (PlatformUtils.isNullLong(ecoBomId)) {
                // 未缓存ECOBOM/ECOROUTE【NO 主键】
                if (this.isBomChange()) {
                    this.genEcoBomidAndEcoBom(entryDO, index);
                } else {
                    this.genEcoRouteidAndEcoRoute(entryDO, index);
                }
                this.showEcobomPage("", OperationStatus.ADDNEW, true);
            } else {
                String ebomid = String.valueOf(ecoBomId);
                pc.put("mmc_pdm_selectbomid", ebomid);
                // 是否有主键ID
                if (StringUtils.isNotEmpty(ebomid)) {
                    // 非暂存状态直接显示[查看状态]
                    if (!"A".equals(status)) {
                        /** 显示VIEW页面查看状态 **/
                        this.showEcobomPage(ebomid, OperationStatus.VIEW, true);
                    } else {
                        // 判断使用新增还是编辑状态显示
                        boolean isexist = this.checkIsExistsDB(ebomid);
                        String ebomstr = pc.get(ebomid);

                        // For "D" rows the cached copy first takes the row's current new version.
                        if (this.isVersionCtrlD(index)) {
                            // 初始版本时更新缓存中的新版本
                            String str = this.initVersionSetNewVersion(ebomstr, index);

                            pc.put(ebomid, str);

                        }
                        if (isexist && StringUtils.isEmpty(ebomstr)) {
                            // 存在着编辑状态显示
                            this.showEcobomPage(ebomid, OperationStatus.EDIT, true);
                        } else {
                            // 新建一个
                            this.showEcobomPage("", OperationStatus.ADDNEW, true);
                        }
                    }
                } else {
                    this.showEcobomPage("", OperationStatus.ADDNEW, true);
                }
            }
        }
    }

    private void setCacheBomEntry(int lastindex, String status, String lastIndexChangeType) {
        // Only draft bills flush, and only when the last row is known. A change type that differs
        // from the one stored with that row means the open page belongs to another entity, so
        // nothing is flushed.
        if (lastindex >= 0 && "A".equals(status)) {
            if (!lastIndexChangeType.equals(this.getChangeType())) {
                return;
            }
            final IPageCache pc = this.getView().getPageCache();
            final IFormView fv = this.getView();
            final IDataModel dm = fv.getModel();
            String entrypageid = pc.get("mmc_eco_entryinfo");
            // 获取子页面Model
            IDataModel ebomDM = fv.getView(entrypageid).getModel();
            // 序列化缓存类型

            String serialiationCacheType = this.getSerialiationCacheType();

            // An unloaded or missing child model gives false, and nothing is flushed.
            boolean isLoad = ebomDM == null ? Boolean.FALSE
                    : ebomDM.isDataLoaded();

            // 子页面数据读取并存储到缓存START

            if (isLoad && StringUtils.isNotEmpty(entrypageid)) {
                try {

                    DynamicObjectCollection dycol = null;
                    Object yieldrate = null;
                    Object group = null;
                    Object configuredcode = null;
                    String subEntryNumber = this.getSubEntryNumber();
                    boolean isBomChange = this.isBomChange();
                    boolean isRouteChange = this.isRouteChange();
                    // 子分录
                    dycol = ebomDM.getEntryEntity(subEntryNumber);
                    // The BOM header fields are read before the row lookup; they are written back
                    // only for "D" rows.
                    if (isBomChange) {
                        yieldrate = ebomDM.getValue("yieldrate");
                        group = ebomDM.getValue("group");
                        configuredcode = ebomDM.getValue("configuredcode");
                    }

                    final DynamicObject entryRowEntity =
                            dm.getEntryRowEntity("pentry", lastindex);

                    Long ecobomid = this.getEcoBomId(entryRowEntity);
                    // The previous row gets a new id from ORM.genLongId for "pdm_ecobom" or
                    // "pdm_ecoroute", written into its id field.
                    if (ecobomid == null || ecobomid.equals(0L)) {
                        dm.beginInit();
                        if (isBomChange) {
                            // 说明缓存未存放ECOBOM信息
                            ecobomid = ORM.create().genLongId("pdm_ecobom");
                            dm.setValue("ecobomid", ecobomid, lastindex);
                        } else if (isRouteChange) {
                            // 说明缓存未存放ECOROUTE信息
                            ecobomid = ORM.create()
                                    .genLongId("pdm_ecoroute");
                            dm.setValue("ecorouteid", ecobomid, lastindex);
                        }
                        dm.endInit();
                    }
                    String ecobomidStr = String.valueOf(ecobomid);

                    // 原ECOBOM页面缓存数据
                    String fmmEcobomStr = pc.get(ecobomidStr);

                    // On the first flush the whole child entity is cached, with its id forced to
                    // the row's id so the row and the cache agree.
                    if (StringUtils.isEmpty(fmmEcobomStr)) {
                        // 无缓存数据，即第一次存储ECOBOM
                        DynamicObject ebomObj = ebomDM.getDataEntity(true);
                        ebomObj.set("id", ecobomid);
                        pc.put(ecobomidStr, ECNLocalCacheUtils
                                .serializeToBase64(ebomObj, serialiationCacheType));
                    } else {

                        DynamicObject fmmEcobom = ECNLocalCacheUtils
                                .deSerializeFromBase64(fmmEcobomStr, serialiationCacheType);

                        // Later flushes merge the live collections into the cached record, as
                        // putModelToCache does.
                        if (fmmEcobom != null) {
                            // 改动[主分录/基本信息]更新数据，工艺另外处理
                            fmmEcobom.set(subEntryNumber, dycol);

                            if (isRouteChange) {
                                fmmEcobom.set(this.getShowSubEntryNumber(),
                                        ebomDM.getEntryEntity(this.getShowSubEntryNumber()));
                                fmmEcobom.set("entryentity",
                                        ebomDM.getEntryEntity("entryentity"));
                                fmmEcobom.set("relentryentity",
                                        ebomDM.getEntryEntity("relentryentity"));
                            } else if (isBomChange) {
                                fmmEcobom.set("copentry",
                                        ebomDM.getEntryEntity("copentry"));
                            }

                            /** Start 基本信息 **/
                            if (isBomChange && null != entryRowEntity) {
                                String contrVersion =
                                        entryRowEntity.getString("entryversioncontrol");

                                // BOM header fields are copied back only for "D" rows.
                                if ("D".equals(contrVersion)) {
                                    // 组
                                    fmmEcobom.set("group", group);

                                    // 产出率
                                    fmmEcobom.set("yieldrate", yieldrate);
                                    // 配置代码
                                    fmmEcobom.set("configuredcode", configuredcode);
                                }

                            }
                            if (isRouteChange) {

                                fmmEcobom.set("ismainprocess", ebomDM.getValue("ismainprocess"));

                                fmmEcobom.set("fremark", ebomDM.getValue("fremark"));

                                fmmEcobom.set("routereplace", ebomDM.getValue("routereplace"));
                            }

                            pc.put(ecobomidStr, ECNLocalCacheUtils
                                    .serializeToBase64(fmmEcobom, serialiationCacheType));
                        }
                    }
                } catch (final KDException e) {
                    logger.error(e);
                    throw e;
                }
            }
            // 子页面数据读取并存储到缓存END
        }
    }

    private boolean isVersionCtrlD(int index) {
        DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
        // Index is a product row index; the row must exist.
        DynamicObject dyn = dyncol.get(index);
        String versionCtr = dyn.getString("entryversioncontrol");
        return "D".equals(versionCtr);
    }
    
    private boolean isVersionCtrlB(int index) {
        DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
        DynamicObject dyn = dyncol.get(index);
        String versionCtr = dyn.getString("entryversioncontrol");
        return "B".equals(versionCtr);
    }

    /**
     * 版本控制为D 初始化版本
     * 
     * @param ebomstr
     * @param index
     * @return
     */
    private String initVersionSetNewVersion(String ebomstr, int index) {
        DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
        DynamicObject dyn = dyncol.get(index);
        String versionCtr = dyn.getString("entryversioncontrol");
        boolean isBomChange = this.isBomChange();
        DynamicObject newversion =
                isBomChange ? (DynamicObject) dyn.get("pentrynewversion")
                        : (DynamicObject) dyn.get("pentrynewrtversion");
        // With nothing cached the null is returned unchanged, and entryRowClick stores that null
        // under the id.
        if (null == ebomstr) {
            return ebomstr;
        }
        String serialiationCacheType = this.getSerialiationCacheType();

        DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr,
                serialiationCacheType);

        // Only "D" rows overwrite the version; other rows are decoded and encoded again unchanged.
        if ("D".equals(versionCtr)) {
            fmmEcobom.set(isBomChange ? "version" : "routeversion", newversion);
        }

        String bomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
        return bomstr;
    }

    /**
     * 产品单击事件，没有ECO生成ECOBOM
     *
     * @param entryDO 当前分录行
     * @param index 当前分录行号
     */
    private void genEcoBomidAndEcoBom(final DynamicObject entryDO, int index) {
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();
        final IPageCache pc = fv.getPageCache();

        final DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
        // The generator gets 0L as the current id; the id used is read back below.
        DynamicObject ecoBom = this.genEcoBOMByPEntry(entryDO, index, 0L);
        String versionControl = entryDO.getString("entryversioncontrol");
        // "D" rows take the row's new version and a number from the "pdm_mftbom" code rule for the
        // header org.
        if ("D".equals(versionControl)) {
            DynamicObject newversion = MMCUtils
                    .getDynamicObjectDynamicObjectData(entryDO, "pentrynewversion");
            ecoBom.set("version", newversion);
            String newnumber = CodeRuleServiceHelper
                    .getNumber("pdm_mftbom", ecoBom, String.valueOf(org.getPkValue()));
            ecoBom.set("number", newnumber);
        }
        String ecobomJson = ECNLocalCacheUtils
                .serializeToBase64(ecoBom, this.getSerialiationCacheType());
        // 记录BOM-ID

        final Long fmmBomid = ecoBom.getLong("id");
        // The new child becomes the selected one and is cached under its id.
        pc.put("mmc_pdm_selectbomid", String.valueOf(fmmBomid));
        // 存入BOM数据
        pc.put(String.valueOf(fmmBomid), ecobomJson);

        // 获取需要更新的ECOBOM标识
        dm.beginInit();
        // The row's id fields are written inside init so no change handling runs.
        dm.setValue("ecobomid", fmmBomid, index);
        // ebomid不为0说明存在数据
        dm.setValue("ecobomdata", fmmBomid, index);
        dm.endInit();
    }

    /**
     * 产品单击事件，没有ECO生成ECOROUTE
     *
     * @param entryDO
     * @param index
     */
    private void genEcoRouteidAndEcoRoute(DynamicObject entryDO, int index) {
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();
        final IPageCache pc = fv.getPageCache();

        final DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
        // Same flow as the BOM version, using route fields and the "pdm_route" code rule.
        DynamicObject ecoRoute = this.genEcoRouteByPEntry(entryDO, index, 0L);

        String versionControl = entryDO.getString("entryversioncontrol");
        if ("D".equals(versionControl)) {
            DynamicObject newRouteversion = MMCUtils
                    .getDynamicObjectDynamicObjectData(entryDO, "pentrynewrtversion");
            ecoRoute.set("routeversion", newRouteversion);
            String newnumber = CodeRuleServiceHelper
                    .getNumber("pdm_route", ecoRoute, String.valueOf(org.getPkValue()));
            ecoRoute.set("number", newnumber);
        }
        String ecobomJson = ECNLocalCacheUtils
                .serializeToBase64(ecoRoute, this.getSerialiationCacheType());
        // 记录Route-ID
        final Long fmmRtid = ecoRoute.getLong("id");
        pc.put("mmc_pdm_selectbomid", String.valueOf(fmmRtid));
        // 存入Route数据
        pc.put(String.valueOf(fmmRtid), ecobomJson);

        // 获取需要更新的ECOROUTE标识
        dm.beginInit();
        // The route id fields are written inside init so no change handling runs.
        dm.setValue("ecorouteid", fmmRtid, index);
        // ebomid不为0说明存在数据
        dm.setValue("ecoroutedata", fmmRtid, index);
        dm.endInit();
    }

    /**
     * 子页面是否改动
     *
     * @param pkid fmmEcobom单据PKID
     * @return true为可以打开（改动，切换），否则false（相同）
     */
    public boolean checkChildIsChange(String pkid, OperationStatus opstatus) {
        // Decides whether showEcobomPage should reopen the child page by comparing a key string
        // with the last one stored in "lastopenkeystring".
        final IPageCache pc = this.getPageCache();
        String ecobomid = pc.get("mmc_pdm_selectbomid");

        // With no selected child there is nothing to compare, so the page always opens.
        if (StringUtils.isEmpty(ecobomid)) {
            return true;
        }
        String bomjson = pc.get(ecobomid);
        // 记录唯一标识 PKID _ ChangeType _ opstatus
        String pkStr = (pkid == null ? "0" : pkid) + "_" + this.getChangeType() + "_"
                + opstatus;
        if (StringUtils.isNotEmpty(bomjson)) {
            // With the lc cache type and a non-view status, the page reopens every time a cached
            // record exists.
            if (!OperationStatus.VIEW.equals(opstatus) && this.isLcCacheType()) {
                pc.put("lastopenkeystring", pkStr);
                return true;
            }
            // bomjson不为空时，拼接缓存内容
            pkStr += (bomjson);
        }
        String lastOpenKeyString = pc.get("lastopenkeystring");

        // An identical key means the same page with the same content is already open.
        if (StringUtils.equals(lastOpenKeyString, pkStr)) {
            return false;
        }
        pc.put("lastopenkeystring", pkStr);
        return true;
    }


    /**
     * 构建子ECO页面
     * 
     * @param pkid PKID
     * @param opstatus 操作状态
     * @param checkChange 判断模型数据是否改变
     */
    public void showEcobomPage(String pkid, OperationStatus opstatus, boolean checkChange) {

        // 判断子页面数据改变与否; with checkChange false the page is reopened all the same
        if (!this.checkChildIsChange(pkid, opstatus) && checkChange) {
            return;
        }

        final IFormView fv = this.getView();
        final IPageCache pc = this.getPageCache();
        // 内容 BaseShowParameter

        final BaseShowParameter lsp = new BaseShowParameter();
        // The page id is taken from the parameter before showing, and stored as the current child
        // page afterwards.
        final String pageId = lsp.getPageId();

        // 单据：按变更对象确定子页面单据
        lsp.setFormId(this.getEcoEntityByChangeType());
        // 标识[子页面实体分录内容]
        lsp.getOpenStyle().setTargetKey("entryinfo");
        // 设置容器样式
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // 存在PKID
        if (StringUtils.isNotEmpty(pkid)) {

            lsp.setPkId(pkid);
        }
        lsp.setParentFormId(fv.getFormShowParameter().getFormId());
        // 增加状态
        lsp.setStatus(opstatus);
        // 关闭旧子页面
        String oldpage = pc.get("mmc_eco_entryinfo");

        // The previous child page is closed and its id cleared, so only one child page sits in the
        // container.
        if (!StringUtils.isEmpty(oldpage)) {
            final IFormView efv = fv.getView(oldpage);
            pc.put("mmc_eco_entryinfo", null);
            efv.close();
        }
        fv.showLoading(new LocaleString(
                ResManager.loadKDString("\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\u3002",
                        "ECOEditPlugin_12", "mmc-pdm-formplugin",
                        new Object[0])));

        // The child form opens inside the "entryinfo" container of this form.
        fv.showForm(lsp);
        pc.put("mmc_eco_entryinfo", pageId);

    }

    @Override
    public void beforeBindData(EventObject evt) {
        // 页面数据绑定之前，按产品分录第一行显示子页面
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();
        final IPageCache pc = this.getPageCache();
        DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
        final String status = MMCUtils.getDataModelStringData(dm, "billstatus");
        // 如果第一行含有ECOBOM数据，则直接显示数据
        if (!PlatformUtils.isNullCollection(pentry)) {
            // 获取第一行明细
            final DynamicObject entry = pentry.get(0);

            // 缓存ECOBOMID
            String ecobomid = String.valueOf(this.getEcoBomId(entry));
            // 存在ECOBOMID，则显示第一行
            if (StringUtils.isNotEmpty(ecobomid) && !"0".equals(ecobomid)) {
                pc.put("mmc_pdm_selectbomid", ecobomid);
                pc.put("lastindex", "0");
                pc.put("lastindexchangetype", this.getChangeType());
                // Draft "A" opens the stored record for editing. Other statuses open it read-only,
                // and status "C" skips the change check so the page always reopens.
                if ("A".equals(status)) {
                    this.showEcobomPage(ecobomid, OperationStatus.EDIT, true);
                } else {
                    this.showEcobomPage(ecobomid, OperationStatus.VIEW, !"C".equals(status));
                }
            } else {
                // 不存在ECOBOMID，则新建
                this.showEcobomPage("", OperationStatus.ADDNEW, true);
            }
        } else {
            // 不存在任何分录，则新建
            this.showEcobomPage("", OperationStatus.ADDNEW, true);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        final IFormView fv = this.getView();

        final IDataModel dm = fv.getModel();
        // Fields absent from the form are skipped when the platform checks for changes.
        e.setSkipNoField(true);
        // 读取业务属性
        dm.getDataEntity(true);
        String billStatus = MMCUtils.getDataModelStringData(dm, "billstatus");

        if (StringUtils.equals(billStatus, "A")) {
            // Draft bills check for unsaved changes, with the child id fields marked unchanged so
            // generated ids do not count as edits.
            e.setCheckDataChange(true);
            DynamicObjectCollection entrys = dm.getEntryEntity("pentry");
            for (DynamicObject entry : entrys) {
                // ecobomid
                int ordinal = entry.getDynamicObjectType().getProperty("ecobomid").getOrdinal();
                entry.getDataEntityState().setBizChanged(ordinal, false);
                // ecorouteid
                ordinal = entry.getDynamicObjectType().getProperty("ecorouteid").getOrdinal();
                entry.getDataEntityState().setBizChanged(ordinal, false);

            }
        } else {
            e.setCheckDataChange(false);
        }

        // With the lc cache type the child ids are stored so pageRelease can clear their cached
        // data after the form closes.
        if (isLcCacheType()) {
            Set<Long> ecoBomIdSet = this.getEcoBomIdSet();
            this.getPageCache().put("clearEcoBomIds", ecoBomIdSet.toString());
        }
        // The child page is checked only for draft bills whose main form shows no change, because
        // the platform already prompts when the main form has changed.
        if (fv.getModel().getDataChanged() || !StringUtils.equals(billStatus, "A")) {
            return;
        }
        checkChildChange(e);
    }

    /**
     * 此检测适用于新增和编辑打开
     * 
     * @param e 关闭事件
     * @return boolean 是否改变
     */
    private boolean checkChildChange(BeforeClosedEvent e) {

        // 跳过检测
        if (StringUtils.isNotEmpty(this.getPageCache().get("skipCheck"))) {
            // "skipCheck" turns off the child check entirely.
            return false;
        }

        IFormView view = this.getView().getView(this.getPageCache().get(
                "mmc_eco_entryinfo"));
        int numberOrdinal =
                view.getModel().getDataEntity().getDynamicObjectType().getProperty("number")
                        .getOrdinal();
        // The child number is marked unchanged, since generated numbers are not user edits.
        view.getModel().getDataEntity().getDataEntityState().setBizChanged(numberOrdinal, false);
        this.comCtrl(view);

        // The child's change flag is read after comCtrl has run.
        boolean check = view.getModel().getDataChanged();

        Map<Integer, String> map = new HashMap<Integer, String>(16);
        // Button captions keyed by result value; 6 is the exit button that confirmCallBack reacts
        // to.
        map.put(2, ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "ECOEditPlugin_13",
                "mmc-pdm-formplugin",
                new Object[0]));
        map.put(6,
                ResManager.loadKDString("\u76f4\u63a5\u9000\u51fa", "ECOEditPlugin_14",
                        "mmc-pdm-formplugin",
                        new Object[0]));


        // "closeConfirm" is set once the user has chosen to exit, so the second close goes through
        // without a prompt.
        if (check && StringUtils.isEmpty(this.getPageCache().get("closeConfirm"))) {
            // 如果检测到有改动，则给与提醒

            String changeDesc = view.getModel().getChangeDesc();
            if (StringUtils.isNotEmpty(changeDesc)) {
                String bomNumber = String.valueOf(view.getModel().getValue("number"));
                String headTag = ResManager.loadKDString("\u5355\u636e\u5934",
                        "ECOEditPlugin_15", "mmc-pdm-formplugin",
                        new Object[0]);
                String entryTagA = ResManager.loadKDString("\u7ec4\u4ef6\u4fe1\u606f",
                        "ECOEditPlugin_17", "mmc-pdm-formplugin",
                        new Object[0]);
                String entryTagB = ResManager.loadKDString("\u5de5\u5e8f\u4fe1\u606f", "ECOEditPlugin_22",
                        "mmc-pdm-formplugin",
                        new Object[0]);

                // A description starting with the header tag has that tag replaced; one starting
                // with a component or operation tag gets a prefix built from the child number.
                if (changeDesc.indexOf(headTag) == 0) {
                    changeDesc = changeDesc.replace(headTag, this.getChangeDescByChangeTypeA(bomNumber));
                } else if ((changeDesc.indexOf(entryTagA) == 0) || (changeDesc.indexOf(entryTagB)) == 0) {
                    changeDesc = this.getChangeDescByChangeTypeB(bomNumber)
                            + changeDesc;
                }
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f\n\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002",
                                "ECOEditPlugin_19", "mmc-pdm-formplugin",
                                new Object[0]),
                        changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                        new ConfirmCallBackListener("continue_close"), map);
                // Closing is cancelled while the dialog waits; confirmCallBack invokes close again
                // if the user exits.
                e.setCancel(true);
                return true;
            }
        } else {
            // 检测到子页面是否有变更标记
            String changeDesc = this.getPageCache().get("childChange");
            // 子页面有改变
            if (StringUtils.isNotEmpty(changeDesc)) {
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f\n\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002",
                                "ECOEditPlugin_19", "mmc-pdm-formplugin",
                                new Object[0]),
                        changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                        new ConfirmCallBackListener("continue_close"), map);
                e.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * @param e
     */
    private void createProEntryMaterialIdf7(final BeforeF7SelectEvent e) {
        final ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();

        if (fsp == null) {
            return;
        }

        int rowIndex = e.getRow();
        // The row's material filter replaces the list filter only when getMaterialIdFilter returns
        // one.
        final QFilter filter = this.getMaterialIdFilter(rowIndex);

        if (filter != null) {
            fsp.getListFilterParameter().setFilter(filter);
        }
        // The callback routes the chosen material to the "bd_materialinfo" branch of
        // closedCallBack.
        CloseCallBack ccb = new CloseCallBack(this, "bd_materialinfo");
        if (null != fsp) {
            fsp.setCloseCallBack(ccb);
        }
    }
    
    private void createBomTypef7(final BeforeF7SelectEvent e) {
        final ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();

        if (fsp == null) {
            return;
        }
        int rowIndex = e.getRow();
        // "D" rows list only BOM types with purpose "A"; "B" rows allow "A" and "C"; other rows
        // keep the default list.
        if (isVersionCtrlD(rowIndex)) {
            QFilter filter = new QFilter("purpose", "=", "A");
            fsp.getListFilterParameter().setFilter(filter);
        }
        if (isVersionCtrlB(rowIndex)) {
            QFilter filter = new QFilter("purpose", "in", Arrays.asList("A","C"));
            fsp.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 新基准版本过滤：排除原基准版本，按产品和版本类型过滤；BOM版本另按BOM类型的默认版本规则过滤
     *
     * @param e
     * @param oldVersionField 原基准版本字段
     * @param type 版本类型
     */
    private void createVersionf7(final BeforeF7SelectEvent e, final String oldVersionField,
            final String type) {
        // Builds the shared filter for new BOM and route version lookups; nothing changes when the
        // lookup has no list filter parameter.
        final FormShowParameter fsp = e.getFormShowParameter();
        final ListShowParameter lsp =
                fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        final ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        final int rowIndex = e.getRow();
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();

        // QFilter列表
        final List qFilterList = new ArrayList(16);

        // 排除原基准版本
        final DynamicObject pEntryOldVersionDO =
                MMCUtils.getDataModelDynamicObjectData(dm, oldVersionField, rowIndex);
        final Object pEntryOldVersionPKObj =
                pEntryOldVersionDO == null ? null : pEntryOldVersionDO.getPkValue();
        // The row's old version is excluded so the same version cannot be picked as the new one.
        if (pEntryOldVersionPKObj != null) {
            qFilterList.add(new QFilter("id", "!=",
                    Long.valueOf(Long.parseLong(pEntryOldVersionPKObj.toString()))));
        }

        // 产品物料
        final DynamicObject pEntryBOMMaterialDO = this.getMaterialMasterByRow(dm, rowIndex);
        final Object pEntryBOMMaterialPKObj =
                pEntryBOMMaterialDO == null ? null : pEntryBOMMaterialDO.getPkValue();
        if (pEntryBOMMaterialPKObj != null) {
            qFilterList.add(new QFilter("material", "=",
                    Long.valueOf(Long.parseLong(pEntryBOMMaterialPKObj.toString()))));
        } else {
            // Without a product, "id is null" matches no version, so the list comes up empty.
            qFilterList.add(new QFilter("id", "is null", null));
        }

        // 版本类型
        qFilterList.add(new QFilter("type", "=", type));

        // BOM versions (type "A") are also limited to the default version rule of the row's BOM
        // type, when both exist.
        if ("A".equals(type)) {
            // BOM类型的默认版本规则
            final DynamicObject bomType =
                    MMCUtils.getDataModelDynamicObjectData(dm, "bomtype", rowIndex);
            if (bomType != null) {
                final DynamicObject bomTypeRule = BOMVersionUtil.getBomTypeDefVersionRule(bomType);
                if (bomTypeRule != null) {
                    qFilterList.add(new QFilter("bomversionrule", "=", bomTypeRule.getPkValue()));
                }
            }
        }

        // 列表过滤信息
        if (!MMCUtils.isEmptyList(qFilterList)) {
            // The built list replaces the list's filters and is set back on the event.
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }
    }

    /**
     * 新BOM基准版本过滤
     *
     * @param event
     */
    private void createBomVersionf7(final BeforeF7SelectEvent event) {
        this.createVersionf7(event, "pentryoldversion", "A");
    }

    /**
     * 参考BOM过滤：排除已关联的BOM，按BOM类型、状态、可用、组织过滤
     *
     * @param event
     */
    private void createBomf7(final BeforeF7SelectEvent event) {
        final IFormView fv = this.getView();
        final IDataModel dm = fv.getModel();
        // The lookup is adjusted only when the reference BOM property can be resolved.
        BasedataProp pEntryBOMBP = this.getBomOrRouteBaseProp("pentrybom");

        if (pEntryBOMBP == null) {
            return;
        }
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("pentry");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // Filters use the first selected product row, not the event's row.
        final int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject bomType = (DynamicObject) this.getModel().getValue("bomtype", rowIndex);

        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp =
                fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }

        // 回调
        final CloseCallBack ccb =
                new CloseCallBack(this,
                        "pdm_bom");
        // The chosen BOMs return through the "pdm_bom" branch of closedCallBack.
        lsp.setCloseCallBack(ccb);

        // QFilter列表
        final List qFilterList = new ArrayList();

        // 基础数据基本过滤器
        final List defaultFilterList =
                FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_mftbom", pEntryBOMBP,
                        "pdm", "47150e89000000ac");
        // 加入队列
        if (!MMCUtils.isEmptyList(defaultFilterList)) {
            qFilterList.addAll(defaultFilterList);
        }
        // 排除已关联BOM
        final Set<Long> bomPKSet = this.getBomOrRouteIdSet("pentrybom", dm);

        if (!PlatformUtils.isNullSet(bomPKSet)) {
            qFilterList.add(new QFilter("id", "not in", bomPKSet));
        }

        // BOM类型
        if (bomType != null) {
            qFilterList.add(new QFilter("type", "=", bomType.getPkValue()));

        }
        // bom状态
        qFilterList.add(new QFilter("status", "=", "C"));
        // 启用状态
        qFilterList.add(new QFilter("enable", "=", "1"));
        // BOM类型允许ECN更新
        qFilterList.add(new QFilter("type.isecnupdate", "=", true));
        // "B" rows allow BOM type purposes "A" and "C"; all other rows also allow "B".
        if (isVersionCtrlB(rowIndex)) {
            qFilterList.add(new QFilter("type.purpose", "in",
                    Arrays.asList("A", "C")));
        } else {
            qFilterList.add(new QFilter("type.purpose", "in",
                    Arrays.asList("A", "B", "C")));
        }

        // 创建组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        // BOMs are limited to the header org's own BOMs when an org is set.
        if (null != org) {

            qFilterList.add(new QFilter("createorg", "=", Long.parseLong(org.getPkValue()
                    .toString())));

        }


        // 列表过滤信息
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * 参考工艺路线过滤：排除已关联的工艺路线，按状态、可用、处理对象、组织过滤
     *
     * @param event
     */
    private void createRoutef7(final BeforeF7SelectEvent event) {

        // 当前界面对象
        final IFormView fv = this.getView();
        // DataModel
        final IDataModel dm = fv.getModel();
        // 基础数据属性[获取参考工艺路线属性]
        final BasedataProp pEntryRouteBP =
                this.getBomOrRouteBaseProp("pentryroute");
        // 参考工艺路线基础数据属性是否存在
        if (pEntryRouteBP == null) {
            return;
        }
        // 产品分录当前行
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("pentry");
        // 明细没有行选中
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // 参考工艺路线打开参数
        final FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        // ListShowParameter
        final ListShowParameter lsp =
                fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        // ListFilterParameter
        final ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }

        // 回调
        final CloseCallBack ccb =
                new CloseCallBack(this,
                        "pdm_route");
        // The chosen routes return through the "pdm_route" branch of closedCallBack.
        lsp.setCloseCallBack(ccb);

        // QFilter列表
        final List qFilterList = new ArrayList();

        // 基础数据基本过滤器
        final List defaultFilterList =
                FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_route", pEntryRouteBP,
                        "pdm", "47150e89000000ac");
        // 加入队列
        if (!MMCUtils.isEmptyList(defaultFilterList)) {
            qFilterList.addAll(defaultFilterList);
        }
        // 排除已关联ROUTE
        final Set<Long> routePKSet = this.getBomOrRouteIdSet("pentryroute", dm);

        if (!PlatformUtils.isNullSet(routePKSet)) {
            qFilterList.add(new QFilter("id", "not in", routePKSet));
        }


        // 状态
        qFilterList.add(new QFilter("status", "=", "C"));
        // 启用状态
        qFilterList.add(new QFilter("enable", "=", "1"));
        // 处理对象 A
        qFilterList.add(new QFilter("processtype", "=", "A"));

        // 创建组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        if (null != org) {

            qFilterList.add(new QFilter("createorg", "=", Long.parseLong(org.getPkValue()
                    .toString())));

        }

        // 列表过滤信息
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * 新工艺路线基准版本过滤
     *
     * @param event
     */
    private void createRouteVersionf7(final BeforeF7SelectEvent event) {
        this.createVersionf7(event, "pentryoldrtversion", "B");
    }

    private void createEcoTypef7(final BeforeF7SelectEvent event) {

        // Only route changes limit the change type list, to statustype "A", added to the existing
        // filters.
        if (isRouteChange()) {
            final ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            final QFilter filter = new QFilter("statustype", "=", "A");
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill opened with an "ids" parameter is pre-filled from that BOM.
        initDataByBom(e);
    }

    private void initDataByBom(EventObject e) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object ids = billShowParameter.getCustomParam("ids");

        // Without "ids" the new bill stays empty.
        if (ids == null) {
            return;
        }
        // "ids" must hold a single BOM id; its org, type and product fill the header and the first
        // row.
        Long bomId = Long.parseLong(ids.toString());
        QFilter qFilter = new QFilter("id", "=", bomId);
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "createorg,type,material,materialid,version", qFilter.toArray());
        this.getModel().setValue("org", bom.get("createorg"));
        this.getModel().setValue("type", bom.get("type"));
        this.getModel().setValue("changetype", "A");

        // 参考BOM分录
        Date currentDate = new Date();
        // The default change type comes from the BOM's creating org; 0 is used when none exists.
        DynamicObject ecoType =
                EcoUtils.getDefaultEcoType(bom.getLong("createorg"));
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        // Field names are registered in the same order as the values in addRow below.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("pentrybom", new Object[0]);
        vs.addField("bomtype", new Object[0]);
        vs.addField("proentrymaterial", new Object[0]);
        vs.addField("proentrymaterialid", new Object[0]);
        vs.addField("pentryoldversion", new Object[0]);
        vs.addField("ecotype", new Object[0]);
        vs.addField("pentryvaliddate", new Object[0]);
        vs.addField("pentryexecdate", new Object[0]);
        // 执行模式
        vs.addField("pentryexecmode", new Object[0]);
        // 新增参考bom信息
        vs.addRow(new Object[]{bomId, bom.getLong("type"),
        		bom.getLong("material"), bom.getLong("materialid"),
        		bom.getLong("version"),
                ecoType == null ? 0L : ecoType.getLong("id"),
                currentDate, currentDate, "A"});
        // One product row is created in a batch inside init, with today's date as both valid and
        // execution date and execution mode "A".
        model.batchCreateNewEntryRow("pentry", vs);
        model.endInit();
        this.getView().updateView("pentry");
    }

    /**
     * 清除子页面分录，并重置产品分录行上已保存的ECOBOM和ECORoute标识
     * 
     * @param efv
     * @param rowIndex 分录行号
     */
    public void clearEcoBomAndRouteEntry(IFormView efv, int rowIndex) {
        // 获取页面Model

        IDataModel subdm = efv.getModel();
        // 是否加载数据
        if (!subdm.isDataLoaded()) {
            return;
        }
        // ECO单号
        Object ecoId = subdm.getDataEntity(true).getPkValue();
        // 子页面分录标识
        String subEntrys = this.getSubEntryNumber();
        // 清理子分录
        this.deleteSubEntrys(efv, subdm, subEntrys);
        // Component rows are always cleared; BOM changes also clear "copentry".
        boolean isBomChange = this.isBomChange();
        if (isBomChange) {
            // 清理联副产品分录
            this.deleteSubEntrys(efv, subdm, "copentry");
        }

        // 只清理DB中存在的ECOBOM数据
        if (ecoId != null) {
            String ecoBomId = String.valueOf(ecoId);
            // When that child is already stored, all four child id fields on the row are reset,
            // whichever change type is active.
            if (this.checkIsExistsDB(ecoBomId)) {

                this.getModel().setValue("ecobomid", Long.valueOf(0L), rowIndex);
                this.getModel().setValue("ecobomdata", null, rowIndex);
                this.getModel().setValue("ecorouteid", Long.valueOf(0L), rowIndex);
                this.getModel().setValue("ecoroutedata", null, rowIndex);
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // After the page is released, cached data for the child ids stored by beforeClosed is
        // cleared.
        super.pageRelease(e);
        // 清理关闭前记录的ECO缓存数据
        String str = this.getPageCache().get("clearEcoBomIds");
        if (kd.bos.util.StringUtils.isEmpty(str)) {
            return;
        }
        // The stored set's text form is parsed back into ids; an empty result means nothing to
        // clear.
        Set<Long> ecoBomIdSet = PlatformUtils.ParseStringToLongSet(str);
        if (ecoBomIdSet == null || ecoBomIdSet.isEmpty()) {
            return;
        }
        // Cleared from the "lccache" store, the only case beforeClosed records ids for.
        this.clearEhCacheData(ecoBomIdSet, "lccache");
    }

    /**
     * Removes every product row, with the child records stored for them, and the new versions this
     * bill created, then shows a blank child page.
     */
    private void removeAllPEntry() {
        IFormView view = this.getView();
        IDataModel dm = view.getModel();

        DynamicObjectCollection pentry =
                dm.getEntryEntity("pentry");
        Set<Long> ecoBomIdSet = new HashSet<Long>(16);
        Set<Long> ecoRouteIdSet = new HashSet<Long>(16);
        Set<Long> newVersionIdSet = new HashSet<Long>(16);
        int size = pentry == null ? 0 : pentry.size();
        // The bill number limits which new versions are deleted below.
        String ecoBillNo = dm.getValue("billno").toString();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = pentry.get(i);
            Long ecoBomId = entry.getLong("ecobomid");
            // 获取ECOBOM
            if (ecoBomId != null && !ecoBomId.equals(0L)) {
                ecoBomIdSet.add(ecoBomId);
            }
            Long routeId = entry.getLong("ecorouteid");
            // 获取ecoroute
            if (routeId != null && !routeId.equals(0L)) {
                ecoRouteIdSet.add(routeId);
            }
            // 版本控制为B时，收集新基准版本
            String versionCtrl = entry.getString("entryversioncontrol");
            // Only "B" rows collect new versions, BOM and route alike, into one set.
            if ("B".equals(versionCtrl)) {
                DynamicObject newVersion = entry
                        .getDynamicObject("pentrynewversion");
                if (newVersion != null) {
                    newVersionIdSet.add((Long) newVersion.getPkValue());
                }

                DynamicObject newRtVersion = entry
                        .getDynamicObject("pentrynewrtversion");
                if (newRtVersion != null) {
                    newVersionIdSet.add((Long) newRtVersion.getPkValue());
                }
            }

        }
        try {
            final IPageCache pc = this.getPageCache();
            final EntryGrid pEntryEG =
                    (EntryGrid) this.getControl("pentry");
            // 删除ecoBom
            if (!ecoBomIdSet.isEmpty()) {
                // Stored child BOM records are deleted, their cached data cleared and their cache
                // entries removed.
                DeleteServiceHelper.delete("pdm_ecobom", new QFilter[]{new QFilter("id", "in",
                        ecoBomIdSet)});
                // 删除缓存数据
                this.clearEhCacheData(ecoBomIdSet, this.getSerialiationCacheType());
                for (Long data : ecoBomIdSet) {
                    pc.remove(String.valueOf(data));
                }
            }
            // 删除ecoRoute
            if (!ecoRouteIdSet.isEmpty()) {
                // Stored child route records are removed in the same way.
                DeleteServiceHelper.delete("pdm_ecoroute",
                        new QFilter[]{
                                new QFilter("id",
                                        "in",
                                        ecoRouteIdSet)});
                // 删除缓存数据
                this.clearEhCacheData(ecoRouteIdSet, this.getSerialiationCacheType());
                for (Long data : ecoRouteIdSet) {
                    pc.remove(String.valueOf(data));
                }
            }
            // 删除当前单据生成的新版本
            if (!newVersionIdSet.isEmpty()) {
                // Only new versions whose "ecnbillno" matches this bill's number are deleted, so
                // versions created elsewhere survive.
                QFilter qfilter = new QFilter("id", "in", newVersionIdSet);
                qfilter.and(new QFilter("ecnbillno", "=",
                        ecoBillNo));
                DeleteServiceHelper.delete("bd_bomversion_new", new QFilter[]{qfilter});
            }
            // 删除ECOBOM缓存数据
            String lastindex = pc.get("lastindex");
            if (StringUtils.isNotEmpty(lastindex)) {
                pc.remove("lastindex");
                pc.remove("lastindexchangetype");
            }
            String entryinfo = pc.get("mmc_eco_entryinfo");
            if (StringUtils.isNotEmpty(entryinfo)) {
                pc.remove("mmc_eco_entryinfo");
            }
            String selectBomId = pc.get("mmc_pdm_selectbomid");
            if (StringUtils.isNotEmpty(selectBomId)) {
                pc.remove("mmc_pdm_selectbomid");
            }
            // 清除主分录
            this.getView().getModel().deleteEntryData("pentry");

            if (pEntryEG != null) {
                pEntryEG.clearEntryState();
            }



        } catch (Exception e1) {
            logger.error(e1);
            String msg = ResManager
                    .loadKDString("\u5220\u9664\u5de5\u7a0b\u53d8\u66f4\u6570\u636e\u5931\u8d25\u3002",
                            "ECOEditPlugin_25", "mmc-pdm-formplugin", new Object[0]);

            // Any failure is logged and rethrown as a business exception with a message.
            throw new KDBizException(e1, new ErrorCode("delete-ecobom-fial", String.format(msg)), new Object[0]);
        }
        // 展示空白页面
        this.showEcobomPage("", OperationStatus.ADDNEW, false);
    }

}
