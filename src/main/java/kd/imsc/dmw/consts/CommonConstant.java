/*
 * Collects the string keys shared across the module: form and entity IDs, field and parameter
 * names, query select lists, permission item IDs, operation keys and a few numeric limits. It also
 * offers static getters that return localized messages. The class is final and its constructor is
 * private, so it is only used through its static members. Each getter calls
 * ResManager.loadKDString with default text, a resource key and the "imsc-dmw-platform" project on
 * every call, so the text is looked up when needed rather than fixed when the class loads.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 *@description 常用常量
 */
public final class CommonConstant {
	/**
	 * ISV标识
	 */
	public static final String ISV_KINGDEE = "kingdee";
	/**
	 * 数据包单据ID
	 */
	public static final String DATAPACKET_FORMID = "iptm_ct_datapacket";

	/**
	 * Plain keys for the packet header and its entry, kept next to the packet form ID they go
	 * with.
	 */
	public static final String DATAPACKET = "datapacket";
	public static final String PACKET = "packet";

    /**
     * 目标数据中心
     */
	public static final String IPTM_CT_DESTACCOUNT = "iptm_ct_destaccount";
	/**
	 * Field key for the target data center, kept next to the destination account form ID above.
	 */
	public static final String DESTDATACENTER = "destdatacenter";
	
	 /**
	 * 初始化配置单据ID
	 */
	public static final String INITCONFIG_FORM = "iptm_ct_initconfig";
	
	/**
	 * 数据包数据同步进度表单ID
	 */
	public static final String IPTM_CT_DATA_PROGRESS = "iptm_ct_syncdataprogress";
	
	/**
	 * 一键打包配置数据进度表单ID
	 */
	public static final String ONEKEYPACK_PROGRESS = "iptm_ct_onekeypack";
	
	/**
	 * 一键迁移页面
	 */
	public static final String IPTM_CT_FAST_TRANSFER = "iptm_ct_fasttransfer";
	
	/**
	 * 数据包明细单据头标识
	 */
	public static final String DATAPACKETENTRY = "subdatapacket";
	/**
	 * Layout ID built from the DATAPACKET_FORMID value with an "_lo" suffix, and the form ID of
	 * the packet upload page.
	 */
	public static final String DATAPACKE_LAYOUT = "iptm_ct_datapacket_lo";
	public static final String PACKET_UPLOAD_FORM = "iptm_ct_packetupload";

	/**
	 * 引用配置项启用表单ID
	 */
	public static final String IPTM_CT_CONFIGITEMS = "iptm_ct_configitems";

    /**
     * 引用配置项选用表单ID
     */
    public static final String IPTM_CT_CONFIGTREE = "iptm_ct_configtree";

    /**
     * 应用管控列表表单ID
     */

    public static final String IPTM_CT_APPCONTROLLEDLIST = "iptm_ct_appcontrolledlist";

    /**
     * Form ID of the dialog that shows content from the app controlled list.
     */
    public static final String IPTM_CT_SHOWCONTENT_DIALOG = "iptm_ct_show_content_dialog";

    /**
     * 添加到数据包数据进度表单ID
     */
    public static final String IPTM_CT_ADDPACKETPROGRESS = "iptm_ct_addpacket";
    
    /**
     * 表单类型
     */
    public static final String FORM_TYPE_FORM = "bos_dynamicform";
    /**
     * These page-type values join FORM_TYPE_FORM: one each for standard list, template tree list
     * and tree list pages.
     */
    public static final String FORM_TYPE_STANDLIST = "bos_list";
    public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";
    public static final String FORM_TYPE_TREELIST = "bos_treelist";

    /**
     * 配置项-是否预制常量类型
     */
    public static final String CUSTOM = "custom";
    
