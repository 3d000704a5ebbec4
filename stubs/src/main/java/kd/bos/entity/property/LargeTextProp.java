// Stand-in for the host platform (kd.bos API): a large text field (stored as a CLOB).
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
