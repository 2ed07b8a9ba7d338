// Stand-in for the platform's validation message level, written for this project's callers; not the platform itself.
package kd.bos.entity.validate;

/**
 * An Error stops the operation; a Warning is shown and lets it go on.
 */
public enum ErrorLevel {
    Error,
    Warning
}
