// Stand-in for the host platform: a message a view showed (tip, error, success, message, confirm,
// operation), kept so that the caller can read it.
package kd.host.ui;

public class Message {
    public final String kind;
    public final String title;
    public final String text;

    public Message(String kind, String title, String text) {
        this.kind = kind;
        this.title = title;
        this.text = text;
    }

    @Override
    public String toString() {
        return kind + ": " + (title == null ? "" : title + " - ") + text;
    }
}
