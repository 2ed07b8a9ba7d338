/*
 * Keys for import work: a dynamic form type, the op key "importdata", the three strings "new",
 * "override" and "overridenew", the "bos_importlog" form, bill fields and the status code "C".
 */
package kd.imsc.dmw.consts;

public class ResConst {

	public static final String FORM_TYPE_FORM = "bos_dynamicform";//动态表单
	
	public static final String OVERRIDENEW = "overridenew";
	
	public static final String NEW = "new";

    public static final String OVERRIDE = "override";
    public static final String IMPORT_OPKEY = "importdata";
	public static final String BOS_IMPORTLOG = "bos_importlog";
    public static final String NAME = "name";
    public static final String BILL_STATUS = "billstatus";
    public static final String BILL_NO = "billno";
    public static final String BILLSTATUS_C = "C";
}
