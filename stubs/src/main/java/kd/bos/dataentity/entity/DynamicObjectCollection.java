// Stand-in for the host platform (kd.bos API): the rows of an entry (or of a query), typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> items) {
        this(type, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** a new row of the collection's type, added at the end */
    public DynamicObject addNew() {
        DynamicObject item = new DynamicObject(type);
        add(item);
        return item;
    }

    @Override
    public boolean add(DynamicObject item) {
        adopt(item);
        return super.add(item);
    }

    @Override
    public void add(int index, DynamicObject item) {
        adopt(item);
        super.add(index, item);
    }

    @Override
    public DynamicObject set(int index, DynamicObject item) {
        adopt(item);
        return super.set(index, item);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> items) {
        return addAll(size(), items);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> items) {
        // one by one, so that each new row without a seq gets the next number
        int at = index;
        for (DynamicObject item : items) {
            add(at++, item);
        }
        return !items.isEmpty();
    }

    private void adopt(DynamicObject item) {
        if (parent != null && item != null) {
            item.setParent(parent);
        }
        if (type != null && item != null && item.getDynamicObjectType().getProperty("seq") != null
                && type.getProperty("seq") != null && item.getInt("seq") == 0) {
            item.set("seq", size() + 1);
        }
    }
}
