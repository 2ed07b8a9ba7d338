// Stand-in for the platform's range field metadata, written for this project's callers; not the platform itself.
package kd.bos.metadata.entity.commonfield;

/**
 * A range field: its start and end sub-fields (the stand-in's metadata declares none).
 */
public class DateRangeField extends Field<Object> {

    private String startDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldKey;
    private String endDateFieldName;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getStartDateFieldName() {
        return startDateFieldName;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public String getEndDateFieldName() {
        return endDateFieldName;
    }
}
