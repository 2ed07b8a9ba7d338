// Stand-in for the platform's list filter event, written for this project's callers; not the platform itself.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters the list is about to read its rows with, and the order it shows them in.
 */
public class SetFilterEvent {

    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
