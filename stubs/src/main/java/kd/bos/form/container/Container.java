// Stand-in for the host platform (kd.bos API): a panel that can be collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
