// Stand-in for the host platform (kd.bos API): a property holding another data entity (a reference).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
