// Stand-in of the platform's parameter for showing a form: form id, page id (made when created),
// status, custom parameters, open style, caption, close callback and form configuration.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;

    private String pageId = UUID.randomUUID().toString().replace("-", "");

    private String parentFormId;

    private OperationStatus status = OperationStatus.ADDNEW;

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private final OpenStyle openStyle = new OpenStyle();

    private final FormConfig formConfig = new FormConfig();

    private String caption;

    private CloseCallBack closeCallBack;

    /** "formId" names the form; every other entry becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : para.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** What the user would see of it: form, status, way of showing and parameters. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(formId).append(" status=").append(status)
            .append(" show=").append(openStyle.getShowType());
        if (openStyle.getTargetKey() != null) {
            sb.append(" in=").append(openStyle.getTargetKey());
        }
        sb.append(" pageId=").append(pageId);
        if (caption != null) {
            sb.append(" caption=").append(caption);
        }
        if (!customParams.isEmpty()) {
            sb.append(" params=").append(customParams);
        }
        if (closeCallBack != null) {
            sb.append(" callBack=").append(closeCallBack.getActionId());
        }
        for (kd.bos.entity.plugin.Plugin p : formConfig.getPlugins()) {
            sb.append(" plugin=").append(p.getClassName());
        }
        return sb.toString();
    }
}
