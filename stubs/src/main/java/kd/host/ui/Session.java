// Stand-in for the host platform: the forms and lists opened in this process, in opening order.
package kd.host.ui;

import java.util.ArrayList;
import java.util.List;

public final class Session {
    private static final List<FormView> ALL = new ArrayList<>();

    private Session() {
    }

    static synchronized void opened(FormView view) {
        ALL.add(view);
    }

    /** every view opened since the last reset, closed ones included */
    public static synchronized List<FormView> all() {
        return new ArrayList<>(ALL);
    }

    /** the views still open */
    public static synchronized List<FormView> open() {
        List<FormView> open = new ArrayList<>();
        for (FormView view : ALL) {
            if (!view.isClosed()) {
                open.add(view);
            }
        }
        return open;
    }

    public static synchronized void reset() {
        ALL.clear();
    }
}
