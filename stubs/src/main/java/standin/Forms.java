// Stand-in internal: opens pages from show parameters and builds the controls their metadata declares; not the platform itself.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Metadata "controls" map a key to a control type ("Button", "Button:op" for a button bound to an operation, "Label",
 * "ProgressBar", "TreeView", "Toolbar", "Container", "F7SelectedList", "ComboEdit", "Tab:page1,page2,..." whose first page is current, or the
 * class name of another control such as kd.bos.form.control.AttachmentPanel). Entries
 * get an EntryGrid, basedata fields a BasedataEdit, text fields a TextEdit, other fields a FieldEdit.
 * Open pages are kept by session and page id: showing a page id that is open activates that page.
 */
public final class Forms {

    private static final Map<String, FormView> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final Map<String, Class<? extends Control>> TYPES = Map.of("Button", Button.class,
            "Label", Label.class, "ProgressBar", ProgressBar.class, "TreeView", TreeView.class, "Toolbar", Toolbar.class,
            "Container", Container.class, "F7SelectedList", F7SelectedList.class, "Tab", Tab.class, "ComboEdit", ComboEdit.class);

    private Forms() {
    }

    /** Opens the page a show parameter names, as a child of parent (null for a page the user opens); a page whose opening a plug-in cancels stays closed. */
    public static FormView show(FormView parent, FormShowParameter p) {
        FormView open = open(p.getPageId());
        if (open != null) {
            open.ui(open.getEntityId()).put("activated", Boolean.TRUE);
            return open;
        }
        FormView view = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, parent)
                : new FormView(p, parent, p.getFormId());
        if (parent != null) {
            parent.children().add(view);
        }
        view.open();
        if (!view.isClosed()) {
            OPEN.put(key(view.getPageId()), view);
        }
        return view;
    }

    /** The open page of that id in the current session, or null. */
    public static FormView open(String pageId) {
        return pageId == null ? null : OPEN.get(key(pageId));
    }

    public static String newPageId() {
        return "page" + PAGES.incrementAndGet();
    }

    public static void closed(FormView view) {
        OPEN.values().remove(view);
    }

    /** Pages are kept per web session, as each user's browser keeps its own. */
    private static String key(String pageId) {
        return Session.current().getGlobalSessionId() + "/" + pageId;
    }

    static void clear() {
        OPEN.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The control the page's metadata declares for this key, or null. */
    public static Control control(FormView view, String key) {
        JSONObject controls = Meta.json(view.getEntityId()).getJSONObject("controls");
        Control c = null;
        if (controls != null && controls.containsKey(key)) {
            String[] spec = controls.getString(key).split(":", 2);
            c = create(TYPES.containsKey(spec[0]) ? TYPES.get(spec[0]).getName() : spec[0]);
            if (spec.length > 1 && "Tab".equals(spec[0])) {
                view.ui(key).putIfAbsent("current", spec[1].split(",")[0]);
            }
        } else {
            Prop p = field(view.getModel() != null ? view.getModel().getDataEntityType() : Meta.type(view.getEntityId()), key);
            if (p != null) {
                c = "entry".equals(p.kind) ? new EntryGrid() : "basedata".equals(p.kind) || "mulbasedata".equals(p.kind)
                        ? new BasedataEdit() : "text".equals(p.kind) ? new TextEdit() : new FieldEdit();
            }
        }
        if (c != null) {
            c.setKey(key);
            c.setView(view);
        }
        return c;
    }

    /** The operation a button of the page's metadata runs after its click listeners ("Button:close"), or null. */
    static String operation(FormView view, String key) {
        JSONObject controls = Meta.json(view.getEntityId()).getJSONObject("controls");
        String spec = controls == null ? null : controls.getString(key);
        return spec != null && spec.startsWith("Button:") ? spec.substring(7) : null;
    }

    /** The parameter that opens a form of the entity: base data opens with a BaseShowParameter, bills with a BillShowParameter. */
    public static BillShowParameter billParameter(String entity) {
        BillShowParameter p = "basedata".equals(Meta.json(entity).getString("type")) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(entity);
        return p;
    }

    /** A field of the header or of an entry, or an entry. */
    static Prop field(MainEntityType type, String key) {
        if (type.getProperty(key) != null) {
            return (Prop) type.getProperty(key);
        }
        return (Prop) type.findProperty(key);
    }

    /** The wizard of a template form: the next or previous page of its tab. */
    public static void step(IFormView view, int delta) {
        JSONObject controls = Meta.json(((FormView) view).getEntityId()).getJSONObject("controls");
        for (Map.Entry<String, Object> c : controls == null ? new JSONObject().entrySet() : controls.entrySet()) {
            String spec = c.getValue().toString();
            if (spec.startsWith("Tab:")) {
                Tab tab = view.getControl(c.getKey());
                String[] pages = spec.substring(4).split(",");
                int at = java.util.Arrays.asList(pages).indexOf(tab.getCurrentTab());
                tab.activeTab(pages[Math.max(0, Math.min(pages.length - 1, at + delta))]);
                return;
            }
        }
    }
}
