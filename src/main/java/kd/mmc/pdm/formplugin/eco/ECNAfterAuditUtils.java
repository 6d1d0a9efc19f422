/*
 * Turns the result of an ECN audit operation into a message on the current view: a tip showing how
 * many documents were audited on success, otherwise a message box.
 */
package kd.mmc.pdm.formplugin.eco;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 工程变更单审核后的提示
 */
public class ECNAfterAuditUtils {

    private ECNAfterAuditUtils() {
    }

    /**
     * 按审核操作结果提示用户：成功时提示审核成功的单据数，失败时显示操作结果的信息
     *
     * @param e 操作后事件
     * @param view 当前界面（单据或列表）
     */
    public static void throwMsg(AfterDoOperationEventArgs e, IFormView view) {
        OperationResult result = e.getOperationResult();
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            String msg = ResManager.loadKDString("审核成功%s张工程变更单。", "ECNAfterAuditUtils_0", "mmc-pdm-formplugin");
            view.showTipNotification(String.format(msg, result.getSuccessPkIds().size()));
            return;
        }
        String msg = result.getMessage();
        // A blank failure message is replaced by a generic audit-failed text, so the message box
        // is never empty.
        if (MMCUtils.isEmptyString(msg)) {
            msg = ResManager.loadKDString("审核失败。", "ECNAfterAuditUtils_1", "mmc-pdm-formplugin");
        }
        view.showMessage(msg);
    }
}
