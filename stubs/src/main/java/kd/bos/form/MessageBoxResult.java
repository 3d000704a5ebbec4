// Stand-in for the host platform (kd.bos API): the answer to a message box (OK answers as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
