// Stand-in for the host platform (kd.bos API): a reference to assistant data.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
