// Stand-in for the platform's search box listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