	/**
	 * 数据包明细单据主表标识
	 */
	public static final String SUBDATAPAKETTABLE_NAME = "t_iptm_ct_subdatapacket";
	/**
	 * 关键字常量 id
	 */
	public static final String ID = "id";
	/**
	 * 关键字常量 name
	 */
	public static final String NAME = "name";
	/**
	 * 关键字常量 隐藏字段 单号
	 */
	public static final String BILL_NO = "billno";
	/**
	 * 关键字常量 number
	 */
	public static final String NUMBER = "number";
	/**
	 * 单据状态表单标识
	 */
	public static final String BILL_STATUS = "billstatus";
	/**
	 * 数据状态
	 */
	public static final String BASE_STATUS = "status";
	/**
	 * 附件标识
	 */
	public static final String ATTKEY = "subdatapacketfile";
	/**
	 * 附件名称表单标识
	 */
	public static final String FILE_NAME = "filename";
	/**
	 * 启用标识
	 */
	public static final String BILL_ENABLE = "enable";
	/**
	 * 归组标识
	 */
	public static final String BILL_GROUP = "group";
	/**
	 * 父级标识
	 */
	public static final String BILL_PARENT = "parent";
	/**
	 * Field keys for the long number and the allow-change flag, alongside the group and parent
	 * keys above.
	 */
	public static final String BILL_LONGNUMBER = "longnumber";
	public static final String ALLOW_CHANGE = "allowchange";
	/**
	 * 显示字段：创建时间
	 */
	public static final String CREATETIME = "createtime";
	/**
	 * 传输状态
	 */
	public static final String TRANSFER_STATUS = "transferstatus";
	
	/**
	 * 数据包传输类型
	 */
	public static final String TRANSFER_TYPE = "transfertype";
	
	/**
	 * Header-level sync state key; the entry-level version below is "entrysyncstate", so the two
	 * must not be mixed up.
	 */
	public static final String PACKET_SYNSTATUS = "syncstate";
	
	/**
	 * 数据包明细时间戳绑定字段编号 
	 */
	public static final String SUBPACKET_SYNUPDATETIME = "entryupdatetime";
	/**
	 * 数据包明细同步状态绑定字段编号
	 */
	public static final String SUBPACKET_SYNSTATUS = "entrysyncstate";

	/**
	 * Keys for the order field and for the page and right-page fields.
	 */
	public static final String ORDER_FIELD = "orderfield";
	public static final String PAGE_FIELD = "page";
	public static final String RIGHTPAGE_FIELD = "rightpage";
	/**
	 * 应用 iptm
	 */
	public static final String APP_IPTM = "iptm";
	/**
	 * 产品 基础云
	 */
	public static final String APP_BOS = "bos";
	/**
	 * 预制数据创建人ID
	 */
	public static final long PREINS_CREATOR_ID = 1L;
	/**
	 * 预制数据创建时间（秒级时间戳）
	 */
	public static final long PREINS_CREATE_TIME = 1533722888;
	/**
	 * 是否预制
	 */
	public final static String IS_PRESET = "ispreset";
	/**
	 * Field key for the controlled flag, next to the preset flag.
	 */
	public final static String CONTROLLED = "controlled";
	/**
	 * 是否可导出数据
	 */
	public final static String CANEXPORTALL = "canexportall";
	/**
	 * 引用配置项导出过滤条件
	 */
	public static final String EXPORT_FILTERS = "exportfilters";
	/**
	 * Companion keys to EXPORT_FILTERS for the filter tag, the filter description and the edit
	 * action.
	 */
	public static final String EXPORT_FILTERS_TAG = "exportfilters_tag";
	public static final String EXPORT_FILTERS_DESC = "exportfiltersdesc";
	public static final String FILTER_EDIT_ACTION = "filtereditaction";
	/*模型实例缓存对应配置项类型*/
	public static final String ENTITY_TYPE = "entityType";

	/**
	 * Comma-separated select list: dotted paths read through the referenced page, and "as" (or a
	 * bare trailing name, as in "page.modeltype modeltype") renames results to formid, modeltype,
	 * bizappid and entityid. The string is split with +, so the first part must keep its trailing
	 * comma after dataimporttype; without it, "dataimporttypekeyfields" would be read as one
	 * field.
	 */
	public static final String CONFIG_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype," +
			"keyfields,isoverrideEntry";


    /**
     * Narrower select list. Unlike CONFIG_SELECTFILEDS, it reads bizappid from page.bizappid.id
     * and also returns the app number as appid.
     */
    public static final String BDITEM_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam";

