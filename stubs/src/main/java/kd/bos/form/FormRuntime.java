// Stand-in of the platform's form runtime (not a platform class): opens a form with its plug-ins,
// delivers the user's actions as the platform's events, and records what the user would see.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormRuntime implements IFormView {

    /** What the user saw, in order, over every form. */
    private static final List<String> SHOWN = new ArrayList<>();

    private static final Map<String, FormRuntime> VIEWS = new LinkedHashMap<>();

    /** Confirm boxes awaiting an answer: the view and the callback. */
    private static final List<Object[]> CONFIRMS = new ArrayList<>();

    private final FormShowParameter param;

    private final FormRuntime parent;

    private final AbstractFormDataModel model;

    private final List<Object> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Map<String, String> cache = new LinkedHashMap<>();

    /** Forms this view showed, in order. */
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    /** Enabled and visible states set by the plug-ins: key (or key#row) to flag. */
    private final Map<String, Boolean> states = new LinkedHashMap<>();

    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        public void remove(String key) {
            cache.remove(key);
        }

        public Map<String, String> getAll() {
            return cache;
        }
    };

    private FormRuntime(FormShowParameter param, FormRuntime parent) {
        this.param = param;
        this.parent = parent;
        this.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(param.getFormId()));
    }

    /** Records a line the user would see. */
    public static void show(String line) {
        SHOWN.add(line);
    }

    /** Everything shown so far, in order. */
    public static List<String> shown() {
        return SHOWN;
    }

    /** Forgets every view, pending confirm and shown line. */
    public static void reset() {
        SHOWN.clear();
        VIEWS.clear();
        CONFIRMS.clear();
    }

    /**
     * A show parameter: a list of listEntity when given; a bill when a key or a status is given or the
     * form has a bill status field; else a plain form. Status is ADDNEW, EDIT or VIEW (default ADDNEW,
     * or EDIT with a key).
     */
    public static FormShowParameter parameter(String formId, String listEntity, Map<String, ?> customParams,
        String status, Object pkId) {
        FormShowParameter p;
        if (listEntity != null) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(listEntity);
        } else if (pkId != null || status != null
            || EntityMetadataCache.getDataEntityType(formId).getProperty("billstatus") != null) {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(key(pkId));
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setStatus(status != null ? OperationStatus.valueOf(status) : pkId != null ? OperationStatus.EDIT
            : OperationStatus.ADDNEW);
        if (customParams != null) {
            p.getCustomParams().putAll(customParams);
        }
        return p;
    }

    /** Opens the form with the given plug-in classes added to its configured ones. */
    public static FormRuntime open(FormShowParameter p, String... pluginClasses) {
        for (String cls : pluginClasses) {
            Plugin plugin = new Plugin();
            plugin.setClassName(cls);
            p.getFormConfig().getPlugins().add(plugin);
        }
        return open(p, (FormRuntime) null);
    }

    /**
     * Starts the plug-ins, registers their listeners, loads the record of the key (afterLoadData) or
     * makes new data (afterCreateNewData), binds (beforeBindData, afterBindData); the data then counts
     * as unchanged.
     */
    private static FormRuntime open(FormShowParameter p, FormRuntime parent) {
        FormRuntime view = new FormRuntime(p, parent);
        VIEWS.put(p.getPageId(), view);
        // The form's own plug-ins (its metadata), then those the show parameter adds.
        List<String> classes = new ArrayList<>(EntityMetadataCache.getFormPlugins(p.getFormId()));
        for (Plugin plugin : p.getFormConfig().getPlugins()) {
            if (plugin.isEnabled()) {
                classes.add(plugin.getClassName());
            }
        }
        for (String cls : classes) {
            try {
                view.plugins.add(Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("plug-in " + cls, e);
            }
        }
        view.each(pl -> {
            pl.setView(view);
            view.model.addDataModelChangeListener(pl);
        });
        EventObject e = new EventObject(view);
        Object pkId = p instanceof BaseShowParameter ? ((BaseShowParameter) p).getPkId() : null;
        view.act(() -> {
            view.each(pl -> pl.registerListener(e));
            if (pkId != null) {
                view.model.load(pkId);
                view.each(pl -> pl.afterLoadData(e));
            } else {
                view.model.createNewData();
                view.each(pl -> pl.afterCreateNewData(e));
            }
            view.each(pl -> pl.beforeBindData(e));
            view.each(pl -> pl.afterBindData(e));
        });
        view.model.setDataChanged(false);
        return view;
    }

    private void each(Consumer<AbstractFormPlugin> action) {
        each(AbstractFormPlugin.class, action);
    }

    /** Runs the action on every plug-in of that kind, in order. */
    private <T> void each(Class<T> kind, Consumer<T> action) {
        for (Object p : new ArrayList<>(plugins)) {
            if (kind.isInstance(p)) {
                action.accept(kind.cast(p));
            }
        }
    }

    /** Runs a user action; a business error the plug-ins raise is shown to the user. */
    private void act(Runnable action) {
        try {
            action.run();
        } catch (KDException e) {
            show("error: " + e.getMessage());
        }
    }

    // ---- user actions ----

    /** Clicks a toolbar item. */
    public void click(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(getControl(itemKey), itemKey);
        act(() -> each(pl -> pl.itemClick(e)));
    }

    /** The user enters a value (a basedata field by its key); on an entry row the row gets focus. */
    public void edit(String field, Object value, int row) {
        focus(field, row);
        act(() -> model.setValue(field, value, row));
    }

    private void focus(String field, int row) {
        DynamicProperty p = model.getProperty(field);
        DynamicObjectType owner = p == null ? null : p.getParent();
        if (owner != null && owner != model.getDataEntityType() && row >= 0) {
            model.setEntryCurrentRowIndex(owner.getName(), row);
            ((AbstractGrid) getControl(owner.getName())).selectRows(row);
        }
    }

    /** Selects rows: entry grid rows by index, bill list rows by record key. */
    public void select(String key, Object... rows) {
        Control c = getControl(key);
        if (c instanceof BillList) {
            ((BillList) c).getSelectedRows().clear();
            ((BillList) c).getSelectedRows().addAll(rows(rows));
        } else {
            int[] idx = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
                idx[i] = ((Number) rows[i]).intValue();
            }
            ((AbstractGrid) c).selectRows(idx);
        }
    }

    /** Clicks an entry grid row: it becomes the selected and current row, and the grid's listeners hear it. */
    public void rowClick(String entryKey, int row) {
        AbstractGrid grid = (AbstractGrid) getControl(entryKey);
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent e = new RowClickEvent(grid, row);
        act(() -> {
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                l.entryRowClick(e);
            }
        });
    }

    /** Clicks a hyperlink cell of the bill list on the row showing that record (and entry row) key. */
    public void hyperLinkClick(String fieldName, int row, Object pkId, Object entryPkId) {
        BillListHyperLinkClickEvent link = new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, row,
            new ListSelectedRow(key(pkId), key(entryPkId)));
        HyperLinkClickArgs args = new HyperLinkClickArgs(link);
        act(() -> each(AbstractListPlugin.class, pl -> pl.billListHyperLinkClick(args)));
    }

    /**
     * Opens the pick list of a basedata field (on an entry row, that row gets focus): the field's
     * listeners fill its filter; unless cancelled the list shows. Returns its parameter or null.
     */
    public ListShowParameter f7(String field, int row) {
        focus(field, row);
        DynamicProperty p = model.getProperty(field);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(field), p, row, lsp);
        act(() -> {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) getControl(field)).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        });
        if (e.isCancel()) {
            return null;
        }
        showForm(e.getFormShowParameter());
        return (ListShowParameter) e.getFormShowParameter();
    }

    /** The rows a pick list returns, by record key. */
    public static ListSelectedRowCollection rows(Object... pkIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pkIds) {
            rows.add(new ListSelectedRow(key(pk)));
        }
        return rows;
    }

    /** A record key as the platform's list gives it: whole numbers as Long, other keys as they are. */
    private static Object key(Object pk) {
        return pk instanceof Integer || pk instanceof Short ? (Object) ((Number) pk).longValue() : pk;
    }

    /**
     * A form shown by this view closes returning data: the plug-in of its close callback with that
     * action id (the latest such form) hears closedCallBack; without such a form every plug-in does.
     */
    public void closedCallBack(String actionId, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shownForms.get(i).getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId()) && cb.getPlugin() instanceof ICloseCallBack) {
                act(() -> ((ICloseCallBack) cb.getPlugin()).closedCallBack(e));
                return;
            }
        }
        act(() -> each(pl -> pl.closedCallBack(e)));
    }

    /** Answers the latest pending confirm of that callback id (on any open form). */
    public static void answer(String callBackId, MessageBoxResult result) {
        for (int i = CONFIRMS.size() - 1; i >= 0; i--) {
            FormRuntime view = (FormRuntime) CONFIRMS.get(i)[0];
            ConfirmCallBackListener l = (ConfirmCallBackListener) CONFIRMS.get(i)[1];
            if (l.getCallBackId().equals(callBackId)) {
                CONFIRMS.remove(i);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, result);
                view.act(() -> {
                    if (l.getPlugin() != null) {
                        l.getPlugin().confirmCallBack(e);
                    } else {
                        view.each(pl -> pl.confirmCallBack(e));
                    }
                });
                return;
            }
        }
        throw new IllegalStateException("no confirm pending with callback id " + callBackId);
    }

    /** The user adds a row at the end of an entry; it becomes the selected row. Returns its index. */
    public int addRow(String entryKey) {
        int row = model.createNewEntryRow(entryKey);
        ((AbstractGrid) getControl(entryKey)).selectRows(row);
        return row;
    }

    /** The user deletes entry rows. */
    public void deleteRows(String entryKey, int... rows) {
        act(() -> model.deleteEntryRows(entryKey, rows));
    }

    /** The user runs an operation (button). */
    public OperationResult operate(String operateKey) {
        OperationResult[] r = new OperationResult[1];
        act(() -> r[0] = invokeOperation(operateKey));
        return r[0];
    }

    /** The page is released after closing: pageRelease reaches the plug-ins. */
    public void release() {
        EventObject e = new EventObject(this);
        act(() -> each(pl -> pl.pageRelease(e)));
        VIEWS.remove(param.getPageId());
    }

    /** Exports an entry grid: the export plug-ins may rename the file; returns the file name. */
    public String exportEntry(String entryKey) {
        AfterExportEntryEvent e = new AfterExportEntryEvent(getControl(entryKey), entryKey);
        each(IExportEntryPlugin.class, pl -> pl.afterExportEntry(e));
        show("export " + entryKey + " file: " + e.getFileName() + ".xlsx");
        return e.getFileName();
    }

    /** Forms this view showed, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Enabled and visible states the plug-ins set: "enable:key[#row]" or "visible:key" to flag. */
    public Map<String, Boolean> getStates() {
        return states;
    }

    public boolean isOpen() {
        return VIEWS.get(param.getPageId()) == this;
    }

    /** The open views this view showed (child pages in containers, forms with plug-ins). */
    public List<FormRuntime> getChildren() {
        List<FormRuntime> children = new ArrayList<>();
        for (FormRuntime v : VIEWS.values()) {
            if (v.parent == this) {
                children.add(v);
            }
        }
        return children;
    }

    // ---- the view as the plug-ins see it ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /**
     * The control of that key: "billlistap" the bill list, an entry its grid, a basedata field its
     * edit; made on first use.
     */
    @Override
    public Control getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            DynamicProperty p = model.getProperty(key);
            if ("billlistap".equals(key)) {
                c = new BillList(key, entityId(), param instanceof ListShowParameter
                    ? ((ListShowParameter) param).getListFilterParameter() : new ListFilterParameter());
            } else if (p instanceof EntryProp) {
                c = new EntryGrid(key);
            } else if (p instanceof BasedataProp) {
                c = new BizBasedataEdit(key);
            } else {
                c = new Control(key);
            }
            controls.put(key, c);
        }
        return c;
    }

    /** The entity the view shows: a list's bill form, else the form itself. */
    private String entityId() {
        return param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null
            ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
    }

    /**
     * Records the shown form; one shown in a container, or with plug-ins configured, opens as a child
     * view (found again by its page id).
     */
    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        show("form shown: " + p);
        if (p.getOpenStyle().getShowType() == ShowType.InContainer) {
            // a container shows one page: the page it held is replaced
            VIEWS.values().removeIf(v -> v.parent == this && v.param.getOpenStyle().getShowType() == ShowType.InContainer
                && java.util.Objects.equals(v.param.getOpenStyle().getTargetKey(), p.getOpenStyle().getTargetKey()));
        }
        if (p.getOpenStyle().getShowType() == ShowType.InContainer || !p.getFormConfig().getPlugins().isEmpty()
            || !EntityMetadataCache.getFormPlugins(p.getFormId()).isEmpty()) {
            open(p, this);
        }
    }

    /** beforeClosed reaches the plug-ins; unless cancelled the form closes. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(pl -> pl.beforeClosed(e));
        if (!e.isCancel()) {
            VIEWS.remove(param.getPageId());
            VIEWS.values().removeIf(v -> v.parent == this);
            show("form closed: " + param.getFormId());
        }
    }

    /**
     * beforeDoOperation (can cancel), the platform's work (save writes the data entity to the store;
     * submit and audit set bill status B and C and save; delete removes it; close closes; listexport
     * exports the list; on a list the selected records are the ones worked on), then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        each(pl -> pl.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        try {
            operate(operateKey, result);
        } catch (KDException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        each(pl -> pl.afterDoOperation(after));
        return result;
    }

    private void operate(String operateKey, OperationResult result) {
        if ("close".equals(operateKey)) {
            close();
            return;
        }
        if ("listexport".equals(operateKey) && param instanceof ListShowParameter) {
            show("list exported: " + entityId());
            return;
        }
        boolean audit = "audit".equals(operateKey);
        String status = "submit".equals(operateKey) ? "B" : audit ? "C" : null;
        if (status == null && !"save".equals(operateKey) && !"delete".equals(operateKey)) {
            return;
        }
        boolean list = param instanceof ListShowParameter;
        String entity = entityId();
        List<DynamicObject> targets = new ArrayList<>();
        if (list || audit) {
            // The stored records: a list's selected ones; a bill's own (audit keeps unsaved edits out).
            Object[] pks = list ? ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()
                : new Object[] {model.getDataEntity().getPkValue()};
            for (Object pk : pks) {
                DynamicObject rec = Store.get(entity, pk);
                if (rec != null) {
                    targets.add(Store.copy(rec));
                }
            }
        } else {
            targets.add(model.getDataEntity(true));
        }
        // Nothing stored (or selected) to work on: the operation fails.
        result.setSuccess(!targets.isEmpty());
        for (DynamicObject obj : targets) {
            if ("delete".equals(operateKey)) {
                DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "=", obj.getPkValue())});
            } else {
                if (obj.containsProperty("billstatus") && status != null) {
                    obj.set("billstatus", status);
                }
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!list && audit && !targets.isEmpty() && model.getDataEntity().containsProperty("billstatus")) {
            DynamicObject bill = model.getDataEntity();
            bill.set("billstatus", status);
            bill.getDataEntityState().setBizChanged(bill.getDynamicObjectType().getProperty("billstatus").getOrdinal(), false);
        } else if (!list && !audit) {
            model.setDataChanged(false);
            if (!"delete".equals(operateKey) && param.getStatus() == OperationStatus.ADDNEW) {
                // A saved new bill is now edited as the stored record.
                param.setStatus(OperationStatus.EDIT);
                if (param instanceof BaseShowParameter) {
                    ((BaseShowParameter) param).setPkId(model.getDataEntity().getPkValue());
                }
            }
        }
    }

    /** The shown value lives in the model; nothing more to push in this stand-in. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            states.put("enable:" + k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            states.put("enable:" + k + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            states.put("visible:" + k, visible);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        show("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        CONFIRMS.add(new Object[] {this, listener});
        show("confirm [" + listener.getCallBackId() + "] " + options + ": " + msg + (detail == null ? "" : " | " + detail)
            + (buttonNames == null ? "" : " buttons=" + buttonNames));
    }

    @Override
    public void download(String url) {
        show("download: " + url);
    }
}
