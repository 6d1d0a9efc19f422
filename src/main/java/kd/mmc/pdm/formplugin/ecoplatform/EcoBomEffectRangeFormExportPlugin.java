/*
 * Replaces the list's standard export with a confirm step followed by a progress form. On
 * "listexport", the prompt shows the selected row count, or the list's total count when nothing is
 * selected; an empty list gets a tip instead, and the standard operation is cancelled either way.
 * When the user confirms, export() gathers the keys and opens the modal "pdm_effectrange_export"
 * form. A progress plugin is attached to that form and the keys are passed as the "pkids"
 * parameter. Without a selection, the keys come from the "pdm_ecoestimate_result" rows of the log
 * id kept in the page cache.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 平台明细页面的导出按钮功能处理
 */
public class EcoBomEffectRangeFormExportPlugin extends AbstractFormPlugin implements ICloseCallBack, IConfirmCallBack {

    private static final String BILLLISTAP = "billlistap";
    public static final String EXPORT_ENTITY = "pdm_effectrange_export";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("listexport".equalsIgnoreCase(operateKey)) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            // A selection takes precedence; the full count is queried only when no rows are
            // selected.
            int billNum = billList.getSelectedRows().getPrimaryKeyValues().length;
            if (billNum == 0) {
                billNum = billList.queryBillDataCount();
                if (billNum <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "EcoBomEffectRangeFormExportPlugin_0", "mmc-pdm-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
            // The count fills {0}, e.g. 5 gives "导出5张单据…". The list's own export is cancelled; the
            // export itself starts only from the confirm callback.
            String showMsg = MessageFormat.format(ResManager.loadKDString("导出{0}张单据，确定要继续操作吗？", "EcoBomEffectRangeFormExportPlugin_1", "mmc-pdm-formplugin"), billNum);
            e.setCancel(true);
            this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes ends here, so cancelling leaves nothing exported.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The id must match the one registered in beforeDoOperation, or the export is not started.
        if ("ExportListConfirmCallBack".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            export();
        }
    }

    /**
     * Expects the page cache to hold a numeric "pc_logid"; a missing or non-numeric value makes
     * Long.parseLong throw.
     */
    private Long getCacheLogId() {
        IPageCache pageCache = this.getPageCache();
        String logId = pageCache.get("pc_logid");
        return Long.parseLong(logId);
    }

    /**
     * Selected keys win. Without a selection, every result row of the cached log id is exported.
     */
    private Set<Long> getAllPkIds() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        Set<Long> idSet = new HashSet<>(64);
        Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectRows.length == 0) {
            Long logId  = getCacheLogId();
            QFilter[] qfilter = {new QFilter("ecocallog.id", "=", logId)};
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(EcoBomEffectRangeFormExportPlugin.class.getName(),
                "pdm_ecoestimate_result", "id", qfilter, "")) {
                while (ds.hasNext()) {
                    Row arow = ds.next();
                    idSet.add(arow.getLong("id"));
                }
            }
        } else {
            for (Object id : selectRows) {
                // Assumes the list's primary keys are Long values.
                idSet.add((Long) id);
            }
        }
        return idSet;
    }

    /**
     * The progress plugin is attached by class name to this one show parameter, so it runs only
     * for this opening of the export form.
     */
    private void export() {
        Set<Long> allPkIds = this.getAllPkIds();
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", EXPORT_ENTITY);
        final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        Plugin plugin = new Plugin();
        plugin.setClassName("kd.mmc.pdm.formplugin.ecoplatform.EcoEffectRangeDataExportProgressPlugin");
        plugin.setEnabled(true);
        // The whole key set travels to the export form as the "pkids" custom parameter.
        showParameter.setCustomParam("pkids", allPkIds);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("“影响范围”导出进度。","EcoBomEffectRangeFormExportPlugin_2","mmc-pdm-formplugin"));
        showParameter.getFormConfig().getPlugins().add(plugin);
        this.getView().showForm(showParameter);
    }
}
