// Stand-in for the platform's message handler of a background task, written for this project's callers; not the platform itself.
package kd.bos.schedule.api;

/**
 * The stand-in's tasks send no messages of their own: a task has none unless it makes one.
 */
public class MessageHandler {
}
