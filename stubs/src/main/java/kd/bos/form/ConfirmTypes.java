// Stand-in for the host platform (kd.bos API): the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
