// Stand-in for the host platform (kd.bos API): what DynamicObjectType and DynamicProperty share - a name, a
// table or column (the alias) and a caption.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public abstract class DynamicMetadata {
    protected String name;
    protected String alias;
    protected LocaleString displayName;

    public String getName() {
        return name;
    }

    /** the table of a type, the column (or table, for collections) of a property; null when not stored */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** the caption; the name when none is set */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
