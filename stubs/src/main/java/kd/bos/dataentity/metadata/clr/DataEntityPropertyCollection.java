// Stand-in for the host platform (kd.bos API): the properties of a data entity type, in order, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName(), property);
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }
}
