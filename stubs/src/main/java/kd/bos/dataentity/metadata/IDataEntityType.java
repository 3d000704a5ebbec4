// Stand-in for the host platform (kd.bos API): the type of a data entity (an entity, an entry, a query row).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** the table of the entity or entry; null for types that are not stored */
    String getAlias();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();
}
