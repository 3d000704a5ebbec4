// Stand-in for the host platform (kd.bos API): a property holding a collection of data entities (entries).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
