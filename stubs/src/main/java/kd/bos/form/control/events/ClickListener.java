// Stand-in for the host platform (kd.bos API): listens to clicks on buttons and other controls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
