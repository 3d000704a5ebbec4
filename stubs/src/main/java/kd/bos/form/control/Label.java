// Stand-in for the host platform (kd.bos API): a label whose text plug-ins set.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