    /**
     * Select list for records of the app controlled list.
     */
    public static final String CONTROLLEDLIST_SELECTFILEDS = "id,app,page,perm,opuser,createtime";

    /** 权限项ID **/

    /** 查询操作
		 * bos_list
		 */
    public static final String QUERY_PERM = "47150e89000000ac";

    /**
     * 新增操作
     * bos_list
     */
    public static final String ADD_PERM = "47156aff000000ac";

    /**
     * 修改操作
     * bos_list
     */
    public static final String EDIT_PERM = "4715a0df000000ac";

    /**
     * 删除操作
     * bos_list
     */
    public static final String DELETE_PERM = "4715e1f1000000ac";

    /**
     * 禁用操作
     */
    public static final String DISABLE_PERM = "47160c2b000000ac";

    /**
     * 启用操作
     */
    public static final String ENABLE_PERM = "4730fc5d000000ac";
    
    public static final String COPY_PERM = "4730fc9f000020ae";

    /** 配置项的保存权限号
	 * bos_dynamicform
	 */
	    public static final String SAVE_PERM = "0=KX5+QVF5+R";

    /**
	 *  导入操作
	 *  bos_list
	 */
    public static final String IMPORT_PERM = "4730fc9f000003ae";

    /**
     *  导出操作
     *  bos_list
     */
    public static final String EXPORT_PERM = "4730fc9f000004ae";
    
    /**
     * Permission item ID for batch packing; getBatchPackPerm below holds the message about who may
     * use that feature.
     */
    public static final String BATCHPACK_PERM = "2EQ14YWDAHC7";

    /** bos_list **/
    public static final String SUBMIT_PERM = "804f6478000000ac";
    
    /** 审核操作  **/
    /** bos_list **/
    public static final String AUDIT_PERM = "47162f66000000ac";
    public static final String TRANSFER_ONLINE_PERM = "1VXY8XGP/EFK";
    public static final String TRANSFER_AND_SYN_PERM = "";

    /**
     * Operation keys. SAVE_OPKEY and SAVE_OP_TYPE both hold "save", and IMPORT_OPKEY and
     * IMPORT_DATA_OP_TYPE both hold "importdata", so either constant of a pair matches the same
     * operation.
     */
    public static final String NEW_OPKEY = "new";
    public static final String SAVE_OPKEY= "save";
    public static final String DELETE_OPKEY = "delete";
    public static final String MODIFY_OPKEY = "modify";
    public static final String COPY_OPKEY = "copy";
    public static final String ADDNEW_OPKEY = "addnew";
    public static final String REFRESH_OPKEY = "refresh";
    public static final String DISABLE_OPKEY = "disable";
    /**
     * Same text as the BILL_ENABLE field key, but used here as an operation key.
     */
    public static final String ENABLE_OPKEY = "enable";
    
    /**
     * The export key is "exportlist", not "export"; matching must use this exact text.
     */
    public static final String EXPORT_OPKEY = "exportlist";
    public static final String IMPORT_OPKEY = "importdata";
    public static final String ICON_CLICK  = "iconclick";
    
    /**
     * 集成同步操作
     */
    public static final String ISC_SYNC_OPKEY = "isc_sync";

    /**
     * Key for the OK operation.
     */
    public static final String OK_OPKEY = "ok";

    /**
     * Single-letter codes; they are compared as exact uppercase strings.
     */
    public static final String BILLSTATUS_A = "A";
	public static final String BILLSTATUS_B = "B";
	public static final String BILLSTATUS_C = "C";

	/** 数据包打开来源  **/
	public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";
	/** 向导打开 **/
	public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";
	/** 添加到数据包 **/
	public static final String DATAPACKET_OPEN_FROM_METADATA = "openFromMetadata";

    /**
     * Separator appended when building paths.
     */
    public static final String PATH_SUFFIX = "/";

