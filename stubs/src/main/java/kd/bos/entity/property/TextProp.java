// Stand-in for the host platform (kd.bos API): a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? "" : convert(defValue);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }
}
