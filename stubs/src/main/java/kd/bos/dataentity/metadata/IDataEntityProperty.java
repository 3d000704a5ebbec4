// Stand-in for the host platform (kd.bos API): a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** the database column (or table, for collections) of the property; null when not stored */
    String getAlias();

    Class<?> getPropertyType();
}