    /** 已选择的数据包 **/
    public static final String SELECTED_PACKET = "selectedPacket";
    /** 已选择的数据 **/
    public static final String SELECTED_DATA = "selectedData";
    /** 配置项页面标识 **/
    public static final String IPTM_CT_FORM_ID = "iptmCtFormId";
    /** 向导ID **/
    public static final String GUIDE_ID = "guideId";
    /** 配置项页面类型 **/
    public static final String PAGE_TYPE = "pageType";
	/** 配置项模型类型 **/
	public static final String MODEL_TYPE = "iptmCtModelType";
    /** 自定义参数页面 **/
    public static final String CUST_PARAM_PAGE = "custParamPage";
    /** 添加到数据包完毕标识 **/
    public static final String ADDPACKET_CLOSE = "addPacketClose";
    /** 添加转移任务完毕标识 **/
    public static final String ADDTRANSFER_CLOSE = "addTransferClose";
    /** 转移任务进度条表单ID **/
    public static final String IPTM_CT_TRANSFERPROGRESS = "iptm_ct_transferprogress";
    /**
     * Key for the selected rows, and the "success" value for the transfer result.
     */
    public static final String SELECTROWS = "selectRows";
    public static final String TRANSFER_SUCCESS ="success";
    
    /** 日志表单ID **/
    public static final String IPTM_CT_LOG="iptm_ct_log";
	/** 自定义配置向导参数名称 **/
	public static final String CUSTPARAM = "custparam";
    /**配置项应用控制列表操作menuitem标识-数据包转移 **/
    public static final String OP_TRANSFERONLINE = "transferonline";
    /**配置项应用控制列表操作menuitem标识-转移并同步 **/
    public static final String OP_TRANSFERANDSYN = "transferandsyn";
	/**
	 * 定时任务分页计算包数
	 */
	public static final int ADDPACKTBYSCHEDULE_NUM = 1000;
	/**
	 * sql in 最大查询参数数量
	 */
	public static final int SQL_IN_QUERY_NUM = 200;
    /** 添加到数据包选择项显示格式 **/
    public static final String SELECTED_FORMAT = "%1$s\t\t%2$s\t\t%3$s %n";
	/** 添加到数据包选择项 **/
	public static final String SELECTED_INFO = "selectedInfo";
	/**
	 * Keys for entity name, entity number, guide number and packet type.
	 */
	public static final String ENTITYNAME = "entityname";
	public static final String ENTITYNUMBER = "entitynumber";
	public static final String GUIDENUMBER = "guidenumber";
	public static final String PACKET_TYPE = "packettype";
	/**
	 * BOS  相关类常量
	 */
	public static final String BOS_EXPORT_TASK_CLICK = "kd.bos.form.plugin.expt.ExportTaskClick";
	/**
	 * Fully qualified class names held as strings, so this class needs no import of those classes.
	 */
	public static final String BOS_EXPORT_DATATASK = "kd.bos.mvc.export.ExportDataTask";
	/**
	 * 引用配置项标识-导入模板
	 */
    public static final String IMPORT_TEMPLATE = "importtemplate";
	/**
	 * 引用配置项标识-导入模板id
	 */
    public static final String IMPORT_TEMPLATEID = "importtemplateid";
	/**
	 * 引用配置项标识-页面进入参数
	 */
    public static final String PAGEENTERPARAMS = "pageenterparam";
	/**
	 * 数据包主表-数据包版本
	 */
    public static final String PACKET_VERSION = "packetversion";
	/**
	 * 数据包主表-数据包版本号
	 */
    public static final String PACKET_VERSION_NUMBER = "packetversion_number";

	/**
	 * Keys for the sequence and remarks fields.
	 */
	public static final String  BILL_SEQ = "seq";

	public static final String REMARKS = "remarks";
	
	/**
	 * Language codes kept as plain strings: simplified Chinese, traditional Chinese and the Glang
	 * key.
	 */
	public static final String ZH_CN="zh_CN";
	
	public static final String ZH_TW="zh_TW";
	
	public static final String GLANG="Glang";
	
	/**连接符*/
	public static final String CONNECTOR="$$$";
	
	/**表单metadata字段连接*/
	public static final char FIELD_CONNECTOR='、';
	
