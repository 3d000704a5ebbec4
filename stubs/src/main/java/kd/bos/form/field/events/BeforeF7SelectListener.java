// Stand-in for the host platform (kd.bos API): listens to basedata pickers about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
