// Stand-in for the host platform (kd.bos API): an entry shown as cards; its state knows the focused card.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