	/**
	 * A one-character String, unlike FIELD_CONNECTOR above, which is a char.
	 */
	public static final String FIELD_CONNECTOR_LINE="-";
	
	
	/**
	 * Prefix and suffix for copied numbers; applied to the number "abc" they give "c_abc" and
	 * "abc_copy". getNameSuffix gives the localized suffix for names.
	 */
	public static final String NUMBER_PREFIX="c_";
	
	public static final String NUMBER_SUFFIX="_copy";

	/**引用配置项启用按钮表单ID */
	public static final String IPTM_CT_ITEM_CONFIG_ADD="iptm_ct_itemcfg_add";

	/**引用配置项选用按钮表单ID */
	public static final String IPTM_CT_SELECT_CONFIG_ITEM="iptm_ct_itemcfg_select";

	/**
	 * bos_basetpl
	 */
	public static final String BOS_BASETPL="bos_basetpl";
	/**
	 * 单据模板
	 */
	public static final String BOS_BILLTPL="bos_billtpl";
	
	/**
	 * save
	 */
	public static final String SAVE_OP_TYPE="save";
	/**
	 * importdata
	 */
	public static final String IMPORT_DATA_OP_TYPE="importdata";

    /**
     * 数据包初始化文件名称
     */
    public static final String DATA_PACKET_JSON = "iptm_ct_datapacket.json";

    /**
     * 配置项初始化文件名称
     */
    public static final String CONFIG_ITEM_JSON = "iptm_ct_configitems.json";

    /**
     * 配置项内容初始化文件名称
     */
    public static final String CONFIG_TREE_JSON = "iptm_ct_configtree.json";

	/**
	 * json
	 */
	public static final String JSON_SUFFIX = ".json";

    /**
     * 快速迁移入口参数
     */
    public static final String FAST_TRANSFER_KEY = "fasttransfer";

    /**
	 * 文本型
	 */
	public static final String TEXT = "text";

	/**
	 * A private constructor together with final means the class is never instantiated and never
	 * subclassed.
	 */
	private CommonConstant() {}

	/**
	 * Resource keys run from CommonConstant_0 to CommonConstant_6 across these getters; a new
	 * getter needs a new key so it does not pick up another message's translation.
	 */
	public static String getMsgTransferPacketName() {
		return ResManager.loadKDString("传输包", "CommonConstant_0", "imsc-dmw-platform");
	}

	public static String getMsgTransferTaskName() {
		return ResManager.loadKDString("传输任务", "CommonConstant_1", "imsc-dmw-platform");
	}
	
	/**
	 * Returns a format pattern whose %1$s and %2$s take an entity label, giving a header such as
	 * "序号\t\tX编码\t\tX名称" for label X. It ends in \r\n, and its three tab-separated columns match
	 * the rows built with SELECTED_FORMAT.
	 */
	public static String getSelectedTitle() {
		return ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称\r\n", "CommonConstant_2", "imsc-dmw-platform");
	}

	/**
	 * The single %s takes the name of the file whose import failed, so callers must pass it
	 * through String.format.
	 */
	public static String getImportFileErrorTip() {
		return ResManager.loadKDString("导入[%s]文件时发生未知错误。", "CommonConstant_3", "imsc-dmw-platform");
	}

	/**
	 * The single %s takes the name of the object whose export failed.
	 */
	public static String getExportFileErrorTip() {
		return ResManager.loadKDString("导出[%s]发生未知错误。", "CommonConstant_4", "imsc-dmw-platform");
	}

	/**
	 * Fixed message with no placeholders, returned as is.
	 */
	public static String getBatchPackPerm(){
		return ResManager.loadKDString("当前环境类型为生产环境，仅管理员（基础服务-权限管理-管理员中授权）可使用批量打包功能，请联系系统管理员授权","CommonConstant_5",
				"imsc-dmw-platform");
	}

	/**
	 * Localized name suffix, the name-side counterpart of NUMBER_SUFFIX.
	 */
	public static String getNameSuffix() {
		return ResManager.loadKDString("_复制", "CommonConstant_6", "imsc-dmw-platform");
	}
}
