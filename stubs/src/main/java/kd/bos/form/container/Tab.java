// Stand-in for the host platform (kd.bos API): a tab panel with an active page.
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
