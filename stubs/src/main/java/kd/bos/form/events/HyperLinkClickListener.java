// Stand-in for the host platform (kd.bos API): listens to linked-cell clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
