// Stand-in for the host platform (kd.bos API): what EntityParseHelper builds a field tree from - the
// entity, field keys to leave out, and a property whose kind the offered fields must have.
package kd.bos.designer.botp;

import java.util.HashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private final HashSet<String> excludedFields;
    private final IDataEntityProperty matchProperty;

    public BillTreeBuildParameter(MainEntityType entityType, HashSet<String> excludedFields,
                                  IDataEntityProperty matchProperty) {
        this.entityType = entityType;
        this.excludedFields = excludedFields;
        this.matchProperty = matchProperty;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public HashSet<String> getExcludedFields() {
        return excludedFields;
    }

    public IDataEntityProperty getMatchProperty() {
        return matchProperty;
    }
}
