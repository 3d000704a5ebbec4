// Stand-in for the host platform: a view's channel to its client; the actions sent are kept.
package kd.host.ui;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientProxy implements IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Object[] {actionName, param});
    }
}
