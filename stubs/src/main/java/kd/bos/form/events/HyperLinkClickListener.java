// Stand-in for the platform's hyperlink click listener of an entry grid, written for this project's callers; not the platform itself.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
