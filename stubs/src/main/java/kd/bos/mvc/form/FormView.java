// Stand-in for the platform's form view (the form host), written for this project's callers; not the platform itself.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import standin.Forms;
import standin.Meta;
import standin.Ops;
import standin.Orm;
import standin.Prop;

/**
 * One open page: its show parameter, the plug-ins of its metadata (and those added to the parameter), its
 * data model, its controls and its page cache. What the user would see (texts, visibility, percents,
 * notifications, confirms) is recorded here for the stand-in's host driver (standin.Host) to read; the
 * members below the IFormView ones are that host's, not the platform's.
 */
public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final FormView parent;
    private final String entityId;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object[]>> listeners = new HashMap<>();
    private final Map<String, Map<String, Object>> ui = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> notices = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private FormDataModel model;
    private Object returnData;
    private Confirm confirm;
    private boolean creating;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormView parent, String entityId) {
        this.parameter = parameter;
        this.parent = parent;
        this.entityId = entityId;
    }

    /** A confirm the user has not answered yet. */
    public static final class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    /** Opens the page: plug-ins, model and the creation events in the platform's order. */
    public void open() {
        if (parameter.getPageId() == null) {
            parameter.setPageId(Forms.newPageId());
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            if (parameter.getParentFormId() == null) {
                parameter.setParentFormId(parent.getFormId());
            }
        }
        JSONArray classes = Meta.json(entityId).getJSONArray(pluginsKey());
        for (int i = 0; classes != null && i < classes.size(); i++) {
            addPlugin(classes.getString(i));
        }
        for (String c : parameter.getCustPlugins()) {
            // A plug-in of another app that is not deployed on the stand-in is left out.
            try {
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                continue;
            }
            addPlugin(c);
        }
        creating = true;
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs();
        for (AbstractFormPlugin p : plugins) {
            p.loadCustomControlMetas(metas);
        }
        ui(entityId).put("custom controls", metas.getItems());
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            notice("error", preOpen.getCancelMessage());
            closed = true;
            creating = false;
            return;
        }
        DynamicObject loaded = loadData();
        boolean copy = loaded != null && parameter.getStatus() == OperationStatus.ADDNEW;
        createModel(copy ? copyOf(loaded) : loaded);
        if (model != null && (loaded == null || copy)) {
            defaults(copy);
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (loaded == null) {
            for (AbstractFormPlugin p : plugins) {
                p.createNewData(new BizDataEventArgs(this));
            }
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        } else if (copy) {
            for (AbstractFormPlugin p : plugins) {
                p.afterCopyData(e);
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        creating = false;
    }

    protected String pluginsKey() {
        return "plugins";
    }

    /** The bill a bill parameter names by primary key, or null for new data. */
    protected DynamicObject loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null) {
            return null;
        }
        DynamicObject bill = Orm.loadById(entityId, pk);
        if (bill == null) {
            throw new IllegalArgumentException("No " + entityId + " with id " + pk);
        }
        return bill;
    }

    /** A new object with the values and entry rows of the bill (a bill opened new with its key is its copy). */
    private static DynamicObject copyOf(DynamicObject bill) {
        DynamicObject copy = (DynamicObject) bill.getDynamicObjectType().createInstance();
        for (IDataEntityProperty p : bill.getDynamicObjectType().getProperties()) {
            Prop prop = (Prop) p;
            if ("entry".equals(prop.kind())) {
                for (DynamicObject row : bill.getDynamicObjectCollection(prop.getName())) {
                    copy.getDynamicObjectCollection(prop.getName()).add(copyOf(row));
                }
            } else if ("mulbasedata".equals(prop.kind())) {
                for (DynamicObject row : bill.getDynamicObjectCollection(prop.getName())) {
                    copy.getDynamicObjectCollection(prop.getName()).addNew().set("fbasedataid", row.get("fbasedataid"));
                }
            } else if (!"id".equals(prop.getName())) {
                copy.set(prop.getName(), bill.get(prop.getName()));
            }
        }
        return copy;
    }

    /**
     * New data takes the defaults of its metadata ("defaults"; base data starts enabled, with status A) and, as a copy
     * does, the current user as its creator.
     */
    private void defaults(boolean copy) {
        JSONObject values = new JSONObject();
        JSONObject meta = Meta.json(entityId);
        if (!copy && "basedata".equals(meta.getString("type"))) {
            values.put("enable", "1");
            values.put("status", "A");
        }
        if (!copy && meta.getJSONObject("defaults") != null) {
            values.putAll(meta.getJSONObject("defaults"));
        }
        values.put("creator", RequestContext.get().getCurrUserId());
        for (Map.Entry<String, Object> v : values.entrySet()) {
            if (model.getDataEntity().containsProperty(v.getKey())) {
                model.getDataEntity().set(v.getKey(), v.getValue());
            }
        }
    }

    protected void createModel(DynamicObject loaded) {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(Meta.type(entityId));
        for (AbstractFormPlugin p : plugins) {
            p.getEntityType(args);
        }
        MainEntityType type = args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
        model = new FormDataModel(this, type, loaded != null ? loaded : (DynamicObject) type.createInstance());
    }

    /** A plug-in class runs once on a page, however often it is named. */
    private void addPlugin(String className) {
        if (plugins.stream().anyMatch(p -> p.getClass().getName().equals(className))) {
            return;
        }
        AbstractFormPlugin p = Forms.create(className);
        p.setView(this);
        plugins.add(p);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!controls.containsKey(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, Forms.control(this, key));
            for (AbstractFormPlugin p : plugins) {
                p.onGetControl(args);
            }
            Control c = args.getControl();
            if (c != null) {
                c.setView(this);
            }
            controls.put(key, c);
        }
        return (T) controls.get(key);
    }

    @Override
    public Control getRootControl() {
        Control root = new Control();
        root.setKey(entityId);
        root.setView(this);
        return root;
    }

    @Override
    public void createControlIndex(List<?> list) {
        for (Object o : list) {
            Control c = (Control) o;
            controls.put(c.getKey(), c);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void setEntryProperty(String key, String property, List<?> value) {
                    ui(key).put(property, value);
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    ui(key).put(property, value);
                }

                @Override
                public void addAction(String action, Object param) {
                    notice(action, String.valueOf(param));
                }
            };
        }
        return null;
    }

    /**
     * The three updateView overloads do nothing in this stub, unlike the platform, where
     * updateView sends the model's current values for the page, field or entry row to the client.
     * Here, what the page shows is read from the ui and notices records instead.
     */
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
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        ui(key).putAll(metadata);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            ui(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            ui(key).put("enable", enable);
        }
    }

    /** Fields of one entry row, recorded under "field[row]". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            ui(key + "[" + row + "]").put("enable", enable);
        }
    }

    /** A page shown in the current form takes this page's place under its parent (this page ends without closing events). */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getOpenStyle().getShowType() == ShowType.InCurrentForm && parent != null) {
            closed = true;
            Forms.closed(this);
            Forms.show(parent, p);
            return;
        }
        Forms.show(this, p);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the page unless a plug-in cancels; the parent plug-in named by the close callback is told. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        for (AbstractFormPlugin p : plugins) {
            p.pageRelease(new EventObject(this));
        }
        Forms.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(evt);
                }
            }
        }
    }

    /** Runs a form operation: beforeDoOperation, the operation of the entity (if it is one), afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate operate = new FormOperate(operationKey);
        if (this instanceof ListView) {
            operate.setListSelectedData(((ListView) this).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage() == null ? "" : before.getCancelMessage());
            return result;
        }
        JSONObject op = Ops.declared(entityId, operationKey);
        if (op == null && "new".equals(operationKey)) {
            // every bill and base data has the platform's New
            op = new JSONObject(Map.of("type", "new"));
        }
        if (op == null) {
            throw new IllegalArgumentException(entityId + " has no operation " + operationKey);
        }
        if ("refresh".equals(op.getString("type"))) {
            refresh();
        } else if ("close".equals(op.getString("type"))) {
            close();
        } else if ("copy".equals(op.getString("type")) || "new".equals(op.getString("type"))) {
            BillShowParameter p = Forms.billParameter(entityId);
            p.setPkId("copy".equals(op.getString("type")) ? model.getDataEntity().getPkValue() : null);
            p.setStatus(OperationStatus.ADDNEW);
            Forms.show(this, p);
        } else if (Meta.json(entityId).getString("table") != null || (op.getJSONArray("plugins") != null && !op.getJSONArray("plugins").isEmpty())) {
            // a form without a table runs its operation's plug-ins on the page's data
            String entry = op.getString("entry");
            if (entry != null) {
                JSONArray rows = new JSONArray();
                for (int row : ((EntryGrid) getControl(entry)).getSelectRows()) {
                    rows.add(model.getEntryRowEntity(entry, row).getPkValue());
                }
                operate.getOption().setVariableValue(Ops.SELECTED_ROWS, rows.toJSONString());
            }
            result = Ops.run(operationKey, entityId, operationData(), operate.getOption());
            if (result.isSuccess() && "save".equals(op.getString("type")) && model != null) {
                saveAttachments();
                saved();
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(info.getMessage());
            }
            notice("error", msg.toString());
        } else if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                notice("warning", info.getMessage());
            }
        }
        return result;
    }

    /**
     * The files the page holds for its attachment panels ("TampAttCache" + page id), and those the user uploaded to a
     * panel the cache does not name, are stored with the bill.
     */
    private void saveAttachments() {
        String pending = cache.remove("TampAttCache" + getPageId());
        JSONObject panels = pending == null ? new JSONObject() : JSON.parseObject(pending);
        for (Map.Entry<String, Map<String, Object>> control : ui.entrySet()) {
            if (control.getValue().get("data") instanceof List && !panels.containsKey(control.getKey())) {
                panels.put(control.getKey(), control.getValue().remove("data"));
            }
        }
        for (Map.Entry<String, Object> panel : panels.entrySet()) {
            AttachmentServiceHelper.upload(entityId, model.getDataEntity().getPkValue(), panel.getKey(), (List<?>) panel.getValue());
        }
    }

    /** A saved page is no longer changed; a page opened as new now holds the stored bill, for editing. */
    private void saved() {
        model.setDataChanged(false);
        if (parameter instanceof BillShowParameter && parameter.getStatus() == OperationStatus.ADDNEW) {
            ((BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
            parameter.setStatus(OperationStatus.EDIT);
        }
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** A bill page reads its bill anew and binds it again; a form without a table binds its data again. */
    protected void refresh() {
        DynamicObject loaded = loadData();
        boolean dynamic = Meta.json(entityId).getString("table") == null;
        if (!dynamic && (loaded == null || parameter.getStatus() == OperationStatus.ADDNEW)) {
            return;
        }
        if (!dynamic) {
            createModel(loaded);
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    @Override
    public void openUrl(String url) {
        notice("url", url);
    }

    @Override
    public void download(String url) {
        notice("download", url);
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            notice(result.isSuccess() ? "warning" : "error", info.getMessage());
        }
        if (!result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
            notice("error", result.getMessage());
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        ui(entityId).put("title", title.getLocaleValue());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(title, detail, options, type, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        notice("confirm", detail == null || detail.isEmpty() ? message : message + "\n" + detail);
        confirm = new Confirm(message, listener, customValue);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        notice("preview", String.valueOf(attachment.get("name")));
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.open(pageId);
    }

    @Override
    public void activate() {
        ui(entityId).put("activated", Boolean.TRUE);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public void showMessage(String message) {
        notice("message", message);
    }

    @Override
    public void showMessage(String title, String content, MessageTypes type) {
        notice("message", title + "\n" + content);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        notice("error", message + (detail == null ? "" : "\n" + detail));
    }

    /** The stand-in records what a page shows at once, so there is nothing pending to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- the stand-in host's side of the page ----

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public boolean isCreating() {
        return creating;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<FormView> children() {
        return children;
    }

    /** Keeps a listener of the control with this key, registered as that kind. */
    public void listen(String key, Class<?> kind, Object listener) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[] {kind, listener});
    }

    /** The listeners of the control with this key that were registered as this kind. */
    public <T> List<T> listeners(String key, Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (Object[] l : listeners.getOrDefault(key, new ArrayList<>())) {
            if (l[0] == kind) {
                out.add(kind.cast(l[1]));
            }
        }
        return out;
    }

    /** What the user sees of the control (or field) with this key. */
    public Map<String, Object> ui(String key) {
        return ui.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public Map<String, Map<String, Object>> ui() {
        return ui;
    }

    /** Notifications, messages and confirms as "kind: text", oldest first. */
    public List<String> notices() {
        return notices;
    }

    private void notice(String kind, String text) {
        notices.add(kind + ": " + text);
    }

    /** What the page hands back to its parent when it closes. */
    public Object returnData() {
        return returnData;
    }

    /** The confirm waiting for an answer (taken: it is answered once). */
    public Confirm takeConfirm() {
        Confirm c = confirm;
        confirm = null;
        return c;
    }
}
