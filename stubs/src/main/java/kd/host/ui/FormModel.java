// Stand-in for the host platform: the data model of an opened form - one DynamicObject of the form's
// metadata with its entries; setValue fires propertyChanged and new rows fire afterAddRow.
package kd.host.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;

public class FormModel extends AbstractFormDataModel implements IBillModel {
    /** the item property of a multi-select basedata row */
    private static final String MUL_ITEM = "fbasedataid";

    private final FormView view;
    private final EntityMeta meta;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormModel(FormView view, EntityMeta meta) {
        this.view = view;
        this.meta = meta;
    }

    /** the host's part: the model now holds this data entity (new or loaded) */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.currentRows.clear();
        this.dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (dataEntity != null && dataEntity.getDataEntityType() instanceof MainEntityType) {
            return (MainEntityType) dataEntity.getDataEntityType();
        }
        return EntityMetadataCache.getDataEntityType(meta.id);
    }

    // ---- fields and where they live

    /** the entry (metadata) that holds a field, or null for a header field */
    EntityMeta ownerEntry(String key) {
        FieldMeta field = meta == null ? null : meta.findField(key);
        if (field == null || field.owner == null || !field.owner.isEntry()) {
            return null;
        }
        return field.owner;
    }

    private EntityMeta entryMeta(String entryKey) {
        EntityMeta entry = meta == null ? null : meta.findEntry(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("form " + view.getFormId() + " has no entry " + entryKey);
        }
        return entry;
    }

    /** the object that holds the entry's collection: the header, or the current row of the parent entry */
    private DynamicObject entryOwner(EntityMeta entry) {
        EntityMeta parent = entry.parent;
        if (parent == null || !parent.isEntry()) {
            return dataEntity;
        }
        DynamicObject owner = entryOwner(parent);
        if (owner == null) {
            return null;
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(parent.id);
        int current = currentRow(parent.id, rows.size());
        return current >= 0 && current < rows.size() ? rows.get(current) : null;
    }

    private DynamicObjectCollection collection(String entryKey) {
        EntityMeta entry = entryMeta(entryKey);
        DynamicObject owner = entryOwner(entry);
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryKey);
    }

    private int currentRow(String entryKey, int size) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return size > 0 ? 0 : -1;
        }
        return row < size ? row : size - 1;
    }

    /** the row of a field of this entry (-1 for a header field): rowIndex, or the current row when it is -1 */
    private int row(EntityMeta entry, int rowIndex) {
        if (entry == null) {
            return -1;
        }
        return rowIndex < 0 ? currentRow(entry.id, collection(entry.id).size()) : rowIndex;
    }

    /** the object a field of this row lives on, or null when there is no such row */
    private DynamicObject target(String key, int rowIndex) {
        EntityMeta entry = ownerEntry(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = collection(entry.id);
        int row = row(entry, rowIndex);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (dataEntity == null) {
            return null;
        }
        EntityMeta entry = meta == null ? null : meta.findEntry(key);
        EntityMeta owner = entry != null ? entry.parent : ownerEntry(key);
        DynamicObjectType type = typeOf(owner);
        return type == null ? null : type.getProperty(key);
    }

    /** the DynamicObjectType of the header (null) or of an entry */
    private DynamicObjectType typeOf(EntityMeta entry) {
        if (entry == null || !entry.isEntry()) {
            return dataEntity.getDynamicObjectType();
        }
        DynamicObjectType parentType = typeOf(entry.parent);
        DynamicProperty property = parentType == null ? null : parentType.getProperty(entry.id);
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        return null;
    }

    // ---- values

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (dataEntity == null) {
            return null;
        }
        if (ownerEntry(key) == null && meta != null && meta.findEntry(key) != null) {
            return getEntryEntity(key);
        }
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        if (target == null) {
            throw new IllegalArgumentException("form " + view.getFormId() + " has no row " + rowIndex + " for field " + key);
        }
        int row = row(ownerEntry(key), rowIndex);
        DynamicProperty property = target.getDynamicObjectType().getProperty(key);
        Object oldValue;
        Object newValue;
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection items = target.getDynamicObjectCollection(key);
            List<Object> oldIds = itemIds(items);
            DynamicObjectCollection oldItems = new DynamicObjectCollection(items.getDynamicObjectType(), null, new ArrayList<>(items));
            items.clear();
            for (Object item : values(value)) {
                if (item == null || "".equals(item)) {
                    continue;
                }
                DynamicObject newItem = items.addNew();
                newItem.set(MUL_ITEM, item);
            }
            if (oldIds.equals(itemIds(items))) {
                return;
            }
            oldValue = oldItems;
            newValue = items;
        } else {
            oldValue = target.get(key);
            target.set(key, value);
            newValue = target.get(key);
            if (same(oldValue, newValue)) {
                return;
            }
        }
        if (initDepth > 0) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(row, oldValue, newValue)});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                list.add(item);
            }
        } else if (value instanceof long[]) {
            for (long item : (long[]) value) {
                list.add(item);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(MUL_ITEM)) {
                    list.add(((DynamicObject) item).get(MUL_ITEM));
                } else {
                    list.add(item);
                }
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static List<Object> itemIds(DynamicObjectCollection items) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject item : items) {
            DynamicObject ref = item.getDynamicObject(MUL_ITEM);
            ids.add(ref == null ? null : ref.getPkValue());
        }
        return ids;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            Object pa = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            Object pb = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            return Objects.equals(pa, pb) && (a == null) == (b == null);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    // ---- entries

    @Override
    public int createNewEntryRow(String entryKey) {
        EntityMeta entry = entryMeta(entryKey);
        DynamicObjectCollection rows = collection(entryKey);
        DynamicObject row = rows.addNew();
        for (FieldMeta field : entry.fields.values()) {
            if (field.defaultValue != null && row.containsProperty(field.key)) {
                row.set(field.key, field.defaultValue);
            }
        }
        renumber(rows);
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            dataChanged = true;
            IDataEntityProperty property = getProperty(entryKey);
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(property instanceof EntryProp ? (EntryProp) property : null,
                    new RowDataEntity[] {new RowDataEntity(index)});
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterAddRow(args);
            }
        }
        return index;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = collection(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }
        rows.remove(rowIndex);
        renumber(rows);
        int current = currentRow(entryKey, rows.size() + 1);
        if (current >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey);
        if (!rows.isEmpty()) {
            dataChanged = true;
        }
        rows.clear();
        currentRows.remove(entryKey);
        view.<EntryGrid>getControl(entryKey).clearSelection();
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return collection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return collection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = collection(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow(entryKey, collection(entryKey).size());
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** appends one entry row per row of the setter; the values go straight onto the rows (no change events) */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<String> fields = setter.getFields();
        int[] indexes = new int[setter.getCount()];
        int i = 0;
        beginInit();
        try {
            for (Object[] values : setter.getRows()) {
                int index = createNewEntryRow(entryKey);
                DynamicObject row = getEntryRowEntity(entryKey, index);
                for (int c = 0; c < fields.size() && c < values.length; c++) {
                    row.set(fields.get(c), values[c]);
                }
                indexes[i++] = index;
            }
        } finally {
            endInit();
        }
        dataChanged = true;
        return indexes;
    }

    // ---- init mode and the changed flag

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
