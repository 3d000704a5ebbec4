// Stand-in for the host platform: an opened list of an entity - its list plug-ins, filter panel and
// control filters, the query (with the plug-ins' setFilter filters) that refresh re-runs, the rows,
// the selected rows, and operations run on the selected rows.
package kd.host.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.OperationMeta;
import kd.host.ops.Operations;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    /** for a list of entry rows (the list form's "listEntry" names the entry): one row per entry row, in order */
    private List<ListSelectedRow> entryRows = new ArrayList<>();
    /** for a picker opened from a filter column of the parent list: the control filter it fills */
    String filterF7Key;

    /** the list form: its plug-ins, toolbar and filter columns (the entity's own metadata, or a form with "listEntity") */
    private final EntityMeta formMeta;

    protected ListView(ListShowParameter parameter, FormView parent, EntityMeta meta, EntityMeta formMeta) {
        super(parameter, parent, meta);
        this.formMeta = formMeta;
        for (String fieldName : columnNames()) {
            filterColumns.add(new CommonFilterColumn(fieldName));
        }
    }

    /** the filter panel's columns: "filterColumns" of the metadata, else one per header reference ("x.name") */
    @SuppressWarnings("unchecked")
    private List<String> columnNames() {
        List<String> names = new ArrayList<>();
        Object declared = formMeta.extra.get("filterColumns");
        if (declared instanceof List) {
            for (Object name : (List<Object>) declared) {
                names.add(String.valueOf(name));
            }
            return names;
        }
        for (FieldMeta field : meta.fields.values()) {
            if (field.isReference()) {
                names.add(field.key + ".name");
            }
        }
        return names;
    }

    @Override
    protected List<String> pluginNames() {
        return formMeta.listPlugins;
    }

    @Override
    protected EntityMeta formMeta() {
        return formMeta;
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    /** the entity the list shows */
    public String getBillFormId() {
        return meta.id;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** the list form */
    @Override
    public String getFormId() {
        return formMeta.id;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    // ---- opening

    @Override
    protected void createData() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterCreateNewData(event);
        }
    }

    @Override
    protected void afterBeforeBind() {
        initFilterContainer();
        for (FilterColumn column : filterColumns) {
            if (column instanceof CommonFilterColumn) {
                List<Object> defaults = ((CommonFilterColumn) column).getDefaultValues();
                String key = controlFilterKey(column.getFieldName());
                if (!defaults.isEmpty() && !controlFilters.getFilters().containsKey(key)) {
                    controlFilters.setFilter(key, "67", defaults);
                }
            }
        }
    }

    @Override
    protected void afterBind() {
        refresh();
        Object[] preselected = getListShowParameter().getSelectedRows();
        if (preselected.length > 0) {
            selectRows(preselected);
        }
    }

    private void initFilterContainer() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, new FilterContainerInitEvent(filterColumns));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    /** the control filter a column fills: "x.id" for a column over a reference x, else the column's field */
    private String controlFilterKey(String fieldName) {
        String head = head(fieldName);
        FieldMeta field = meta.fields.get(head);
        if (field != null && (field.isReference() || field.isMulti())) {
            return head + ".id";
        }
        return fieldName;
    }

    /** the field a column's path starts with ("org" of "org.name") */
    private static String head(String fieldName) {
        int dot = fieldName.indexOf('.');
        return dot > 0 ? fieldName.substring(0, dot) : fieldName;
    }

    // ---- the filter panel

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** the host's part: the user picks values in the filter panel; the panel is set up again and the list re-queried */
    public void setControlFilter(String fieldName, String compareType, List<Object> values) {
        if (values == null || values.isEmpty()) {
            controlFilters.getFilters().remove(fieldName);
        } else {
            controlFilters.setFilter(fieldName, compareType, values);
        }
        initFilterContainer();
        refresh();
    }

    /** the host's part: the user opens the picker of a filter column; plug-ins narrow it first */
    public ListView openFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerBeforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        String head = head(fieldName);
        FieldMeta field = meta.fields.get(head);
        if (field == null || field.entity == null) {
            throw new IllegalArgumentException("list " + getBillFormId() + " has no reference " + head);
        }
        ListShowParameter picker = ShowFormHelper.createShowListForm(field.entity, true, 0);
        picker.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        ListView child = (ListView) open(picker, this);
        child.filterF7Key = head + ".id";
        return child;
    }

    @Override
    protected void childClosed(FormView child) {
        if (child instanceof ListView && ((ListView) child).filterF7Key != null
                && child.getReturnData() instanceof ListSelectedRowCollection) {
            List<Object> ids = new ArrayList<>();
            for (Object pk : ((ListSelectedRowCollection) child.getReturnData()).getPrimaryKeyValues()) {
                ids.add(String.valueOf(pk));
            }
            setControlFilter(((ListView) child).filterF7Key, "67", ids);
            return;
        }
        super.childClosed(child);
    }

    // ---- the query

    /** re-runs the list's query: filter panel, show parameter and list control filters, then the plug-ins' setFilter */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, ControlFilter> entry : controlFilters.getFilters().entrySet()) {
            QFilter filter = controlFilterQuery(entry.getKey(), entry.getValue());
            if (filter != null) {
                filters.add(filter);
            }
        }
        filters.addAll(getListShowParameter().getListFilterParameter().allFilters());
        FilterParameter listParameter = getBillList().getQueryFilterParameter();
        if (listParameter != null) {
            filters.addAll(listParameter.getQFilters());
        }
        String orderBy = getListShowParameter().getListFilterParameter().getOrderBy();
        SetFilterEvent event = new SetFilterEvent(this, filters, orderBy);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(event);
        }
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        rows = query(meta, all, event.getOrderBy());
        entryRows = entryRows(rows);
        keepSelection();
    }

    /** the shown entry rows of the headers (header and entry key, the row key their place), if the list shows entry rows */
    private List<ListSelectedRow> entryRows(List<DynamicObject> headers) {
        List<ListSelectedRow> shown = new ArrayList<>();
        Object entryKey = formMeta.extra.get("listEntry");
        if (entryKey == null) {
            return shown;
        }
        for (DynamicObject header : headers) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(header.getPkValue(), meta.id);
            for (DynamicObject entry : full.getDynamicObjectCollection(entryKey.toString())) {
                ListSelectedRow row = new ListSelectedRow(header.getPkValue());
                row.setEntryPrimaryKeyValue(entry.getPkValue());
                row.setRowKey(shown.size());
                shown.add(row);
            }
        }
        return shown;
    }

    /** the rows of an entity that match the filters, all header fields loaded */
    static List<DynamicObject> query(EntityMeta entity, List<QFilter> filters, String orderBy) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (FieldMeta field : entity.fields.values()) {
            if (!"id".equals(field.key)) {
                fields.add(field.key);
            }
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entity.id, String.join(",", fields),
                filters.toArray(new QFilter[0]), orderBy == null || orderBy.trim().isEmpty() ? "id" : orderBy);
        return new ArrayList<>(Arrays.asList(loaded));
    }

    private QFilter controlFilterQuery(String key, ControlFilter filter) {
        List<Object> values = new ArrayList<>();
        for (Object value : filter.getValue()) {
            if (value != null && !"".equals(value.toString().trim())) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        String compareType = filter.getCompareType();
        if (key.endsWith(".id")) {
            String head = key.substring(0, key.length() - 3);
            List<Object> ids = new ArrayList<>();
            for (Object value : values) {
                ids.add(id(value));
            }
            return new QFilter(head, "in", ids);
        }
        if ("59".equals(compareType)) {
            return new QFilter(key, "like", "%" + values.get(0) + "%");
        }
        return values.size() == 1 ? new QFilter(key, "=", values.get(0)) : new QFilter(key, "in", values);
    }

    private static Object id(Object value) {
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.valueOf((String) value);
        }
        return value;
    }

    public List<DynamicObject> getRows() {
        return new ArrayList<>(rows);
    }

    // ---- selection

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** the host's part: the user ticks the rows with these primary keys (rows not in the list are ignored) */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            int index = indexOf(rows, pk);
            if (index >= 0) {
                selected.add(selectedRow(rows.get(index), index));
            }
        }
        getBillList().setSelectedRows(selected);
    }

    private void keepSelection() {
        ListSelectedRowCollection kept = new ListSelectedRowCollection();
        for (ListSelectedRow row : getBillList().getSelectedRows()) {
            int index = indexOf(rows, row.getPrimaryKeyValue());
            if (index >= 0) {
                if (row.getEntryPrimaryKeyValue() == null) {
                    row.setRowKey(index);
                }
                kept.add(row);
            }
        }
        getBillList().setSelectedRows(kept);
    }

    /** the host's part: the user clicks the link of a cell; plug-ins may cancel, else the record opens */
    public void clickHyperLink(String fieldName, Object pk) {
        BillList list = getBillList();
        ListSelectedRow row = list.findRow(pk);
        if (row == null) {
            selectRows(pk);
            row = list.findRow(pk);
        }
        if (row == null) {
            throw new IllegalArgumentException("list " + getBillFormId() + " shows no row " + pk);
        }
        list.setFocusRowPkId(row.getPrimaryKeyValue());
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(list, fieldName, row.getRowKey(), row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        list.clickHyperLink(event);
        if (!args.isCancel()) {
            BillShowParameter show = new BillShowParameter();
            show.setFormId(getBillFormId());
            show.setPkId(row.getPrimaryKeyValue());
            show.setStatus(OperationStatus.EDIT);
            showForm(show);
        }
    }

    /** the host's part: on a list of entry rows the user clicks the link of a cell of the row of this entry */
    public void clickHyperLink(String fieldName, Object pk, Object entryPk) {
        for (ListSelectedRow row : entryRows) {
            if (String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(pk))
                    && String.valueOf(row.getEntryPrimaryKeyValue()).equals(String.valueOf(entryPk))) {
                ListSelectedRowCollection selected = new ListSelectedRowCollection();
                selected.add(row);
                getBillList().setSelectedRows(selected);
                clickHyperLink(fieldName, row.getPrimaryKeyValue());
                return;
            }
        }
        throw new IllegalArgumentException("list " + getBillFormId() + " shows no entry row " + pk + "/" + entryPk);
    }

    // ---- operations on the selected rows

    @Override
    protected OperationResult runDataOperation(FormOperate operate, OperationMeta opMeta) {
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        if (opMeta == null) {
            throw new IllegalArgumentException("list " + getFormId() + " has no operation " + operate.getOperateKey());
        }
        OperationResult result = Operations.execute(opMeta.key, getBillFormId(), pks, operate.getOption());
        if (CHANGING.contains(opMeta.type)) {
            refresh();
        }
        return result;
    }

    /** built-in operation types after which the list shows the changed rows */
    private static final List<String> CHANGING = Arrays.asList("save", "delete", "submit", "unsubmit", "audit",
            "unaudit", "enable", "disable");

    /** an operation of the entity runs on the selected rows; with none selected the user is told to select */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationMeta opMeta = operationMeta(operateKey);
        boolean builtIn = "refresh".equals(operateKey) || "close".equals(operateKey);
        if (opMeta != null && !builtIn && getSelectedRows().isEmpty()) {
            showTipNotification("请选择要执行的数据。");
            return null;
        }
        return super.invokeOperation(operateKey, option);
    }
}
