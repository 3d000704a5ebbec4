// Stand-in for the host platform (kd.bos API): a button.
package kd.bos.form.control;

public class Button extends Control {
}
