// Stand-in for the host platform (kd.bos API): the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
