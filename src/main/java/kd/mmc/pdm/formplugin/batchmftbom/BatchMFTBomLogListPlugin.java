/*
 * Restricts a batch BOM log list to the log ids passed in by the opening form, and turns two
 * hyperlink columns into navigation. afterCreateNewData reads the "batchbomlogs" custom parameter
 * and, when it is a non-empty JSON array, filters the list by those ids. Clicking the BOM number
 * cell finds the BOM id stored on the clicked log detail entry and opens that BOM for editing in a
 * new main tab. Clicking the content cell opens the log's detail form as a modal in view mode.
 * Both paths go through showForm, which builds the page id from the form id and key.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BatchMFTBomLogListPlugin extends AbstractListPlugin {

    private static final String PDM_MFTBOM = "pdm_mftbom";
    private static final String PDM_BATCHMFTBOMLOG = "pdm_batchmftbomlog";
    private static final String BOM_NUMBER = "bomnum";
    private static final String SHOWCONTENT = "showcontent";
    private static final String PDM_BATCHLOGDETAIL = "pdm_batchlogdetail";
    private static final String PKID = "pkId";
    private static final String BILLLISTID = "billlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object batchbomlogs = customParams.get("batchbomlogs");
        // Starts as an empty set, so a missing or non-array parameter leaves the list unfiltered.
        Set<Object> logIds = new HashSet<>(8);
        if (batchbomlogs instanceof JSONArray) {
            logIds = ((JSONArray) batchbomlogs).stream().collect(Collectors.toSet());
        }

        // With no ids the list keeps its default filter, and no empty "in" filter is ever set.
        if (!logIds.isEmpty()){
            BillList billList = (BillList) this.getControl(BILLLISTID);
            billList.setFilter(new QFilter("id", "in", logIds));
            billList.refresh();
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl(BILLLISTID);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        if (currentRow == null) {
            return;
        }
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        // -1 marks a key that is absent or not a Long; linkContent, showForm and linkBom treat any
        // negative key as "nothing to open".
        Long pkId = -1L;
        Long entryPkId = -1L;
        if (primaryKeyValue instanceof Long) {
            pkId = (Long) primaryKeyValue;
        }
        if (entryPrimaryKeyValue instanceof Long) {
            entryPkId = (Long) entryPrimaryKeyValue;
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Cancels the default hyperlink action, so only the navigation below runs. Clicks on other
        // columns therefore do nothing.
        args.setCancel(true);
        boolean flag = true;
        switch (fieldName) {
            case BOM_NUMBER:
                // The entry key, not the header key, identifies the clicked detail row. queryOne
                // returns its fields under their full entry paths, hence the
                // get("logdetailentry.bomid") below.
                QFilter qfFilter = new QFilter("logdetailentry.id", "=", entryPkId);
                DynamicObject logEntry = QueryServiceHelper.queryOne(PDM_BATCHMFTBOMLOG, "logdetailentry.bomnum,logdetailentry.bomid", new QFilter[]{qfFilter});
                Object bomPKObj = logEntry == null ? null : logEntry.get("logdetailentry.bomid");
                // If no entry matches or the stored id is not a Long, bomId stays -1 and linkBom
                // opens nothing.
                Long bomId = -1L;
                if (bomPKObj instanceof Long ) {
                    bomId = (Long) bomPKObj;
                }
                linkBom(rowIndex, bomId);
                break;
            case SHOWCONTENT:
                // linkContent returns false only when pkId is negative, because the form id it
                // passes is a non-empty constant.
                flag = linkContent(pkId);
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的BOM不存在。", "BatchMFTBomLogListPlugin_0", "mmc-pdm-formplugin"));
                }
                break;
        }
    }

    /**
     * Opens the log's own record in the detail form, keyed by the header key of the clicked row.
     */
    private boolean linkContent(Long pkId) {
        if (pkId < 0) {
            return false;
        }
        return this.showForm(PDM_BATCHLOGDETAIL, pkId, ShowType.Modal, OperationStatus.VIEW);
    }

    /**
     * 打开详情页面的公共方法
     */
    private boolean showForm(final String formId, final Long pkId, final ShowType showType, final OperationStatus status) {
        // Opens nothing when the form id is empty or the key is negative. A key of 0 is still
        // accepted.
        if (!StringUtils.isEmpty(formId) && pkId >= 0) {
            final Map<String, Object> para = new HashMap<>();
            para.put("formId", formId);
            // The key is passed as text under "pkId". For example, 42 becomes "42".
            para.put(PKID, String.valueOf(pkId));
            final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // The page id joins the form id and key, for example "pdm_mftbom" and 42 give
            // "pdm_mftbom42". Repeated clicks on the same record therefore use the same page id.
            showParameter.setPageId(formId + String.valueOf(pkId));
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setStatus(status);
            this.getView().showForm(showParameter);
            return true;
        }
        return false;
    }

    /**
     * Returns false for a negative row index or BOM id. Otherwise it checks that the BOM still
     * exists in "pdm_mftbom" and, when its stored id is a Long, opens it in edit mode.
     */
    private boolean linkBom(final int rowIndex, final Long clickBomID) {
        if (rowIndex< 0 ||clickBomID < 0) {
            return false;
        }
        final QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        final boolean exists = QueryServiceHelper.exists(PDM_MFTBOM, new QFilter[]{qFilterNo});
        if (exists) {
            // Runs only after exists returned true, so bomDO is expected to be found here.
            final DynamicObject bomDO = QueryServiceHelper.queryOne(PDM_MFTBOM, "id",new QFilter[]{qFilterNo});

            Object bomObj = bomDO.get("id");
            if (bomObj instanceof Long) {
                return this.showForm(PDM_MFTBOM, clickBomID,  ShowType.MainNewTabPage, OperationStatus.EDIT);
            }
        }
        return false;
    }

}
