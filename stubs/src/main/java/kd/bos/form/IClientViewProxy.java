// Stand-in for the host platform (kd.bos API): the channel of a view to its client; actions sent to it are kept.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
