/*
 * Two cache key strings, one for job form info and one for a task id.
 */
package kd.imsc.dmw.consts;

public class ScheduleConst {
    
	public static final String JOB_FORM_INFO_CACHE_KEY = "imsc_jobforminfo";
	
	public static final String TASK_ID_CACHE_KEY = "taskid";

}
