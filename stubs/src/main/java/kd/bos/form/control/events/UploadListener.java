// Stand-in for the platform's attachment upload listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

/**
 * Heard by a page's attachment panel; the project's plug-ins in the build override none of its events.
 */
public interface UploadListener {
}
