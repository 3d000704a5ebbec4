// Stand-in for the host platform (kd.bos API): a text in the current language.
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(value, ((LocaleString) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
