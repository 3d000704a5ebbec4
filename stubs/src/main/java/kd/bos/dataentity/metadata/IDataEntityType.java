// Stand-in for the host platform (kd.bos API): the type of a data entity (an entity, an entry, a query row).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** the table of the entity or entry; null for types that are not stored */
    String getAlias();
}
