/*
 * Single-letter result codes whose letters do not follow declaration order. WAITING is "F" even
 * though it is declared second, and MARK_COMPLETE is "G".
 */
package kd.imsc.dmw.consts;

public class MigrateResultStatus {

	public static final String NOT_START = "A";

	/**等待执行中*/
	public static final String WAITING = "F";
	
	public static final String MIGRATE_IN = "B";

	public static final String MIGRATE_OK = "C";

	public static final String MIGRATE_FAIL = "D";

	public static final String MIGRATE_PARTOK = "E";
	
	public static final String MARK_COMPLETE = "G";


}
