// Stand-in for the host platform (kd.bos API): a click on an entry grid row (source: the grid).
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RowClickEvent(Object source) {
        super(source);
    }
}
