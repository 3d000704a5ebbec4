// Stand-in for the host platform (kd.bos API): an html panel whose content plug-ins set.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }
}
