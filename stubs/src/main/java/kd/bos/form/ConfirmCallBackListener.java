// Stand-in of the platform's confirm callback: the callback id and the plug-in that gets the answer
// (without one, every plug-in of the form gets it).
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final IConfirmCallBack plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getPlugin() {
        return plugin;
    }
}
