// Stand-in for the host platform (kd.bos API): a field that can be offered as a filter field.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {
    default FilterField createFilterField(MainEntityType entityType, String fieldName) {
        return FilterField.create(entityType, fieldName);
    }
}
