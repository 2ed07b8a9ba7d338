// Stand-in internal: the host driver, which plays the user's steps on open pages; not the platform itself.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Each method is one user step, raising the events the platform's client would; after it the host runs
 * the background jobs it dispatched (standin.Jobs). A step the user could not take (a hidden or disabled control, a row a list does not offer, no confirm to answer) throws.
 */
public final class Host {

    private static final Map<ListView, Object[]> F7_FIELDS = new WeakHashMap<>();

    private Host() {
    }

    /** Opens a page as the user does from the menu or a link. */
    public static FormView open(FormShowParameter parameter) {
        return done(Forms.show(null, parameter));
    }

    /** Opens the list of an entity from the menu. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return done((ListView) Forms.show(null, p));
    }

    public static void click(FormView view, String key) {
        Control control = usable(view, key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = view.listeners(key, ClickListener.class);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : listeners) {
            l.click(new EventObject(control));
        }
        String operation = Forms.operation(view, key);
        if (operation != null) {
            view.invokeOperation(operation);
        }
        done(null);
    }

    /** A toolbar item; with an operation key the operation runs unless beforeItemClick cancels. */
    public static OperationResult itemClick(FormView view, String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, operationKey);
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeItemClick(before);
            }
        }
        if (before.isCancel()) {
            return done(null);
        }
        for (AbstractFormPlugin p : view.plugins()) {
            p.itemClick(new ItemClickEvent(view, itemKey, operationKey));
        }
        return done(operationKey == null ? null : view.invokeOperation(operationKey));
    }

    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
        done(null);
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
        done(null);
    }

    /** Adds a row at the end of an entry grid (its add-row button); the new row becomes the current row. */
    public static void addRow(FormView view, String entryKey) {
        selectRows(view, entryKey, view.getModel().batchCreateNewEntryRow(entryKey, 1));
        done(null);
    }

    /** Picks rows of an entry grid; the first becomes the current row. */
    public static void selectRows(FormView view, String entryKey, int... rows) {
        view.ui(entryKey).put("selected", rows);
        if (rows.length > 0) {
            ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    public static void cellClick(FormView view, String entryKey, String fieldKey, int row) {
        selectRows(view, entryKey, row);
        Control grid = view.getControl(entryKey);
        for (CellClickListener l : view.listeners(entryKey, CellClickListener.class)) {
            l.cellClick(new CellClickEvent(grid, fieldKey, row));
        }
        done(null);
    }

    /** A hyperlink cell of an entry grid. */
    public static void hyperLinkClick(FormView view, String entryKey, String fieldKey, int row) {
        selectRows(view, entryKey, row);
        for (HyperLinkClickListener l : view.listeners(entryKey, HyperLinkClickListener.class)) {
            l.hyperLinkClick(new HyperLinkClickEvent(view.getControl(entryKey), fieldKey, row));
        }
        done(null);
    }

    /**
     * Uploads a file to an attachment panel: it goes to the temp-file cache and the panel's upload listeners hear of it; a
     * cancelled upload shows its message.
     */
    @SuppressWarnings("unchecked")
    public static UploadEvent upload(FormView view, String panelKey, String fileName, byte[] content) {
        Control panel = usable(view, panelKey);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content, 7200));
        file.put("name", fileName);
        file.put("size", (long) content.length);
        file.put("uid", AttachmentServiceHelper.generateUid());
        file.put("status", "success");
        UploadEvent evt = new UploadEvent(panel, new Object[] {file});
        List<UploadListener> listeners = view.listeners(panelKey, UploadListener.class);
        for (UploadListener l : listeners) {
            l.beforeUpload(new BeforeUploadEvent(panel));
        }
        for (UploadListener l : listeners) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            view.showErrorNotification(evt.getCancelMsg());
        } else {
            ((List<Object>) view.ui(panelKey).computeIfAbsent("data", k -> new ArrayList<>())).add(file);
            for (UploadListener l : listeners) {
                l.afterUpload(evt);
            }
        }
        return done(evt);
    }

    /** An operation of an entry row (its row toolbar or operation column). */
    public static OperationResult operate(FormView view, String entryKey, int row, String operationKey) {
        selectRows(view, entryKey, row);
        return done(view.invokeOperation(operationKey));
    }

    /** Checks or unchecks a node of a check-box tree (not a disabled one); the check listeners hear it. */
    public static void treeNodeCheck(FormView view, String treeKey, String nodeId, boolean checked) {
        TreeView tree = usable(view, treeKey);
        if (tree.disabled().contains(nodeId)) {
            throw new IllegalStateException("Node " + nodeId + " of " + treeKey + " is disabled");
        }
        if (checked) {
            tree.checked().add(nodeId);
        } else {
            tree.checked().remove(nodeId);
        }
        for (TreeNodeCheckListener l : view.listeners(treeKey, TreeNodeCheckListener.class)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(tree, nodeId, checked));
        }
        done(null);
    }

    public static void treeNodeClick(FormView view, String treeKey, String nodeId) {
        Host.<TreeView>usable(view, treeKey).treeNodeClick(null, nodeId);
        done(null);
    }

    /** Enter in the search box of the page (of a tree list, its tree plug-in's): its enter listeners hear it. */
    public static void search(FormView view, String text) {
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof TemplateTreePlugin) {
                ((TemplateTreePlugin) p).search(new SearchEnterEvent(view, text));
            }
        }
        JSONObject controls = Meta.json(view.getEntityId()).getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            for (SearchEnterListener l : view.listeners(key, SearchEnterListener.class)) {
                l.search(new SearchEnterEvent(view.getControl(key), text));
            }
        }
        done(null);
    }

    /** Answers the open confirm; its plug-in (or every plug-in of the page) gets confirmCallBack. */
    public static void answer(FormView view, MessageBoxResult result) {
        FormView.Confirm confirm = view.takeConfirm();
        if (confirm == null) {
            throw new IllegalStateException("No confirm is open on " + view.getEntityId());
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, confirm.listener.getCallBackId(), result, confirm.customValue);
        Object target = confirm.listener.getTarget();
        for (AbstractFormPlugin p : target instanceof AbstractFormPlugin ? List.of((AbstractFormPlugin) target) : view.plugins()) {
            p.confirmCallBack(evt);
        }
        done(null);
    }

    /** Opens the F7 list of a basedata field; null when a plug-in cancels it. */
    public static ListView f7(FormView view, String fieldKey) {
        Control edit = usable(view, fieldKey);
        Prop prop = Forms.field(view.getModel().getDataEntityType(), fieldKey);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(prop.ref());
        p.setLookUp(true);
        p.setMultiSelect("mulbasedata".equals(prop.kind()));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, p);
        for (BeforeF7SelectListener l : view.listeners(fieldKey, BeforeF7SelectListener.class)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        ListView list = (ListView) Forms.show(view, p);
        F7_FIELDS.put(list, new Object[] {view, fieldKey, p.isMultiSelect()});
        return list;
    }

    /** Picks rows in an F7 list and confirms: the list closes and the field takes them. */
    public static void pick(ListView f7, Object... pks) {
        select(f7, pks);
        Object[] field = F7_FIELDS.remove(f7);
        if (field == null) {
            // a lookup list a plug-in opened hands the picked rows to its close callback
            f7.returnDataToParent(f7.getSelectedRows());
            close(f7);
            return;
        }
        f7.close();
        FormView view = (FormView) field[0];
        view.getModel().setValue((String) field[1], (Boolean) field[2] ? pks : pks[0]);
        done(null);
    }

    /** Picks rows of a list (only rows the list shows). */
    public static void select(ListView list, Object... pks) {
        list.getSelectedRows().clear();
        for (Object pk : pks) {
            list.getSelectedRows().add(row(list, pk));
        }
    }

    /** Exports the list: its plug-ins may name the file; returns the file name. */
    public static String export(ListView list) {
        BeforeExportFileEvent evt = new BeforeExportFileEvent(list, Meta.type(list.getEntityId()), list.getEntityId() + ".xlsx");
        for (AbstractFormPlugin p : list.plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeExportFile(evt);
            }
        }
        return done(evt.getFileName());
    }

    /** A hyperlink of a list row: the row becomes the selected row, and unless a plug-in cancels, its form opens. */
    public static void hyperlink(ListView list, String fieldName, Object pk) {
        select(list, pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName, new BillListHyperLinkClickEvent(list, row(list, pk)));
        for (AbstractFormPlugin p : list.plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = Forms.billParameter(list.getEntityId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.EDIT);
            Forms.show(list, bill);
        }
        done(null);
    }

    /** One poll of the client: every running progress bar of the page asks for its progress, in the order the form lays them out. */
    public static void tick(FormView view) {
        JSONObject controls = Meta.json(view.getEntityId()).getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : new ArrayList<>(controls.keySet())) {
            Map<String, Object> state = view.ui().get(key);
            if (view.isClosed() || state == null || !Boolean.TRUE.equals(state.get("running"))
                    || !(view.getControl(key) instanceof ProgressBar)) {
                continue;
            }
            Object percent = state.get("percent");
            ProgressEvent evt = new ProgressEvent(view.getControl(key), percent == null ? 0 : (Integer) percent);
            for (ProgresssListener l : view.listeners(key, ProgresssListener.class)) {
                l.onProgress(evt);
            }
            state.put("percent", evt.getProgress());
        }
        done(null);
    }

    public static void close(FormView view) {
        view.close();
        done(null);
    }

    /** After each step the host runs the background jobs the step dispatched. */
    private static <T> T done(T result) {
        Jobs.runQueued();
        return result;
    }

    /** The newest child page that is still open, or null. */
    public static FormView child(FormView view) {
        List<FormView> children = view.children();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isClosed()) {
                return children.get(i);
            }
        }
        return null;
    }

    /** The texts of one kind of notice ("tip", "error", "success", "confirm", "url"), oldest first. */
    public static List<String> notices(FormView view, String kind) {
        List<String> out = new ArrayList<>();
        for (String n : view.notices()) {
            if (n.startsWith(kind + ": ")) {
                out.add(n.substring(kind.length() + 2));
            }
        }
        return out;
    }

    /** Prints what the page shows: its texts, tabs, percents, header values, entry rows and notices. */
    public static void print(FormView view, PrintStream out) {
        out.println("== " + view.getEntityId() + " (" + view.getPageId() + (view.isClosed() ? ", closed" : "") + ")");
        for (Map.Entry<String, Map<String, Object>> e : view.ui().entrySet()) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String k : List.of("current", "text", "percent")) {
                if (e.getValue().get(k) != null && !Boolean.FALSE.equals(e.getValue().get("visible"))) {
                    shown.put(k, e.getValue().get(k));
                }
            }
            if (!shown.isEmpty()) {
                out.println("  " + e.getKey() + " " + shown);
            }
        }
        if (view instanceof ListView) {
            for (DynamicObject row : ((ListView) view).getRows()) {
                out.println("  row " + values(row));
            }
        } else if (view.getModel() != null) {
            DynamicObject data = view.getModel().getDataEntity();
            out.println("  fields " + values(data));
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if ("entry".equals(((Prop) p).kind())) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        out.println("  " + p.getName() + "[" + i + "] " + values(rows.get(i)));
                    }
                }
            }
        }
        for (String n : view.notices()) {
            out.println("  " + n.replace('\n', ' '));
        }
    }

    /** The simple values of an object that are set (a referenced object shows its number or id). */
    private static Map<String, Object> values(DynamicObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Prop prop = (Prop) p;
            if (prop.isCollection()) {
                continue;
            }
            Object v = "basedata".equals(prop.kind()) ? o.get(p.getName() + "_id") : o.get(p.getName());
            if (v != null && !"".equals(v) && !Long.valueOf(0L).equals(v) && !Boolean.FALSE.equals(v)
                    && !Integer.valueOf(0).equals(v)) {
                out.put(p.getName(), v);
            }
        }
        return out;
    }

    private static ListSelectedRow row(ListView list, Object pk) {
        for (DynamicObject row : list.getRows()) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                ListSelectedRow r = new ListSelectedRow(row.getPkValue());
                r.setNumber(row.containsProperty("number") ? row.get("number") : null);
                r.setName(row.containsProperty("name") ? row.getString("name") : null);
                return r;
            }
        }
        throw new IllegalArgumentException("The list of " + list.getEntityId() + " does not offer " + pk + " among "
                + Arrays.toString(list.getRows().stream().map(DynamicObject::getPkValue).toArray()));
    }

    /** A control the user can reach: declared, not hidden, not disabled. */
    @SuppressWarnings("unchecked")
    private static <T extends Control> T usable(FormView view, String key) {
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException(view.getEntityId() + " has no control " + key);
        }
        Map<String, Object> state = view.ui(key);
        if (Boolean.FALSE.equals(state.get("visible")) || Boolean.FALSE.equals(state.get("enable"))) {
            throw new IllegalStateException(key + " of " + view.getEntityId() + " is hidden or disabled");
        }
        return (T) c;
    }
}
