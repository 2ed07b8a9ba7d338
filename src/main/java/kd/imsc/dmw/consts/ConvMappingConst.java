/*
 * Holds the field and parameter keys for mapping records and their processing. Most come in
 * src/tar pairs for numbers, names, accounts, cash items and assistant items. Others are keys for
 * the progress title, the data and count SQL, the database link, the table name and two field
 * lists. It has no methods or state, and every member is a public static final String.
 */
package kd.imsc.dmw.consts;

public class ConvMappingConst {
    public static final String EAS_ORG = "org";
    public static final String EAS_ORG_MARK = "orgmark";
    /**
     * Each source key has a target twin, except the assistant group: one source key (srcasst)
     * faces three target keys for number, value and name.
     */
    public static final String SRC_NUM = "srcnum";
    public static final String SRC_NAME = "srcname";
    public static final String TAR_NUM = "tarnum";
    public static final String TAR_NAME = "tarname";
    public static final String SRC_ACCT_NUM = "srcacctnum";
    public static final String TAR_ACCT_NUM = "taracctnum";
    public static final String SRC_ASST = "srcasst";
    public static final String TAR_ASST_NUM = "tarasstnum";
    public static final String TAR_ASST = "tarasst";
    public static final String TAR_ASST_VAL = "tarasstval";
    public static final String TAR_ASST_NAME = "tarasstname";
    public static final String MAPPING = "mapping";
    public static final String SRC_CASH_NUM = "srccashnum";
    public static final String SRC_CASH_NAME = "srccashname";
    public static final String TAR_CASH_NUM = "tarcashnum";
    public static final String TAR_CASH_NAME = "tarcashname";
    public static final String ABBR_NAME = "abbrname";
    public static final String ORG_FORM = "orgform";
    public static final String PROGRESS_TITLE = "progresstitle";
    public static final String SQL = "sql";
    public static final String COUNT_SQL = "countsql";
    /**
     * From here on some keys are camelCase (dbLinkId, xhFields, easFields, orgBaseDataId), while
     * the others are lowercase; the exact case must be kept.
     */
    public static final String DB_LINK_ID = "dbLinkId";
    public static final String EAS_TABLE_NAME = "eastablename";
    public static final String XH_FIELDS = "xhFields";
    public static final String EAS_FIELDS = "easFields";
    public static final String LOCK_MARK = "lockmark";
    public static final String ORG_BASE_DATA_ID = "orgBaseDataId";
}
