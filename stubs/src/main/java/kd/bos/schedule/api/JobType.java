// Stand-in for the platform's kinds of background job, written for this project's callers; not the platform itself.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
