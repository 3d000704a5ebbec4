// Stand-in for the host platform (kd.bos API): a multi-select basedata field; its items hold fbasedataid / fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
}
