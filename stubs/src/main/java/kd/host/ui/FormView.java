// Stand-in for the host platform: an opened form in memory - its plug-ins (from the form's metadata),
// its model, controls, page cache, shown messages and waiting confirmations; it fires the events in
// the host's order and runs the operations it is asked to invoke.
package kd.host.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Host;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;
import kd.host.meta.OperationMeta;
import kd.host.ops.Operations;

public class FormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final FormView parent;
    /** the metadata of the form (for a list: of its entity), or null for a form the stand-in does not describe */
    protected final EntityMeta meta;
    protected final FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientProxy clientProxy = new ClientProxy();
    private final List<Message> messages = new ArrayList<>();
    private final List<PendingConfirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    /** rows of list controls embedded in this form, by control key */
    private final Map<String, List<DynamicObject>> embeddedRows = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    /** for a picker opened from a basedata field of the parent: the field and row it fills */
    String f7Field;
    int f7Row = -1;

    protected FormView(FormShowParameter parameter, FormView parent, EntityMeta meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
        this.model = new FormModel(this, meta);
    }

    // ---- opening

    /** opens a form or list with this parameter (as a child of parent, or a top form when parent is null) */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        // the host keeps a form's custom parameters as JSON: a list comes back as a JSON array
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Collection
                && !(value instanceof JSONArray) ? new JSONArray(new ArrayList<>((Collection<?>) value)) : value);
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            if (listParameter.getBillFormId() == null) {
                listParameter.setBillFormId(listParameter.getFormId());
            }
            EntityMeta formMeta = Metadata.get(listParameter.getBillFormId());
            Object listEntity = formMeta.extra.get("listEntity");
            EntityMeta entityMeta = listEntity == null ? formMeta : Metadata.get(String.valueOf(listEntity));
            view = new ListView(listParameter, parent, entityMeta, formMeta);
        } else {
            String formId = parameter.getFormId();
            view = new FormView(parameter, parent, formId != null && Metadata.exists(formId) ? Metadata.get(formId) : null);
        }
        Session.opened(view);
        view.start();
        return view;
    }

    protected List<String> pluginNames() {
        return meta == null ? new ArrayList<>() : meta.plugins;
    }

    /** creates the plug-ins and fires the opening events in the host's order */
    protected void start() {
        for (String className : pluginNames()) {
            Object plugin;
            try {
                plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className + " of " + getFormId(), e);
            }
            if (!(plugin instanceof AbstractFormPlugin)) {
                throw new IllegalStateException(className + " of " + getFormId() + " is not a form plug-in");
            }
            ((AbstractFormPlugin) plugin).setView(this);
            plugins.add((AbstractFormPlugin) plugin);
        }
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.initialize();
        }
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.registerListener(event);
        }
        createData();
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeBindData(event);
        }
        afterBeforeBind();
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterBindData(event);
        }
        model.setDataChanged(false);
        afterBind();
    }

    /** loads the record of an edit form by its primary key, or creates a new data entity */
    protected void createData() {
        if (meta == null) {
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && meta.isStored()) {
            loadRecord(pk);
            return;
        }
        model.setDataEntity(BusinessDataServiceHelper.newDynamicObject(meta.id));
        stampCreator();
        addDefaultRows();
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterCreateNewData(event);
        }
    }

    /** the model holds the stored record of this primary key; plug-ins get afterLoadData */
    private void loadRecord(Object pk) {
        model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, meta.id));
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterLoadData(event);
        }
    }

    /** a new record's creator field (a user reference named "creator") starts as the current user, as the host's does */
    private void stampCreator() {
        FieldMeta creator = meta.fields.get("creator");
        DynamicObject data = model.getDataEntity();
        if (creator != null && Host.USER_ENTITY.equals(creator.entity) && data.get("creator") == null) {
            data.set("creator", RequestContext.get().getCurrUserId());
        }
    }

    /** the rows a new data entity starts with: "defaultRows" of an entry in the metadata (field -> value) */
    @SuppressWarnings("unchecked")
    private void addDefaultRows() {
        for (EntityMeta entry : meta.entries.values()) {
            Object rows = entry.extra.get("defaultRows");
            if (!(rows instanceof List)) {
                continue;
            }
            model.beginInit();
            try {
                for (Object row : (List<Object>) rows) {
                    int index = model.createNewEntryRow(entry.id);
                    if (row instanceof Map) {
                        for (Map.Entry<String, Object> value : ((Map<String, Object>) row).entrySet()) {
                            model.setValue(value.getKey(), value.getValue(), index);
                        }
                    }
                }
            } finally {
                model.endInit();
            }
            model.setEntryCurrentRowIndex(entry.id, 0);
        }
    }

    /** the metadata of the form itself (for a list: the list form, whose entity may be another) */
    protected EntityMeta formMeta() {
        return meta;
    }

    /** between beforeBindData and afterBindData (lists set up their filter panel here) */
    protected void afterBeforeBind() {
    }

    /** after afterBindData (lists run their first query here) */
    protected void afterBind() {
    }

    /** the plug-ins in order (a copy, so that events may open or close forms) */
    public List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    // ---- what the view is

    @Override
    public String getEntityId() {
        return meta != null ? meta.id : parameter.getFormId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (serviceClass == ITimeService.class) {
            ITimeService timeService = Date::new;
            return (T) timeService;
        }
        if (serviceClass == IUserService.class) {
            IUserService userService = () -> RequestContext.get().getCurrUserId();
            return (T) userService;
        }
        throw new UnsupportedOperationException("the view offers no service " + serviceClass.getName());
    }

    // ---- controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** the control type declared in the form's metadata ("controls": {key: type or {type, entity}}) */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> declaredControl(String key) {
        if (meta == null || !(meta.extra.get("controls") instanceof Map)) {
            return null;
        }
        Object declared = ((Map<String, Object>) meta.extra.get("controls")).get(key);
        if (declared == null) {
            return null;
        }
        if (declared instanceof Map) {
            return (Map<String, Object>) declared;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", String.valueOf(declared));
        return map;
    }

    protected Control createControl(String key) {
        Map<String, Object> declared = declaredControl(key);
        if (declared != null) {
            Control control = controlOfType(String.valueOf(declared.get("type")));
            if (control instanceof BillList && declared.get("entity") != null) {
                ((BillList) control).setBillFormId(String.valueOf(declared.get("entity")));
            }
            return control;
        }
        if ("billlistap".equals(key)) {
            BillList list = new BillList();
            list.setBillFormId(getEntityId());
            return list;
        }
        FieldMeta field = meta == null ? null : meta.findField(key);
        if (field != null) {
            return fieldControl(field.type);
        }
        if (meta != null && meta.findField(key + "_tag") != null) {
            return new LargeTextEdit();
        }
        if (meta != null && meta.findEntry(key) != null) {
            return new EntryGrid();
        }
        String lower = key.toLowerCase();
        if (lower.startsWith("toolbar") || lower.startsWith("tbmain")) {
            return new Toolbar();
        }
        if (lower.contains("filtergrid")) {
            return new FilterGrid();
        }
        if (lower.startsWith("progressbar")) {
            return new ProgressBar();
        }
        if (lower.startsWith("tab")) {
            return new Tab();
        }
        if (lower.contains("panel") || lower.startsWith("adv_") || lower.contains("container")) {
            return new Container();
        }
        if (lower.startsWith("lbl") || lower.startsWith("label") || lower.startsWith("summary")) {
            return new Label();
        }
        if (lower.contains("html")) {
            return new Html();
        }
        return new Button();
    }

    private static Control controlOfType(String type) {
        switch (type) {
            case "label":
                return new Label();
            case "html":
                return new Html();
            case "progressbar":
                return new ProgressBar();
            case "container":
                return new Container();
            case "tab":
                return new Tab();
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "filtergrid":
                return new FilterGrid();
            case "billlist":
                return new BillList();
            case "toolbar":
                return new Toolbar();
            case "button":
                return new Button();
            default:
                return fieldControl(type);
        }
    }

    private static Control fieldControl(String fieldType) {
        switch (fieldType == null ? "text" : fieldType) {
            case "basedata":
            case "assistant":
            case "mulbasedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "text":
                return new TextEdit();
            case "largetext":
                return new LargeTextEdit();
            case "date":
            case "datetime":
                return new DateTimeEdit();
            default:
                return new FieldEdit();
        }
    }

    // ---- state of the controls

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** whether plug-ins left the control visible (true unless hidden) */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** whether plug-ins left the control (or a row's cell, rowIndex >= 0) enabled */
    public boolean isEnabled(String key, int rowIndex) {
        if (rowIndex >= 0 && enabled.containsKey(key + "#" + rowIndex)) {
            return !Boolean.FALSE.equals(enabled.get(key + "#" + rowIndex));
        }
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof BillList && !(this instanceof ListView)) {
            queryEmbedded((BillList) control);
        }
    }

    /** a list control embedded in this form: its rows for its query filter parameter */
    private void queryEmbedded(BillList list) {
        String entity = list.getBillFormId();
        if (entity == null || !Metadata.exists(entity) || !Metadata.get(entity).isStored()) {
            return;
        }
        FilterParameter parameter = list.getQueryFilterParameter();
        List<QFilter> filters = parameter == null ? new ArrayList<>() : parameter.getQFilters();
        embeddedRows.put(list.getKey(), ListView.query(Metadata.get(entity), filters,
                parameter == null ? null : parameter.getOrderBy()));
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    // ---- messages and confirmations

    @Override
    public void showTipNotification(String message) {
        addMessage("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        addMessage("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        addMessage("success", message);
    }

    @Override
    public void showMessage(String title, String message, MessageTypes messageType) {
        messages.add(new Message("message", title, message));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new PendingConfirm(message, listener, customValue));
        messages.add(new Message("confirm", title, message));
    }

    /** the host's part: a message that a plug-in could not raise itself (an exception, a failed operation) */
    public void addMessage(String kind, String text) {
        messages.add(new Message(kind, null, text));
    }

    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public void clearMessages() {
        messages.clear();
    }

    public List<PendingConfirm> getPendingConfirms() {
        return new ArrayList<>(confirms);
    }

    /** the host's part: the user answers the oldest waiting confirmation; its plug-in (or all plug-ins) get confirmCallBack */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("form " + getFormId() + " has no confirmation waiting");
        }
        PendingConfirm confirm = confirms.remove(0);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result, confirm.customValue);
        Object target = confirm.listener == null ? null : confirm.listener.getPlugin();
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).confirmCallBack(event);
        } else {
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.confirmCallBack(event);
            }
        }
    }

    // ---- child forms

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    /** the child forms opened from this view, in opening order */
    public List<FormView> children() {
        List<FormView> children = new ArrayList<>();
        for (FormView view : Session.all()) {
            if (view.parent == this) {
                children.add(view);
            }
        }
        return children;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    /** a child closed: its close callback (or, for a picker of a field, the field) receives the returned data */
    protected void childClosed(FormView child) {
        CloseCallBack callBack = child.parameter.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), child.returnData);
            for (AbstractFormPlugin plugin : callBackPlugins(callBack)) {
                plugin.closedCallBack(event);
            }
        } else if (child.f7Field != null && child.returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) child.returnData;
            FieldMeta field = meta.findField(child.f7Field);
            if (field != null && field.isMulti()) {
                model.setValue(child.f7Field, rows.getPrimaryKeyValues(), child.f7Row);
            } else if (!rows.isEmpty()) {
                model.setValue(child.f7Field, rows.get(0).getPrimaryKeyValue(), child.f7Row);
            }
        }
    }

    private List<AbstractFormPlugin> callBackPlugins(CloseCallBack callBack) {
        List<AbstractFormPlugin> targets = new ArrayList<>();
        if (callBack.getPlugin() instanceof AbstractFormPlugin && plugins.contains(callBack.getPlugin())) {
            targets.add((AbstractFormPlugin) callBack.getPlugin());
            return targets;
        }
        for (AbstractFormPlugin plugin : plugins()) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                targets.add(plugin);
            }
        }
        return targets;
    }

    // ---- what a user does

    /** the user types a value into a field (row -1: header or current row); plug-ins may reject it first */
    public void enterValue(String key, Object value, int rowIndex) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(getControl(key), value, rowIndex);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeFieldPostBack(event);
        }
        if (event.isCancel()) {
            return;
        }
        focusRow(key, rowIndex);
        model.setValue(key, value, rowIndex);
    }

    /** a user working in a cell of an entry field (rowIndex >= 0) makes its row the current one */
    private void focusRow(String key, int rowIndex) {
        EntityMeta entry = model.ownerEntry(key);
        if (entry != null && rowIndex >= 0) {
            model.setEntryCurrentRowIndex(entry.id, rowIndex);
        }
    }

    /** the user clicks a button or other control: its click listeners, then the operation it is bound to */
    public void click(String key) {
        getControl(key).click();
        invokeBoundOperation(key);
    }

    /** after a click: the operation the button or item is bound to, unless the click closed the form */
    private void invokeBoundOperation(String key) {
        String opKey = boundOperation(key);
        if (opKey != null && !closed) {
            invokeOperation(opKey);
        }
    }

    /**
     * the operation a toolbar item or button is bound to: the "toolbar" map of the form's metadata (item key ->
     * operation key; items it does not list are not bound), or without such map the operation of the same key
     */
    @SuppressWarnings("unchecked")
    protected String boundOperation(String itemKey) {
        EntityMeta form = formMeta();
        if (form != null && form.extra.get("toolbar") instanceof Map) {
            Map<String, Object> toolbar = (Map<String, Object>) form.extra.get("toolbar");
            Object op = toolbar.get(itemKey);
            return op == null || "".equals(op) ? null : String.valueOf(op);
        }
        return meta != null && meta.operations.containsKey(itemKey) ? itemKey : null;
    }

    /** the user clicks a toolbar item: beforeItemClick, itemClick, then the bound operation */
    public void clickItem(String itemKey) {
        List<ItemClickListener> listeners = new ArrayList<>(plugins());
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof Toolbar) {
                for (ItemClickListener listener : ((Toolbar) control).getItemClickListeners()) {
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(click);
        }
        invokeBoundOperation(itemKey);
    }

    /** the user opens the picker of a basedata field (row -1: header or current row); null when a plug-in cancels */
    public ListView openF7(String key, int rowIndex) {
        FieldMeta field = meta == null ? null : meta.findField(key);
        if (field == null || field.entity == null) {
            throw new IllegalArgumentException("form " + getFormId() + " has no basedata field " + key);
        }
        focusRow(key, rowIndex);
        ListShowParameter picker = ShowFormHelper.createShowListForm(field.entity, field.isMulti(), 0);
        Object current = model.getDataEntity() == null ? null : model.getValue(key, rowIndex);
        if (current instanceof DynamicObject) {
            picker.setSelectedRows(new Object[] {((DynamicObject) current).getPkValue()});
        }
        Control control = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, model.getProperty(key), picker);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener listener : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
                if (event.isCancel()) {
                    return null;
                }
            }
        }
        ListView child = (ListView) open(picker, this);
        child.f7Field = key;
        child.f7Row = rowIndex;
        return child;
    }

    /** the user clicks the link of an entry grid cell */
    public void clickEntryLink(String entryKey, String fieldName, int rowIndex) {
        EntryGrid grid = getControl(entryKey);
        grid.clickHyperLink(fieldName, rowIndex);
    }

    /** the user ticks rows of an entry grid */
    public void selectEntryRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows);
    }

    /** the client sends a custom event */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, eventName, eventArgs);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.customEvent(args);
        }
    }

    /** one poll of every running progress bar; true while any still runs */
    public boolean tickProgress() {
        boolean running = false;
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar && ((ProgressBar) control).isRunning() && !closed) {
                ((ProgressBar) control).tick();
                running |= ((ProgressBar) control).isRunning();
            }
        }
        return running && !closed;
    }

    /** the user clicks the link of a cell of a list control embedded in this form (its rows from the last query) */
    public void clickEmbeddedListLink(String controlKey, String fieldName, Object pk) {
        BillList list = getControl(controlKey);
        List<DynamicObject> rows = getEmbeddedRows(controlKey);
        int index = indexOf(rows, pk);
        if (index < 0) {
            throw new IllegalArgumentException("list control " + controlKey + " of " + getFormId() + " shows no row " + pk);
        }
        list.clickHyperLink(new BillListHyperLinkClickEvent(list, fieldName, index, selectedRow(rows.get(index), index)));
    }

    public List<DynamicObject> getEmbeddedRows(String key) {
        List<DynamicObject> rows = embeddedRows.get(key);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    // ---- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** the operation of the entity's metadata with this key, or null */
    protected OperationMeta operationMeta(String operateKey) {
        if (meta == null) {
            return null;
        }
        return meta.operations.get(operateKey);
    }

    /** beforeDoOperation, the operation (bound in the metadata, or the view's own), afterDoOperation */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationMeta opMeta = operationMeta(operateKey);
        String type = opMeta != null && !"donothing".equals(opMeta.type) ? opMeta.type : builtInType(operateKey);
        FormOperate operate = new FormOperate(operateKey, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        OperationResult result = runOperation(operate, opMeta);
        if (!result.isSuccess()) {
            addMessage("operation", describe(result));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    private static String builtInType(String operateKey) {
        switch (operateKey) {
            case "refresh":
            case "close":
            case "newentry":
            case "deleteentry":
                return operateKey;
            default:
                return "donothing";
        }
    }

    private OperationResult runOperation(FormOperate operate, OperationMeta opMeta) {
        switch (operate.getOperateType()) {
            case "refresh":
                refresh();
                return success();
            case "close":
                close();
                return success();
            default:
                return runDataOperation(operate, opMeta);
        }
    }

    /** an operation other than refresh and close, on the form's data */
    protected OperationResult runDataOperation(FormOperate operate, OperationMeta opMeta) {
        switch (operate.getOperateType()) {
            case "newentry":
                model.createNewEntryRow(entryOf(opMeta));
                return success();
            case "deleteentry": {
                String entry = entryOf(opMeta);
                model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                return success();
            }
            default:
                if (opMeta == null) {
                    throw new IllegalArgumentException("form " + getFormId() + " has no operation " + operate.getOperateKey());
                }
                if ("save".equals(operate.getOperateType())) {
                    OperationResult missing = missingRequired();
                    if (missing != null) {
                        return missing;
                    }
                }
                DynamicObject data = model.getDataEntity();
                return Operations.execute(opMeta.key, meta.id,
                        data == null ? new DynamicObject[0] : new DynamicObject[] {data}, operate.getOption());
        }
    }

    /** the host's required-field check before a save: header fields whose editor is marked must-input and is empty */
    private OperationResult missingRequired() {
        OperationResult result = null;
        for (Control control : new ArrayList<>(controls.values())) {
            FieldMeta field = meta.fields.get(control.getKey());
            if (!(control instanceof FieldEdit) || !((FieldEdit) control).isMustInput() || field == null) {
                continue;
            }
            Object value = model.getValue(field.key);
            if (value == null || "".equals(value)) {
                if (result == null) {
                    result = new OperationResult();
                    result.setSuccess(false);
                }
                String text = String.format("Please fill in \"%s\".", field.displayName);
                result.addErrorInfo(new OperateErrorInfo(text, null));
            }
        }
        return result;
    }

    private String entryOf(OperationMeta opMeta) {
        Object entry = opMeta == null ? null : opMeta.params.get("entryId");
        if (entry != null) {
            return String.valueOf(entry);
        }
        if (meta == null || meta.entries.isEmpty()) {
            throw new IllegalStateException("form " + getFormId() + " has no entry for a row operation");
        }
        return meta.entries.keySet().iterator().next();
    }

    protected static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    protected static String describe(OperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(info.getMessage());
        }
        return text.toString();
    }

    /** reloads the record of an edit form from the database (a list re-runs its query) */
    public void refresh() {
        DynamicObject data = model.getDataEntity();
        if (meta == null || data == null || !meta.isStored() || !data.getDataEntityState().getFromDatabase()) {
            return;
        }
        loadRecord(data.getPkValue());
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterBindData(event);
        }
        model.setDataChanged(false);
    }

    /** the index of the row with this primary key (compared as text too), or -1 */
    protected static int indexOf(List<DynamicObject> rows, Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            Object rowPk = rows.get(i).getPkValue();
            if (rowPk != null && (rowPk.equals(pk) || rowPk.toString().equals(String.valueOf(pk)))) {
                return i;
            }
        }
        return -1;
    }

    /** a row of selection for the list control of this form (used by pickers and lists) */
    protected static ListSelectedRow selectedRow(DynamicObject row, int rowKey) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(rowKey);
        if (row.containsProperty("name")) {
            selected.setName(row.getString("name"));
        }
        return selected;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFormId() + (closed ? ", closed" : "") + "]";
    }
}
