// Stand-in for the host platform (kd.bos API): a column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
