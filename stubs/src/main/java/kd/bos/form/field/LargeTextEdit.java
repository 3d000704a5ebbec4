// Stand-in for the host platform (kd.bos API): the editor of a large text: the full text lives in the tag field <key>_tag.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
    public String getTagFieldKey() {
        return key + "_tag";
    }
}
