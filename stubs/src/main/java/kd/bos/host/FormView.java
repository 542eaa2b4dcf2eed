/*
 * Stand-in for the host platform (not the platform itself): the view of an open form. It creates
 * the plug-ins the form's metadata names, calls their events in the platform's order and records
 * what the form shows, so that the example prints it and tests read it.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.bill.BillModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.filter.FilterContainer;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView implements IFormView, IListView, kd.bos.mvc.form.MobileFormView {
    private final FormShowParameter parameter;
    private final Meta form;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> opened = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private boolean open;
    private AbstractFormDataModel model;
    private static int pages;
    private final String pageId = "page" + (++pages);
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> pageCache = new ConcurrentHashMap<>();
    private ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;
    /** The id of the stored bill that a new bill is copied from, as the example asks. */
    private Object copyOf;
    private FormView parent;
    /** The platform's main page, which holds the forms the user opens from the menu. */
    private static FormView mainPage;
    private final List<FormView> children = new ArrayList<>();
    private Object returnData;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListShowParameter f7;
    private List<QFilter> panelFilters;

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        // custom parameters reach a page as JSON: a date as "yyyy-MM-dd HH:mm:ss"
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v);
        this.form = Meta.of(parameter.getFormId());
        PAGES.put(pageId, this);
        if (form == null) {
            throw new IllegalArgumentException("no form metadata: " + parameter.getFormId());
        }
        model = newModel(new MainEntityType(form.copy()));
    }

    /** A model of the type that reports changed values to the plug-ins; a bill's is a BillModel. */
    private AbstractFormDataModel newModel(MainEntityType type) {
        if (form.table != null) {
            return new BillModel(type, pageId) {
                @Override
                protected void fireBeforeChanged(String key, int row, Object oldValue, Object newValue) {
                    changed(key, row, oldValue, newValue, true);
                }

                @Override
                protected void fireChanged(String key, int row, Object oldValue, Object newValue) {
                    changed(key, row, oldValue, newValue, false);
                }
            };
        }
        return new AbstractFormDataModel(type) {
            @Override
            protected void fireBeforeChanged(String key, int row, Object oldValue, Object newValue) {
                changed(key, row, oldValue, newValue, true);
            }

            @Override
            protected void fireChanged(String key, int row, Object oldValue, Object newValue) {
                changed(key, row, oldValue, newValue, false);
            }
        };
    }

    private void changed(String key, int row, Object oldValue, Object newValue, boolean before) {
        DynamicObject entity = row < 0 ? model.getDataEntity() : null;
        Meta entry = null;
        for (Meta e : form.entries.values()) {
            entry = entry == null && e.field(key) != null ? e : entry;
        }
        entity = entity == null && entry != null ? model.getEntryRowEntity(entry.id, row) : entity;
        kd.bos.entity.property.EntryProp parent = entry == null ? null : new kd.bos.entity.property.EntryProp(entry);
        IDataEntityProperty property = new IDataEntityProperty() {
            @Override
            public String getName() {
                return key;
            }

            @Override
            public IDataEntityProperty getParent() {
                return parent;
            }
        };
        PropertyChangedArgs e = new PropertyChangedArgs(property, new ChangeData[] { new ChangeData(entity, row, oldValue, newValue) });
        fire(p -> {
            if (before) {
                p.beforePropertyChanged(e);
            } else {
                p.propertyChanged(e);
            }
        });
    }

    /** Opens the form as the platform does; a cancelled opening leaves it closed. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, Object copyOf) {
        ThreadCache.clear();
        FormView view = new FormView(parameter);
        view.copyOf = copyOf;
        view.start();
        return view;
    }

    /** Opens the form of this id, with the show parameter its type takes. */
    public static FormView open(String formId) {
        return open(formId, new LinkedHashMap<>());
    }

    /** Opens the form of this id with these custom parameters. */
    public static FormView open(String formId, Map<String, Object> params) {
        return open(parameter(formId, params));
    }

    /** The show parameter of the form's type, with these custom parameters. */
    public static FormShowParameter parameter(String formId, Map<String, Object> params) {
        Meta m = Meta.of(formId);
        String type = m == null ? "" : String.valueOf(m.getString("type"));
        FormShowParameter p = "mobilelist".equals(type) ? new MobileListShowParameter() : "list".equals(type) ? new ListShowParameter()
                : "base".equals(type) ? new BaseShowParameter() : "mobile".equals(type) ? new kd.bos.form.MobileFormShowParameter() : m != null && m.table != null ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        if (p instanceof ListShowParameter) {
            ((ListShowParameter) p).setBillFormId(m.getString("billForm") != null ? m.getString("billForm") : m.getString("entity"));
        }
        return p;
    }

    /** Opens a new bill of this form copied from the one of this id, with these custom parameters. */
    public static FormView openCopy(String formId, Object pkId, Map<String, Object> params) {
        BillShowParameter p = "base".equals(Meta.of(formId).getString("type")) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return open(p, pkId);
    }

    /** Opens the bill (or base data) of this form with this id. */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter p = "base".equals(Meta.of(formId).getString("type")) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the batch import page of the entity. */
    public static FormView openImport(String entity) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_import");
        p.setCustomParam("BillFormId", entity);
        return open(p);
    }

    private String type() {
        String type = form.getString("type");
        return type != null ? type : form.table != null ? "bill" : "form";
    }

    private boolean isList() {
        return type().endsWith("list");
    }

    /** The plug-ins of the form, made anew, as the platform makes them for each request. */
    private void createPlugins() {
        List<String> classes = new ArrayList<>(form.list("plugins"));
        if ("import".equals(type())) {
            String cls = Meta.entity((String) parameter.getCustomParam("BillFormId")).getString("importPlugin");
            classes.add(cls != null ? cls : BatchImportPlugin.class.getName());
        }
        plugins.clear();
        for (String cls : classes) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(cls).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + cls, e);
            }
        }
        fire(p -> p.setView(this));
        fire(p -> p.initialize());
    }

    /**
     * A request of the client (a click, an edit, an event): the platform makes the form's plug-ins
     * anew for it; they are asked for the model's entity type (the model keeps its own) and
     * register their listeners again.
     */
    public void newRequest() {
        if (!open) {
            return;
        }
        ThreadCache.clear();
        controls.values().forEach(Control::clearListeners);
        createPlugins();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
    }

    private void start() {
        EventObject e = new EventObject(this);
        createPlugins();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model = newModel(typeArgs.getNewEntityType());
        }
        boolean load = !isList() && parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null;
        if (load) {
            model.load(Store.load(model.getDataEntityType().getMeta(), ((BillShowParameter) parameter).getPkId()));
        }
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            show("not opened: " + pre.getCancelMessage());
            return;
        }
        open = true;
        show("opened " + parameter);
        if (!isList() || "mobilelist".equals(type())) {
            if (load) {
                model.beginInit();
                fire(p -> p.afterLoadData(e));
                model.endInit();
            } else {
                model.beginInit();
                fire(p -> p.afterCreateNewData(e));
                model.endInit();
            }
        }
        if (copyOf != null) {
            DynamicObject copy = Store.load(model.getDataEntityType().getMeta(), copyOf);
            clearIds(copy);
            copy.getDataEntityState().setFromDatabase(false);
            model.load(copy);
            model.beginInit();
            fire(p -> p.afterCopyData(e));
            model.endInit();
        }
        if (!open) {
            return; // closed while its data was made: the form is not shown
        }
        fire(p -> p.beforeBindData(e));
        if (isList() && !form.list("filters").isEmpty()) {
            FilterContainer panel = getControl("filtercontainerap") != null ? getControl("filtercontainerap") : new FilterContainer();
            panel.setKey("filtercontainerap");
            panel.setView(this);
            controls.put("filtercontainerap", panel);
            panel.setEntityId(entity());
            panel.setBillFormId(entity());
            for (String field : form.list("filters")) {
                CommonFilterColumn column = new CommonFilterColumn();
                column.setKey(field);
                column.setView(this);
                column.setFieldName(field);
                Meta.Field f = Meta.entity(entity()).field(field.split("\\.")[0]);
                if (f != null && f.ref != null && !field.endsWith(".id")) {
                    for (DynamicObject r : QueryServiceHelper.query(f.ref, "id,name", null, "id")) {
                        column.getComboItems().add(comboItem(r.getString("id"), r.getString("name")));
                    }
                } else if (f != null && f.def.containsKey("items")) {
                    f.def.getJSONArray("items").forEach(v -> column.getComboItems().add(comboItem(v.toString(), v.toString())));
                }
                panel.getColumns().add(column);
            }
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof FilterContainer) {
                FilterContainerInitArgs args = new FilterContainerInitArgs(((FilterContainer) c).init());
                fireList(p -> p.filterContainerInit(args));
            }
        }
        fire(p -> p.afterBindData(e));
        if (isList()) {
            refresh();
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof BatchImportPlugin) {
                BatchImportPlugin ip = (BatchImportPlugin) p;
                show("locked controls: " + ip.getDefaultLockUIs());
                show("import type: " + ip.getDefaultImportType());
                show("key fields: " + ip.getDefaultKeyFields());
                List<String> fields = new ArrayList<>();
                for (ComboItem item : ip.getOverrideFieldsConfig()) {
                    fields.add(item.getValue());
                }
                show("override fields: " + fields);
            }
        }
    }

    private static ComboItem comboItem(String value, String caption) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(new kd.bos.dataentity.entity.LocaleString(caption));
        return item;
    }

    /** The property a panel column filters: a reference's id for a column on its name or number. */
    private String panelProperty(String field) {
        Meta.Field f = Meta.entity(entity()).field(field.split("\\.")[0]);
        return f != null && f.ref != null ? field.replaceAll("\\.(name|number)$", ".id") : field;
    }

    /** Calls the event on each plug-in; a business error is shown as the platform shows it. */
    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            guard(() -> event.accept(p));
        }
    }

    /** Runs one listener of an event; a business error is shown as the platform shows it. */
    public void guard(Runnable event) {
        try {
            event.run();
        } catch (KDBizException e) {
            show("error: " + e.getMessage());
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                guard(() -> event.accept((AbstractListPlugin) p));
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** What the form has shown so far, in order. */
    public List<String> getShown() {
        return shown;
    }

    public void show(String what) {
        shown.add(what);
        if (parent != null) {
            parent.show(parameter.getFormId() + "> " + what);
        }
    }

    public List<FormShowParameter> getOpened() {
        return opened;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    private String entity() {
        return form.getString("entity") != null ? form.getString("entity") : form.id;
    }

    /** A list loads its rows anew, with the filters its plug-ins set and its filter panel's values. */
    public void refresh() {
        BillList list = getControl("billlistap") instanceof BillList ? getControl("billlistap") : new BillList();
        list.setBillFormId(entity());
        SetFilterEvent e = new SetFilterEvent(list, new ArrayList<QFilter>());
        if (panelFilters != null) {
            e.getQFilters().addAll(panelFilters);
        } else if (controls.get("filtercontainerap") instanceof FilterContainer) {
            for (FilterColumn c : ((FilterContainer) controls.get("filtercontainerap")).getColumns()) {
                if (!c.getDefaultValues().isEmpty()) {
                    e.getQFilters().add(new QFilter(panelProperty(c.getFieldName()), "in", c.getDefaultValues()));
                }
            }
        }
        String mainOrg = form.getString("mainOrg") != null ? form.getString("mainOrg") : Meta.entity(entity()).getString("mainOrg");
        for (QFilter f : e.getQFilters()) {
            if (mainOrg != null && f.getProperty().replaceAll("\\.id$", "").equals(mainOrg) && f.getValue() instanceof List) {
                e.setMainOrgQFilter(new QFilter(mainOrg, "in", ((List<?>) f.getValue()).stream().map(v -> Long.valueOf(v.toString()))
                        .collect(java.util.stream.Collectors.toList())));
            }
        }
        fireList(p -> p.setFilter(e));
        String fields = form.getString("listFields") != null ? form.getString("listFields") : "id,number";
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new kd.bos.mvc.list.ListDataProvider();
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters()); // the opener's filters
        }
        provider.setQuery(entity(), fields, filters.toArray(new QFilter[0]));
        rows = provider.getData(0, Integer.MAX_VALUE);
        kd.bos.entity.datamodel.events.BeforePackageDataEvent pack = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(rows);
        fireList(p -> p.beforePackageData(pack));
        rows = pack.getPageData();
        show("rows: " + rows.size());
        for (DynamicObject row : rows) {
            show("  " + row);
        }
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String itemKey) {
        newRequest();
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(itemKey);
        fire(p -> p.itemClick(e));
        JSONObject items = form.json.getJSONObject("items");
        if (items != null && items.containsKey(itemKey)) {
            doOperate(items.getString(itemKey)); // the item's operation, as the metadata binds it
        }
    }

    /** The client sends an event, such as a shortcut. */
    public void customEvent(String name, String args) {
        newRequest();
        CustomEventArgs e = new CustomEventArgs(name, args);
        fire(p -> p.customEvent(e));
    }

    /** The user answers the confirm shown last. */
    public void answer(String result) {
        newRequest();
        show("answered " + result);
        if (!(confirmOptions == MessageBoxOptions.OKCancel ? Arrays.asList("OK", "Cancel") : Arrays.asList("Yes", "No")).contains(result)) {
            throw new IllegalArgumentException("the confirm has no button " + result);
        }
        // The OK of an OK/Cancel box answers as the application's call-backs test it: Yes.
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(confirm.getCallBackId(), MessageBoxResult.valueOf("OK".equals(result) ? "Yes" : result));
        fire(p -> {
            if (p.getClass() == confirm.getPlugin().getClass()) {
                p.confirmCallBack(e);
            }
        });
    }

    /** The filter panel was searched: a list's plug-ins hear of it and the list shows the rows of its values. */
    public void searched(SearchClickEvent e) {
        if (!isList()) {
            return;
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(e);
        fireList(p -> p.filterContainerSearchClick(args));
        panelFilters = new ArrayList<>(e.getFilterParameter().getQFilters());
        for (Map<String, List<Object>> v : e.getFilterValues().getOrDefault("customfilter", new ArrayList<>())) {
            panelFilters.add(new QFilter(panelProperty((String) v.get("FieldName").get(0)), "in", v.get("Value")));
        }
        refresh();
    }

    /** An F7 of the filter panel opens: a list's plug-ins narrow it. */
    public void filterF7(BeforeFilterF7SelectEvent e) {
        fireList(p -> p.filterContainerBeforeF7Select(e));
    }

    /** The user clicks a field of a row of its entry. */
    public void click(String key, int row) {
        newRequest();
        Meta entry = entryOfField(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry.id, row);
        }
        click(key);
    }

    /** The user deletes a row of an entry. */
    public void deleteRow(String entryKey, int row) {
        newRequest();
        model.setEntryCurrentRowIndex(entryKey, row);
        if (deleteRows(entryKey, new int[] { row })) {
            show("deleted " + entryKey + " row " + row);
        }
    }

    /** The plug-ins hear that these rows of the entry are to go; unless one refuses, they go. */
    private boolean deleteRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(new kd.bos.entity.property.EntryProp(
                model.getDataEntityType().getMeta().entry(entryKey)), rows);
        fire(p -> p.beforeDeleteRow(e));
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0 && !e.isCancel(); i--) {
            model.getEntryEntity(entryKey).remove(sorted[i]);
        }
        return !e.isCancel();
    }

    /** The user pushes the selected rows of a list (or this bill) to new bills of the target entity. */
    public void push(String targetEntity) {
        newRequest();
        List<Object> ids = isList() ? selected.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(java.util.stream.Collectors.toList())
                : java.util.Collections.singletonList(model.getDataEntity().getPkValue());
        try {
            for (DynamicObject target : ConvertServiceHelper.pushAndSave(new PushArgs(entity(), targetEntity, ids))) {
                show("pushed to " + targetEntity + ": " + target);
            }
        } catch (KDBizException e) {
            show("error: " + e.getMessage());
        }
    }

    /** The user clicks a button. */
    public void click(String key) {
        newRequest();
        BeforeClickEvent before = new BeforeClickEvent(getControl(key));
        fire(p -> p.beforeClick(before));
        EventObject e = new EventObject(getControl(key));
        fire(p -> p.click(e));
    }

    /** The user changes a field (of a row of its entry). */
    public void setValue(String key, Object value, int row) {
        newRequest();
        Meta entry = model.getDataEntityType().getMeta().field(key) == null ? entryOfField(key) : null;
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry.id, row); // the user edits a cell of this row
        }
        model.setValue(key, value, row);
    }

    private Meta entryOfField(String key) {
        for (Meta e : model.getDataEntityType().getMeta().entries.values()) {
            if (e.field(key) != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * The platform imports rows, each the data of one bill (fields by key; references as maps
     * with "number", "name" or, with "importprop": "id", "id"; entries as lists of such rows):
     * each bill is checked, filled, completed by the plug-ins and saved, or refused with its message.
     */
    public void importRows(List<Map<String, Object>> sourceRows) {
        newRequest();
        List<String> labels = new ArrayList<>();
        for (int i = 1; i <= sourceRows.size(); i++) {
            labels.add("import row " + i);
        }
        importRows(sourceRows, labels);
    }

    private void importRows(List<Map<String, Object>> sourceRows, List<String> labels) {
        ThreadCache.clear();
        if ("import".equals(type())) {
            FormView bill = open((String) parameter.getCustomParam("BillFormId"));
            int from = bill.shown.size();
            bill.importRows(sourceRows, labels);
            bill.shown.subList(from, bill.shown.size()).forEach(this::show);
            return;
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(sourceRows);
        fire(p -> p.initImportData(init));
        for (int i = 0; i < sourceRows.size(); i++) {
            Map<String, Object> source = sourceRows.get(i);
            if (init.getCancelMessages().containsKey(i)) {
                show(labels.get(i) + " refused: " + init.getCancelMessages().get(i));
                continue;
            }
            model = newModel(model.getDataEntityType());
            if (model instanceof BillModel) {
                ((BillModel) model).setFromImport(true);
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, source);
            fire(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                show(labels.get(i) + " refused: " + before.getCancelMessage());
                continue;
            }
            try {
                model.beginInit();
                fill(model.getDataEntity(), model.getDataEntityType().getMeta(), source);
                model.endInit();
                ImportDataEventArgs after = new ImportDataEventArgs(source);
                for (AbstractFormPlugin p : plugins) {
                    p.afterImportData(after);
                }
                Store.save(model.getDataEntity());
                show(labels.get(i) + " saved as " + model.getDataEntity().getPkValue());
            } catch (KDBizException e) {
                show(labels.get(i) + " refused: " + e.getMessage());
            }
        }
    }

    /**
     * The platform imports a spreadsheet: row 3 the property keys, row 4 the captions ("*" marks a
     * required one), data from row 5; the mapping class the entity's metadata names ("importMapping")
     * turns the rows into bills' data, which are imported as above.
     */
    @SuppressWarnings("unchecked")
    public void importFile(String path) throws Exception {
        newRequest();
        if ("import".equals(type())) {
            FormView bill = open((String) parameter.getCustomParam("BillFormId"));
            int from = bill.shown.size();
            bill.importFile(path);
            bill.shown.subList(from, bill.shown.size()).forEach(this::show);
            return;
        }
        String cls = Meta.entity(entity()).getString("importMapping");
        List<Map<String, Object>> bills = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(java.nio.file.Paths.get(path)))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            Map<Integer, String> names = cells(sheet.getRow(2));
            Map<Integer, String> titles = cells(sheet.getRow(3));
            kd.bos.form.plugin.impt.ImportEntityMapping mapping = (kd.bos.form.plugin.impt.ImportEntityMapping) Class.forName(cls)
                    .getMethod("create", DynamicObjectType.class, Map.class, Map.class).invoke(null, model.getDataEntityType(), names, titles);
            kd.bos.impt.SheetHandler.ParsedRow prev = null;
            JSONObject data = null;
            List<String> errors = new ArrayList<>();
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                kd.bos.impt.SheetHandler.ParsedRow row = new kd.bos.impt.SheetHandler.ParsedRow(r + 1, cells(sheet.getRow(r)));
                if (data == null || !mapping.isSameOne(prev, row.getData())) {
                    data = new JSONObject(true);
                    bills.add(data);
                    labels.add("import row " + (r + 1));
                }
                for (String error : mapping.push(prev, row, data)) {
                    errors.add("import row " + (r + 1) + " refused: " + error);
                }
                prev = row;
            }
            errors.forEach(this::show);
            for (Map.Entry<Integer, String> t : titles.entrySet()) {
                for (int i = 0; t.getValue().startsWith("*") && i < bills.size(); i++) {
                    String key = names.get(t.getKey()).split("\\.")[0];
                    if (bills.get(i).get(key) == null || "".equals(bills.get(i).get(key))) {
                        show(labels.get(i) + " refused: " + t.getValue().substring(1) + "为必录项。");
                        bills.remove(i);
                        labels.remove(i--);
                    }
                }
            }
        }
        importRows(bills, labels);
    }

    private static Object value(Meta.Field f, String key, Object v) {
        try {
            if (v instanceof String && ("decimal".equals(f.type) || "amount".equals(f.type))) {
                return new java.math.BigDecimal((String) v);
            }
            if (v instanceof String && "date".equals(f.type)) {
                return new java.text.SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            }
            if (v != null && "combo".equals(f.type)) {
                for (Object item : f.def.getJSONArray("items")) {
                    if (v.equals(((JSONObject) item).getString("name")) || v.equals(((JSONObject) item).getString("value"))) {
                        return ((JSONObject) item).getString("value");
                    }
                }
                throw new NumberFormatException();
            }
        } catch (NumberFormatException | java.text.ParseException e) {
            throw new KDBizException(key + "的值“" + v + "”无效。");
        }
        return "decimal".equals(f.type) && v != null ? new java.math.BigDecimal(v.toString()) : v;
    }

    private static Map<Integer, String> cells(org.apache.poi.ss.usermodel.Row row) {
        Map<Integer, String> cells = new java.util.TreeMap<>();
        org.apache.poi.ss.usermodel.DataFormatter text = new org.apache.poi.ss.usermodel.DataFormatter();
        for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
            String v = row.getCell(c) == null ? "" : text.formatCellValue(row.getCell(c)).trim();
            if (!v.isEmpty()) {
                cells.put(c, v);
            }
        }
        return cells;
    }

    /** Fills the object from a bill's import data; unknown base data and bad values are business errors. */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Meta m, Map<String, Object> source) {
        for (Map.Entry<String, Object> v : source.entrySet()) {
            Meta entry = m.entry(v.getKey());
            Meta.Field f = m.field(v.getKey());
            if (entry != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entry));
                for (Map<String, Object> r : (List<Map<String, Object>>) v.getValue()) {
                    fill(rows.addNew(), entry, r);
                }
                o.set(entry.id, rows);
            } else if (f != null && f.isRef() && v.getValue() != null) {
                Map<String, Object> ref = v.getValue() instanceof Map ? (Map<String, Object>) v.getValue()
                        : java.util.Collections.singletonMap("number", v.getValue());
                String by = ref.get("id") != null ? "id" : ref.containsKey("number") ? "number" : ref.containsKey("name") ? "name" : "";
                DynamicObject found = ref.get(by) == null ? null : QueryServiceHelper.queryOne(f.ref, "id", new QFilter[] {
                        by.isEmpty() ? new QFilter("number", "=", ref.get(by)).or(new QFilter("name", "=", ref.get(by))) : new QFilter(by, "=", ref.get(by)) });
                if (found == null && ref.get(by) != null) {
                    throw new KDBizException(v.getKey() + "“" + ref.get(by) + "”不存在。");
                }
                o.set(f.key, found == null ? null : found.getPkValue());
            } else if (f != null) {
                o.set(f.key, value(f, v.getKey(), v.getValue()));
            }
        }
    }

    /** The user runs an operation: its metadata says whether it is the platform's or the application's. */
    public void operate(String key) {
        newRequest();
        doOperate(key);
    }

    private void doOperate(String key) {
        JSONObject ops = form.json.getJSONObject("operations");
        String work = ops == null ? null : ops.getString(key);
        AbstractOperate op = "donothing".equals(work) ? new Donothing(key) : new kd.bos.form.operate.FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = new OperationResult();
        if (work != null && work.contains(".")) {
            result = OperationServiceHelper.run(work, op.getOption(), isList() ? Store.loadAll(entity(),
                    new QFilter[] { new QFilter("id", "in", selected.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray()) })
                    : java.util.Collections.singletonList(model.getDataEntity()));
        } else if ("refresh".equals(key)) {
            reload();
        } else if (("save".equals(key) || "submit".equals(key)) && form.table != null) {
            save("submit".equals(key));
        } else if ("deleteentry".equals(key) && !model.getDataEntityType().getMeta().entries.isEmpty()) {
            String entry = model.getDataEntityType().getMeta().entries.keySet().iterator().next();
            deleteRows(entry, getControl(entry) instanceof kd.bos.form.control.EntryGrid
                    ? ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows() : new int[0]); // the grid's selected rows
        } else if ("new".equals(key) && isList()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(form.getString("billForm") != null ? form.getString("billForm") : entity());
            showForm(p);
        } else if ("copy".equals(key) && form.table != null && model.getDataEntity().getPkValue() != null) {
            copy(model.getDataEntity().getPkValue());
        }
        show("operation " + key + (result.isSuccess() ? " done" : " failed: " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
        fire(p -> p.afterDoOperation(after));
    }

    /** The platform saves (or submits) the bill; an empty number is given by its code rule, and a previewed one takes its serial. */
    private void save(boolean submit) {
        DynamicObject bill = model.getDataEntity();
        String numberField = kd.bos.coderule.opplugin.util.DynamicObjUtil.getNumField(model.getDataEntityType());
        kd.bos.coderule.api.CodeRuleInfo rule = numberField == null ? null : kd.bos.form.plugin.CodeRulePluginUtil.getCodeRuleInfoByDynamicObj(bill);
        if (rule != null && (bill.getString(numberField).isEmpty()
                || bill.getString(numberField).equals(kd.bos.servicehelper.coderule.CodeRuleServiceHelper.readNumber(rule, bill)))) {
            bill.set(numberField, kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(rule, bill));
        }
        if (submit) {
            bill.set("billstatus", "B");
        }
        Store.save(bill);
    }

    /** The model shows a new copy of the stored bill: no ids, not from the database. */
    private void copy(Object pk) {
        DynamicObject copy = Store.load(model.getDataEntityType().getMeta(), pk);
        clearIds(copy);
        copy.getDataEntityState().setFromDatabase(false);
        model.load(copy);
        parameter.setStatus(OperationStatus.ADDNEW);
        EventObject e = new EventObject(this);
        model.beginInit();
        fire(p -> p.afterCopyData(e));
        model.endInit();
        fire(p -> p.afterBindData(e));
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", null);
        for (Meta e : o.getDataEntityType().getMeta().entries.values()) {
            o.getDynamicObjectCollection(e.id).forEach(FormView::clearIds);
        }
    }

    private void reload() {
        if (isList()) {
            refresh();
        } else {
            model.createNewData();
            EventObject e = new EventObject(this);
            fire(p -> p.afterCreateNewData(e));
        }
    }

    /** The user opens the F7 of a field (in a row of its entry): the ids it offers; it starts with the base-data filter of the user's org. */
    public List<Object> f7(String key, int row) {
        newRequest();
        Meta m = model.getDataEntityType().getMeta();
        Meta.Field f = m.field(key);
        for (Meta e : m.entries.values()) {
            f = f != null ? f : e.field(key);
        }
        f7 = new ListShowParameter();
        f7.setFormId("bos_listf7");
        f7.setLookUp(true);
        f7.setBillFormId(f.ref);
        f7.setCustomParam("field", key);
        f7.getListFilterParameter().getQFilters().add(kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(f.ref,
                kd.bos.context.RequestContext.get().getOrgId()));
        if (f.group != null) {
            f7.getListFilterParameter().getQFilters().add(new QFilter("group", "=", Long.valueOf(f.group)));
        }
        f7.setCustomParam("row", row);
        Control c = getControl(key);
        if (c instanceof BasedataEdit) {
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, () -> key, row, f7);
            ((BasedataEdit) c).beforeF7Select(e);
            if (e.isCancel()) {
                show("F7 " + key + " not opened");
                return new ArrayList<>();
            }
        }
        if (f7.getCustomParam("range") != null) {
            f7.getListFilterParameter().getQFilters().add(new QFilter("id", "in", f7.getCustomParam("range"))); // the ids the F7 may offer
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(f.ref, "id", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id")) {
            ids.add(r.getPkValue());
        }
        f7.setCustomParam("offers", ids);
        show("F7 " + key + " offers " + ids);
        return ids;
    }

    /** The user picks rows in the F7 opened last; they go to its call-back, or into the field. */
    public void pick(Object... ids) {
        newRequest();
        List<Object> offered = f7.getCustomParam("offers");
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i] instanceof Integer ? Long.valueOf((Integer) ids[i]) : ids[i];
        }
        for (Object id : ids) {
            if (!offered.contains(id)) {
                throw new IllegalArgumentException("the F7 does not offer " + id);
            }
        }
        show("picked " + Arrays.toString(ids));
        if (f7.getCloseCallBack() != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : ids) {
                rows.add(new ListSelectedRow(id));
            }
            opened.add(f7);
            close(f7.getFormId(), rows);
        } else {
            String key = f7.getCustomParam("field");
            boolean many = "mulbasedata".equals(form.field(key) == null ? null : form.field(key).type);
            setValue(key, many ? Arrays.asList(ids) : ids[0], f7.<Integer>getCustomParam("row"));
        }
    }

    /** The user selects rows of a list. */
    public void selectRows(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The open form of this id that this form showed last. */
    public FormView child(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).parameter.getFormId().equals(formId)) {
                return children.get(i);
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    /** The user adds a row to an entry. */
    public void newRow(String entryKey) {
        newRequest();
        model.insertEntryRow(entryKey, model.getEntryRowCount(entryKey));
    }

    /** The user searches a mobile list. */
    public void search(String key, String text) {
        newRequest();
        MobileSearch search = getControl(key);
        search.setText(text);
        if (isList()) {
            refresh();
        }
    }

    /** A link of the list was clicked: its plug-ins hear of it. */
    public void hyperLinkClicked(kd.bos.form.events.HyperLinkClickArgs args) {
        fireList(p -> p.billListHyperLinkClick(args));
    }

    /** The user clicks a row of a list: its bill is shown. */
    public void rowClick(int index) {
        newRequest();
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form.getString("billForm") != null ? form.getString("billForm") : entity());
        p.setPkId(rows.get(index).getPkValue());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(l -> l.beforeShowBill(e));
        showForm(p);
    }

    /** A form this one showed closes, returning the data; its close call-back is called. */
    public void close(String formId, Object returnData) {
        newRequest();
        for (int i = opened.size() - 1; i >= 0; i--) {
            FormShowParameter p = opened.get(i);
            if (p.getFormId().equals(formId)) {
                opened.remove(i);
                show("closed " + formId);
                if (p.getCloseCallBack() != null) {
                    ClosedCallBackEvent e = new ClosedCallBackEvent(this, p.getCloseCallBack().getActionId(), returnData);
                    for (AbstractFormPlugin plugin : plugins) {
                        if (plugin.getClass().getName().equals(p.getCloseCallBack().getClassName())) {
                            guard(() -> plugin.closedCallBack(e));
                        }
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("no shown form " + formId);
    }

    /** The control of this key (in any case): as the metadata names it, or the edit of a field. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        key = key.toLowerCase(); // the platform's keys are lower case
        Control c = controls.get(key);
        Map<String, Object> defs = form.json.getJSONObject("controls");
        String cls = defs != null && defs.containsKey(key) ? (String) defs.get(key) : null;
        Meta.Field f = form.field(key);
        for (Meta e : form.entries.values()) {
            f = f != null ? f : e.field(key);
        }
        if (cls == null && f != null && (f.ref != null || "basedata".equals(f.type) || "assistant".equals(f.type))) {
            cls = "mulbasedata".equals(f.type) ? MulBasedataEdit.class.getName() : BasedataEdit.class.getName();
        } else if (cls == null && f != null) {
            cls = Control.class.getName();
        }
        if (c == null && cls != null) {
            try {
                c = (Control) Class.forName(cls).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** Shows the form; one with plug-ins of its own opens as a child view. */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentFormId() == null) {
            p.setParentFormId(form.id);
        }
        p.setParentPageId(pageId);
        opened.add(p);
        show("form shown: " + p);
        Meta m = Meta.of(p.getFormId());
        if (m != null && !m.list("plugins").isEmpty()) {
            FormView child = new FormView(p);
            child.parent = this;
            children.add(child);
            child.start();
        }
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    @Override
    public void invokeOperation(String operateKey) {
        doOperate(operateKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("returns " + data);
    }

    @Override
    public void updateView() {
        show("view updated");
    }

    @Override
    public void showOperationResult(OperationResult result) {
        show(result.isSuccess() ? "operation done" : "operation failed: " + result.getMessage());
    }

    /** The form's metadata. */
    public Meta getFormMeta() {
        return form;
    }

    @Override
    public String getEntityId() {
        return form.id;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        show("title: " + title);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        show("client metadata " + key + " " + metadata);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message + " " + detail, options, listener);
    }

    /** The form that showed this one; a form the user opened from the menu belongs to the main page. */
    @Override
    public IFormView getParentView() {
        if (parent == null && mainPage == null) {
            mainPage = new FormView(parameter("bos_portal", new LinkedHashMap<>()));
        }
        return parent != null ? parent : mainPage;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        show((enable ? "enabled " : "locked ") + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        show((enable ? "enabled " : "locked ") + Arrays.toString(keys) + (row < 0 ? " on every row" : " on row " + row));
    }

    /** The form closes: its page is released. */
    @Override
    public void close() {
        open = false;
        EventObject e = new EventObject(this);
        fire(p -> p.pageRelease(e));
        if (parent != null) {
            parent.children.remove(this);
            parent.close(parameter.getFormId(), returnData);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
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
                return pageCache.get(key);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        show("message " + title + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmOptions = options;
        show("confirm " + listener.getCallBackId() + ": " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        show((visible ? "shown " : "hidden ") + Arrays.toString(keys));
    }

    /** Shows the rows of an entry, or the value of a field. */
    @Override
    public void updateView(String key) {
        if (form.entry(key) == null) {
            show(key + " = " + model.getValue(key));
            return;
        }
        if (getControl(key) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) getControl(key)).bind();
        }
        show(key + ": " + model.getEntryEntity(key).size() + " rows");
        for (DynamicObject row : model.getEntryEntity(key)) {
            show("  " + row.toString().replaceAll("\\w+=null(, )?", "").replace(", }", "}"));
        }
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(new IClientViewProxy() {
            @Override
            public void addAction(String action, Object args) {
                show("client " + action + " " + args);
            }

            /** A grid's new columns are shown by their keys. */
            @Override
            @SuppressWarnings("unchecked")
            public void preInvokeControlMethod(String key, String method, Object... args) {
                Object what = Arrays.asList(args);
                if (args.length == 1 && args[0] instanceof Map && ((Map<String, Object>) args[0]).containsKey("columns")) {
                    what = ((List<Map<String, Object>>) ((Map<String, Object>) args[0]).get("columns")).stream()
                            .map(col -> col.get("dataIndex") + (col.containsKey("entity") ? "(" + col.get("entity") + ")" : ""))
                            .collect(java.util.stream.Collectors.toList());
                }
                show("client " + key + "." + method + " " + what);
            }

            @Override
            public void invokeControlMethod(String key, String method, Object... args) {
                show("client " + key + "." + method + " " + com.alibaba.fastjson.JSON.toJSONString(args));
            }

            @Override
            public Object getViewState(String key) {
                Control c = controls.get(key);
                return c instanceof CustomControl ? ((CustomControl) c).getData() : null;
            }
        });
    }
}
