/*
 * Drives the data-collection import start page, from file upload through to opening the import
 * progress form. The page takes an Excel data file and, depending on the target entity's fields,
 * an optional image zip and an optional attachment zip. upload checks each file and records its
 * URL in hidden model fields; beforeUpload and upload keep page-cache flags so that reset or
 * import is refused while a zip is still uploading. On OK, click checks permission, the file path
 * and the match rule, may ask for confirmation through confirmCallBack, and then importData packs
 * every option into custom parameters for the progress form. propertyChanged keeps the match-rule
 * combo in step with the chosen import type.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.attachment.FileTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.param.ParameterReader;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.utils.ImportPluginUtils;
import kd.imsc.dmw.engine.multiimport.helper.StdImportLoggerHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.plugin.formplugin.datacollect.upload.ExcelDataChecker;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * 提供开始导入的表单，进行文件上传并选择匹配规则
 */
public class ImportStartForm extends ImportPermissionPlugin implements UploadListener, IConfirmCallBack {
    private static final Log logger = LogFactory.getLog(ImportStartForm.class);

    public static final String FLEXPANELAPIMGZIP = "flexpanelapimgzip";//上传图片zip容器
    public static final String FLEXPANELAPATTZIP = "flexpanelapattzip";//上传附件zip容器
    public static final String FILEIMGZIPTIP = "fileimgziptip";//图片zip压缩包提示
    public static final String BTNIMGZIP = "btnimgzip";//上传图片zip按钮key
    public static final String BTNATTZIP = "btnattzip";//上传附件zip按钮key
    public static final String BTNIMGZIPDELETE = "btnimgzipdelete";//上传图片zip删除按钮key
    public static final String BTNATTZIPDELETE = "btnattzipdelete";//上传附件zip删除按钮key
    public static final String TEXTZIPFILENAME = "textzipfilename";//上传zip成功后提示图片zip文件名
    public static final String TEXTZIPFILENAMEATT = "TEXTZIPFILENAMEATT";//上传zip成功后提示附件zip文件名
    public static final String FILEPATHIMGZIP = "filepathimgzip";//上传图片zip隐藏
    public static final String FILEPATHATTZIP = "filepathattzip";//上传附件zip隐藏
    public static final String VECTORAPIMG = "vectorapimg";//图片上传控件
    public static final String FILEPANELUPLOADSUCCESS = "filepaneluploadsuccess";//数据文件上传成功
    public static final String FLEXAPIMGSUCCEED = "flexapimgsucceed";//图片zip包上传成功容器
    public static final String FLEXAPATTSUCCEED = "flexapattsucceed";//附件zip包上传成功容器
    public static final String BTNRESETFILE = "btnresetfile";//重新选择文件
    private static final Log log = LogFactory.getLog(ImportStartForm.class);

    private static final String[] imgNameArrs = {".bmp", ".gif", ".jpg", ".png", ".jpeg"};//上传图片的后缀名
    /**
     * Filled by upload from ExcelDataChecker once a data file is parsed; hasImgProp and
     * hasAttPropOrPanel read only its values as entity field keys, so before a data file is
     * checked it is empty and both report false.
     */
    private Map<Integer, String> allFieldNumber = new HashMap<>(16);

    private static final String FILEPANEL = "filepanel";//数据文件上传前容器
    /**
     * Tip panel shown after a successful data upload only when the entity has neither picture
     * fields nor attachment fields or panels, so neither zip panel appears.
     */
    private static final String FLEXPANELAPTIP = "flexpanelaptip";
    
    //参数名
    private static final String OPTION_KEYFIELDS = "KeyFields";
    /**
     * Also a page-cache key; checkToImportNow parses its value with Boolean.parseBoolean, so an
     * absent entry counts as false.
     */
    private static final String OPTION_OVERRIDEENTRY = "OverrideEntry";
    private static final String OPTION_SETNULL = "SetNULL";
    private static final String OPTION_SPLITSUBENTRIES = "SplitSubEntries";
    /**
     * Both the model field name and the property name matched case-insensitively in
     * propertyChanged; its values are compared against "new" and "override" elsewhere.
     */
    private static final String IMPORTTYPE = "importtype";
    private static final String IMPORTPLUGIN = "ImportPlugin";
    //内部字段名key
    private static final String FILEPATH = "filepath";
    private static final String BTN_CLOSE_TIPS = "btnclosetips";
    private static final String FLEX_UPDATE_TIP = "updatetipspanel";

    //分布式缓存
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public void initialize() {
        // These keys are the ones dispatched by click; the three upload controls are wired
        // separately below because they raise upload events, not clicks.
        this.addClickListeners("btnok","btndownload",BTNRESETFILE,BTNIMGZIPDELETE,BTNATTZIPDELETE,BTN_CLOSE_TIPS);
        Image label = this.getControl("btnupload");
        Vector imgZipImageLabel = this.getControl(BTNIMGZIP);
        Vector attZipImageLabel = this.getControl(BTNATTZIP);
        // All three upload controls share this plugin as listener, so beforeUpload and upload tell
        // the data file, image zip and attachment zip apart by control key.
        label.addUploadListener(this);
        imgZipImageLabel.addUploadListener(this);
        attZipImageLabel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every panel that follows upload is hidden at first; upload and validZip reveal them step
        // by step, and the update tip stays hidden until a non-new import type is chosen.
        this.getView().setVisible(Boolean.FALSE, FILEPANEL,FLEXPANELAPTIP,FLEXPANELAPIMGZIP,FLEXAPIMGSUCCEED,FLEXPANELAPATTZIP,FLEXAPATTSUCCEED,FLEX_UPDATE_TIP);
        // ImportStartData is supplied through a callback, so both the title and the combo set-up
        // run inside it with the same instance.
        ImportStartData.getInstance(this, importStartData -> {
            Label title = this.getControl("title");
            //不同语言，导入标题适配不同
            if(Lang.en_US == RequestContext.get().getLang()){
                // Under English the list name gets two leading non-breaking spaces; every other
                // language shows it unpadded.
                title.setText("&nbsp;&nbsp;" + importStartData.getCustomParamData().getListName());
            } else{
                title.setText(importStartData.getCustomParamData().getListName());
            }
            init(importStartData);
        });
    }

    private void init(ImportStartData importStartData) {
        // Resolved from BillFormId; for a query entity the metadata lookup below needs the
        // underlying entity name instead.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(importStartData.getCustomParamData().getBillFormId());

        String entityFormId = importStartData.getCustomParamData().getBillFormId();

        if (entityType instanceof QueryEntityType) {
            entityFormId = ((QueryEntityType)entityType).getEntityName();
        }

        List<ComboItem> keyfieldItems = importStartData.getKeyfieldItems();

        // Match-field options are built from metadata only when the start data brought none;
        // supplied items are used as given and only sorted.
        if (keyfieldItems.isEmpty()) {
            //获取所有字段名称，后面用来比较以获取正确的屏蔽名称
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityFormId, MetaCategory.Entity), MetaCategory.Entity);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            Map<String, String> entityMap = new HashMap<>(entityItems.size());
            //放入实体标识为的匹配
            entityItems.forEach(item -> entityMap.put(item.getKey(), item.getName().getLocaleValue()));

            //前端实现部分字段屏蔽
            Set<String> itemSet = ImportPluginUtils.getOverrideFields(entityItems);
            this.getPageCache().put("EntityMetadata", JSON.toJSONString(entityMap));

            for (IDataEntityProperty p : entityType.getProperties()) {
                if (itemSet.contains(p.getName())){
                    keyfieldItems.add(new ComboItem(p.getDisplayName(), p.getName()));
                }
            }

            // The primary key option is inserted at index 0 under the localized label from
            // resource ImportStartForm_2, and sortKeyfieldItems keeps it first because it has the
            // highest weight.
            if (entityType.getPrimaryKey() != null) {
                keyfieldItems.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "ImportStartForm_2", "imsc-dmw-platform", new Object[0])), entityType.getPrimaryKey().getName()));
            }
        }

        if (!keyfieldItems.isEmpty()) {
            this.sortKeyfieldItems(keyfieldItems, entityType);
            ComboEdit combo = this.getControl("keyfields");
            combo.setComboItems(keyfieldItems);
        }

        // A new-data import matches nothing, so the rule combo is disabled from the start.
        if (importStartData.getImportTypeEnum() == ImportStartData.ImportStartTypeEnum.NEW) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"keyfields"});
        }

        // Resolved before the lock step because getKeyFields may add "keyfields" to the lock keys,
        // which the next line then disables.
        String keyFields = this.getKeyFields(importStartData, entityFormId);
        //锁定字段不可编辑
        this.getView().setEnable(Boolean.FALSE, importStartData.getLockKeys().toArray(new String[0]));
        // Setting importtype here fires propertyChanged, which sets the tip text and stores the
        // type back into ImportStartData.
        this.getModel().setValue("importtype", importStartData.getImportTypeEnum().getType());
        // For NEW the combo is cleared even when key fields were found; propertyChanged restores
        // them from ImportStartData if the user later switches to an update type.
        if (importStartData.getImportTypeEnum() == ImportStartData.ImportStartTypeEnum.NEW) {
            this.getModel().setValue("keyfields", null);
        } else {
            this.getModel().setValue("keyfields", keyFields);
        }
    }

    /**
     * Uses the caller's key fields when present, otherwise the bill parameter's unique keys; in
     * the fallback case the field control is marked FORM_BILLPARAM, the value saved for later
     * restore, and "keyfields" locked once (guarded against adding it twice). Returns null or
     * blank when neither source has a value.
     */
    private String getKeyFields(ImportStartData importStartData, String entityFormId) {
        String keyFields = importStartData.getKeyfields();
        if (StringUtils.isBlank(keyFields)) {
            keyFields = getBillUniqueKeys(entityFormId);
            if (StringUtils.isNotBlank(keyFields)) {
                importStartData.setFieldControl(ImportStartData.ImportStartFieldControlEnum.FORM_BILLPARAM);
                importStartData.setKeyfieldsFromBillParam(keyFields);
                if (!importStartData.getLockKeys().contains("keyfields")) {
                    importStartData.getLockKeys().add("keyfields");
                }
            }
        }

        return keyFields;
    }

    /**
     * Weights the primary key 10, the main organization field 9 and "billno" 8; all others weigh
     * 0.
     */
    private void sortKeyfieldItems(List<ComboItem> keyfieldItems, MainEntityType entityType) {
        Map<String, Integer> sortMap = new HashMap<>();
        String pk = entityType.getPrimaryKey().getName();
        sortMap.put(pk, 10);
        sortMap.put("billno", 8);
        if (entityType.getMainOrg() != null) {
            sortMap.put(entityType.getMainOrg(), 9);
        }

        // Sorts by descending weight, e.g. [billno, name, id, org] becomes [id, org, billno,
        // name]; Collections.sort is stable, so zero-weight items keep their original relative
        // order.
        Collections.sort(keyfieldItems, (o1, o2) -> {
            String v1 = o1.getValue();
            String v2 = o2.getValue();
            return sortMap.getOrDefault(v2, 0) - sortMap.getOrDefault(v1, 0);
        });
    }

    /**
     * Only importtype changes are handled; switching type saves or restores the match rule so a
     * user can move between new and update modes without losing the chosen fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs outside the ImportStartData callback, so the tip text changes even before the start
        // data is obtained.
        setImportStartTypeTip(e);
        ImportStartData.getInstance(this, (importStartData) -> {
            String propertyName = e.getProperty().getName();
            if (IMPORTTYPE.equalsIgnoreCase(propertyName)) {
                String keyfields = (String)this.getModel().getValue("keyfields");
                String importtype = (String)this.getModel().getValue(propertyName);
                ImportStartData.ImportStartTypeEnum importStartTypeEnum = ImportStartData.ImportStartTypeEnum.getEnum(importtype);
                importStartData.setImportTypeEnum(importStartTypeEnum);
                // The current rule is saved into ImportStartData before the model value is
                // cleared, so a later switch back to an update type can restore it.
                if (ImportStartData.ImportStartTypeEnum.NEW == importStartTypeEnum) {
                    importStartData.setKeyfields(keyfields);
                    this.getModel().setValue("keyfields", null);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"keyfields"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_UPDATE_TIP});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_UPDATE_TIP});
                    // Fallback order for the restored rule: current model value, then the value
                    // saved on the switch to NEW, then the bill-parameter unique keys.
                    if (StringUtils.isBlank(keyfields)) {
                        keyfields = importStartData.getKeyfields();
                    }

                    if (StringUtils.isBlank(keyfields)) {
                        keyfields = importStartData.getKeyfieldsFromBillParam();
                    }

                    this.getModel().setValue("keyfields", keyfields);
                    // Bill-parameter rules are always locked; business-set rules are locked only
                    // when lock keys list "keyfields"; in every other case the user may edit the
                    // combo.
                    if (ImportStartData.ImportStartFieldControlEnum.FORM_BILLPARAM == importStartData.getFieldControl()) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{"keyfields"});
                    } else if (ImportStartData.ImportStartFieldControlEnum.FORM_BUSINESS == importStartData.getFieldControl() && importStartData.getLockKeys() != null && !importStartData.getLockKeys().isEmpty() && importStartData.getLockKeys().contains("keyfields")) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{"keyfields"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{"keyfields"});
                    }
                }
            }

        });
    }

    /**
     * Maps each of the three known import types to its localized tip; any other value leaves the
     * current tip unchanged.
     */
    private void setImportStartTypeTip(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (IMPORTTYPE.equalsIgnoreCase(propertyName)) {
            String importType = String.valueOf(this.getModel().getValue(propertyName));
            if (ImportStartData.ImportStartTypeEnum.NEW.getType().equals(importType)) {
                updateTipContent(ResManager.loadKDString("导入时在系统中添加全新的数据。", "ImportStartForm_13", "imsc-dmw-platform", new Object[0]));
            }

            if (ImportStartData.ImportStartTypeEnum.OVERRIDE.getType().equals(importType)) {
                updateTipContent(ResManager.loadKDString("导入时根据数据替换规则的唯一值定义的匹配字段，做唯一性匹配，匹配系统中已存在的唯一一条数据，对其进行数据更新。", "ImportStartForm_14", "imsc-dmw-platform", new Object[0]));
            }

            if (ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(importType)) {
                updateTipContent(ResManager.loadKDString("导入时先根据更新规则，匹配系统中已存在的数据进行更新，未匹配到的数据，按添加新数据逻辑执行。", "ImportStartForm_15", "imsc-dmw-platform", new Object[0]));
            }
        }

    }

    //更新提示文字
    private void updateTipContent(String content) {
        // The text is pushed as control metadata: "labelap" receives {"tips": {"content": text}},
        // which replaces the tip content shown on the client.
        Map<String, Object> controlMap = new HashMap(16);
        Map<String, Object> contentMap = new HashMap(16);
        contentMap.put("content", content);
        controlMap.put("tips", contentMap);
        this.getView().updateControlMetadata("labelap", controlMap);
    }

    /**
     * Every click first builds the same permission request from the show parameter's custom
     * params; only OK and download actually validate it.
     */
    @Override
    public void click(EventObject evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();
        String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
        // MainOrgIds arrives as a JSON array string of longs; when blank an empty list is passed
        // instead of parsing.
        ImportPermissionParam.Buidler importPermissionParamBuidler = (new ImportPermissionParam.Buidler()).setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList(0)).setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId")).setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId")).setOperateName((String)currShowParameter.getCustomParam("OperateName")).setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        String url;
        String imgZipUrl;
        String attZipUrl;
        switch(((Control)evt.getSource()).getKey()) {
            case "btnok":
                try {
                    // On denial the failure is shown and a no-permission log written; no file
                    // checks run.
                    if (!this.validatePermission(importPermissionParamBuidler.build())) {
                        this.doFailCheckRight(result);
                        this.createNoPermissionOperationLog(result);
                        return;
                    }

                    // Any KDBizException from checkAndReturnUrl, such as a missing file or rule,
                    // lands in the catch below, which logs a failed start and shows the message.
                    url = this.checkAndReturnUrl();//1.检查文件路径
                    imgZipUrl = this.returnImgZipUrl();//2.图片压缩包路径
                    attZipUrl = this.returnAttZipUrl();//3.附件压缩包路径
                    // When checkToImportNow returns false because a confirm dialog was opened or
                    // import is blocked, importing is left to confirmCallBack, yet the start is
                    // still logged as successful here.
                    if(this.checkToImportNow()){
                        this.importData(url,imgZipUrl,attZipUrl);
                    }
                    this.createOperationLogByStart(true);
                    break;
                } catch (KDBizException e) {
                    this.createOperationLogByStart(false);
                    this.getView().showErrorNotification(e.getMessage());
                    break;
                }
            // The finally block logs the download click as failed unless the template form was
            // actually shown, including the early returns.
            case "btndownload":
                Boolean success = Boolean.FALSE;

                try {
                    if (!this.validatePermission(importPermissionParamBuidler.build())) {
                        this.doFailCheckRight(result);
                        return;
                    }

                    String billFormId = (String)currShowParameter.getCustomParam("BillFormId");
                    if (StringUtils.isBlank(billFormId)) {
                        this.getView().showMessage(ResManager.loadKDString("不支持的类型", "ImportStartForm_6", "imsc-dmw-platform", new Object[0]));
                        return;
                    }

                    // Opens the standard template download form modally, passing the bill, bill
                    // type, import plugin and operation key of this import.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("bos_downloadtemplate");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam("BillFormId", billFormId);
                    showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
                    showParameter.setCustomParam("ImportPlugin", this.getImportPlugin(currShowParameter));
                    showParameter.setCustomParam("TemplateType", "IMPT");
                    showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
                    showParameter.setCustomParam("OperateKey", currShowParameter.getCustomParam("OperateKey"));
                    this.getView().showForm(showParameter);
                    success = Boolean.TRUE;
                } finally {
                    this.createOperationLogByDownload(success);
                }

                return;
            case BTNRESETFILE:
                // With no zip uploaded the Excel file is reset at once; otherwise the user must
                // confirm, since resetExcelFile also removes both zips.
                if (StringUtils.isEmpty(this.getModel().getValue(FILEPATHIMGZIP).toString()) && StringUtils.isEmpty(this.getModel().getValue(FILEPATHATTZIP).toString())) {
                    this.resetExcelFile();
                } else {
                    String msg = ResManager.loadKDString("删除Excel文件，将同时删除图片/附件资源包，确认是否继续？", "ImportStartForm_37", "imsc-dmw-platform");
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTNRESETFILE, (IConfirmCallBack) this));
                }
                return;
            case BTNIMGZIPDELETE:
                this.delImgZip();
                return;
            case BTNATTZIPDELETE:
                this.delAttZip();
                return;
            // Only hides the update-type tip panel; no model data changes.
            case BTN_CLOSE_TIPS:
                this.getView().setVisible(Boolean.FALSE, FLEX_UPDATE_TIP);
            default:
                return;
        }
    }

    /**
     * Deletes the uploaded data file and both zips from the file service when the page closes, so
     * abandoned uploads are removed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String filePath = this.getModel().getValue(FILEPATH).toString();
        String filePathImgZip = this.getModel().getValue(FILEPATHIMGZIP).toString();
        String filePathAttZip = this.getModel().getValue(FILEPATHATTZIP).toString();
        FileHandlerUtil.tryDelFile(filePath);
        FileHandlerUtil.tryDelFile(filePathImgZip);
        FileHandlerUtil.tryDelFile(filePathAttZip);
    }

    //重新上传流程
    private void resetExcelFile() {
        // A zip still uploading, marked by the page-cache flags set in beforeUpload and removed in
        // upload, blocks the reset with guidance text; the attachment check wins when both are
        // set.
        if(StringUtils.isNotEmpty(this.getPageCache().get("uoloading_btnattzip"))){
            this.getView().showErrorNotification(ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型、无上传文件权限”等不允许上传压缩包的提示，采取对应操作：1.如果出现不允许上传压缩包的提示，请联系管理员授予上传文件权限或重新打开导入数据界面，然后重传新的压缩包。2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。","ImportStartForm_40","imsc-dmw-platform"));
            return;
        }else if(StringUtils.isNotEmpty(this.getPageCache().get("uoloading_btnimgzip"))){
            this.getView().showErrorNotification(ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型”等不允许上传压缩包的提示，采取对应操作：1.如果出现不允许上传压缩包的提示，请重新打开导入数据界面，然后重传新的压缩包。2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。","ImportStartForm_41","imsc-dmw-platform"));
            return;
        }

        //如果图片/附件压缩包路径不为空，则同步删除图片/附件压缩包
        if(StringUtils.isNotBlank(this.getModel().getValue(FILEPATHIMGZIP))){
            this.delImgZip();
        }
        if(StringUtils.isNotBlank(this.getModel().getValue(FILEPATHATTZIP))){
            this.delAttZip();
        }
        // Clearing filename and filepath makes checkAndReturnUrl reject OK until a new file is
        // uploaded.
        FileHandlerUtil.tryDelFile(this.getModel().getValue(FILEPATH).toString());
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        // Returns the layout to the initial upload panel with every post-upload panel hidden.
        this.getView().setVisible(Boolean.FALSE, FILEPANELUPLOADSUCCESS,FLEXAPIMGSUCCEED,FLEXPANELAPIMGZIP,FLEXPANELAPATTZIP,FLEXAPATTSUCCEED,FLEXPANELAPTIP);
        this.getView().setVisible(Boolean.TRUE, "uploadpanel");
    }

    //删除图片压缩包
    private void delImgZip(){
        // Deletes the stored image zip, clears its name and path, and swaps the success panel back
        // to the upload panel; delAttZip does the same for attachments.
        FileHandlerUtil.tryDelFile(this.getModel().getValue(FILEPATHIMGZIP).toString());
        this.getModel().setValue(TEXTZIPFILENAME, "");
        this.getModel().setValue(FILEPATHIMGZIP,"");
        this.getView().setVisible(Boolean.TRUE, FLEXPANELAPIMGZIP);
        this.getView().setVisible(Boolean.FALSE, FLEXAPIMGSUCCEED);
    }

    //删除附件压缩包
    private void delAttZip(){
        FileHandlerUtil.tryDelFile(this.getModel().getValue(FILEPATHATTZIP).toString());
        this.getModel().setValue(TEXTZIPFILENAMEATT, "");
        this.getModel().setValue(FILEPATHATTZIP,"");
        this.getView().setVisible(Boolean.TRUE, FLEXPANELAPATTZIP);
        this.getView().setVisible(Boolean.FALSE, FLEXAPATTSUCCEED);
    }

    //检查是否能够导入
    private boolean checkToImportNow() {
        // entryid and collectid are cast straight to long, so these custom params must be present
        // and long-typed for this check to run.
        long entryId = (long)this.getView().getFormShowParameter().getCustomParam("entryid");
        long projectDetailId = (long)this.getView().getFormShowParameter().getCustomParam("collectid");
        // ImportUtil.checkCanImport decides from the collect detail and entry whether importing is
        // allowed now; on false nothing else is checked.
        boolean canImport = ImportUtil.checkCanImport(this.getView(), projectDetailId, entryId);
        if(!canImport){
            return false;
        }

        // Same upload-in-progress guard as in resetExcelFile, so import cannot start while a zip
        // is still uploading.
        if(StringUtils.isNotEmpty(this.getPageCache().get("uoloading_btnattzip"))){
            this.getView().showErrorNotification(ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型、无上传文件权限”等不允许上传压缩包的提示，采取对应操作：1.如果出现不允许上传压缩包的提示，请联系管理员授予上传文件权限或重新打开导入数据界面，然后重传新的压缩包。2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。","ImportStartForm_40","imsc-dmw-platform"));
            return false;
        }else if(StringUtils.isNotEmpty(this.getPageCache().get("uoloading_btnimgzip"))){
            this.getView().showErrorNotification(ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型”等不允许上传压缩包的提示，采取对应操作：1.如果出现不允许上传压缩包的提示，请重新打开导入数据界面，然后重传新的压缩包。2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。","ImportStartForm_41","imsc-dmw-platform"));
            return false;
        }

        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        IPageCache cache = this.getView().getPageCache();
        String importtype = (String)this.getModel().getValue(IMPORTTYPE);
        // EntryHasNoId, when set in the page cache, names the entity whose template lacks entry
        // ids and is inserted into the confirm message.
        String entryHasNoId = cache.get("EntryHasNoId");
        boolean overrideEntry = Boolean.parseBoolean(cache.get(OPTION_OVERRIDEENTRY));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String)currShowParameter.getCustomParam("BillFormId"));
        // Confirmation is needed only for update types on non-query entities when OverrideEntry is
        // on or entries lack ids; OverrideEntry takes priority in choosing the message.
        if(!StringUtils.equals("new", importtype) && (overrideEntry || StringUtils.isNotBlank(entryHasNoId)) && !(entityType instanceof QueryEntityType)){
            String msg = overrideEntry ? ResManager.loadKDString("已开启 #OverrideEntry 关键字，更新模式下，匹配到的单据将覆盖所有分录，是否确认？", "ImportStartForm_4", "imsc-dmw-platform", new Object[0]) : String.format(ResManager.loadKDString("更新模式下，由于导入模板的%s实体不包含分录id，将执行分录新增，是否确认？", "ImportStartForm_5", "imsc-dmw-platform", new Object[0]), entryHasNoId);
            // The callback id "ImportConfirmCallBack" is not checked by confirmCallBack; any Yes
            // answer other than the reset confirmation starts the import there.
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("ImportConfirmCallBack", (IConfirmCallBack) this));
            return false;
        }
        return true;
    }

    //UploadForm 上传操作日志
    private void createOpLogAndDelFileByUpload(boolean status, String url) {
        // A failed upload also deletes the file from the file service; a successful one keeps it.
        if (status) {
            // The logged name is the part after the last '/' (char code 47): ".../tmp/data.xlsx"
            // gives "data.xlsx"; a URL with no '/' is used whole, since lastIndexOf returns -1 and
            // substring starts at 0.
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpName(), String.format(ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpDescFormat(), url.substring(url.lastIndexOf(47) + 1)));
        } else {
            FileHandlerUtil.tryDelFile(url);
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpName(), String.format(ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpDescFormat(), url.substring(url.lastIndexOf(47) + 1)));
        }

    }

    //StartForm 开始导入操作日志
    private void createOperationLogByStart(boolean status) {
        // Writes the import-start success or failure entry against BillFormId using the
        // operation's fixed description format.
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpName(), ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpName(), ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormat());
        }

    }

    //操作日志
    private void createNoPermissionOperationLog(OperationResult result) {
        // All validation error messages are joined with no separator into one description for the
        // no-permission log entry.
        List<ValidateResult> errList = result.getValidateResult().getValidateErrors();
        StringBuilder sb = new StringBuilder();

        for (ValidateResult errResult : errList) {
            for (IOperateInfo errInfo : errResult.getAllErrorInfo()) {
                sb.append(errInfo.getMessage());
            }
        }

        String errorTips = sb.toString();
        ImportOperationLog.getInstance().createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_NOPERMISSION_FAIL.getOpName(), errorTips);
    }

    //DownloadForm 下载操作日志
    private void createOperationLogByDownload(Boolean success) {
        // Unlike the start and upload logs, this overload is called without the view.
        if (success) {
            ImportOperationLog.getInstance().createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_SUCCESS.getOpName(), ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_FAIL.getOpName(), ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_FAIL.getOpDescFormat());
        }

    }

    /**
     * Handles both confirm dialogs raised by this page: the Excel reset and the update-mode import
     * confirmation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        if (messageBoxClosedEvent.getCallBackId().equals(BTNRESETFILE) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.resetExcelFile();
            return;
        }

        // A No on the reset dialog also ends here, because only the Yes case of BTNRESETFILE
        // returned above.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The file path and rule are checked again because the model may have changed while the
        // dialog was open; this call is not wrapped in a catch as in click.
        String url = this.checkAndReturnUrl();//1.检查文件路径
        String imgZipUrl = this.returnImgZipUrl();//2.图片压缩包路径
        String attZipUrl = this.returnAttZipUrl();//3.附件压缩包路径
        this.importData(url,imgZipUrl,attZipUrl);
    }

    //检查上传的数据文件路径是否为空
    private String checkAndReturnUrl() {
        // Requires a file for every type and a selected rule for any type other than "new"; both
        // failures are KDBizException with localized text.
        String url = (String)this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传数据文件后操作。", "ImportStartForm_7", "imsc-dmw-platform", new Object[0]));
        } else {
            if (!"new".equals(this.getModel().getValue(IMPORTTYPE))) {
                Object matchingRules = this.getModel().getValue("keyfields");
                if (StringUtils.isBlank(matchingRules)) {
                    throw new KDBizException(ResManager.loadKDString("请选择匹配规则。", "ImportStartForm_8", "imsc-dmw-platform", new Object[0]));
                }
            }
        }
        return url;
    }

    //返回图片压缩包路径
    private String returnImgZipUrl(){
        return (String) this.getModel().getValue(FILEPATHIMGZIP);
    }

    //返回附件压缩包路径
    private String returnAttZipUrl(){
        return (String)this.getModel().getValue(FILEPATHATTZIP);
    }

    //组装参数&&导入数据
    private void importData(String url, String imgZipUrl, String attZipUrl) {
        // Runs inside the ImportStartData callback so bill id, list name and service app come from
        // the same start data that built this page.
        ImportStartData.getInstance(this, (importStartData) -> {
            //获取自定义参数
            long entryId = CommonUtils.getLongCustomParamValue(this.getView(), "entryid");
            long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectid");
            // 设置采集单正在导入
            ProjectAllBaseUtil.setDataStatusToImporting(entryId, collectId);

            FormShowParameter showCurrentParam;
            //当前界面参数
            IFormView view = this.getView();
            showCurrentParam = view.getFormShowParameter();

            //得到数据建模的操作按钮
            Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(importStartData.getCustomParamData().getBillFormId()).getEntityTypeId());
            FormShowParameter showParameter = new FormShowParameter();
            //导入进度界面的标识
            showParameter.setFormId("dmw_datacollect_importing");
            //inCurrentForm代表在当前位置显现打开界面
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            Map<String, Object> params = new HashMap<>(16);
            String importType = (String)this.getModel().getValue(IMPORTTYPE);
            params.put("Type", importType);
            // Match fields and OverrideEntry are passed only for update types;
            // ForUpdateMultiLangFields only for "override", not for "overridenew".
            if (!"new".equals(importType)) {
                //若不是新增，添加匹配规则的字段
                params.put(OPTION_KEYFIELDS, this.getModel().getValue("keyfields"));
                if ("override".equals(importType)) {
                    //若是更新，则添加参数中的加多语言
                    params.put("ForUpdateMultiLangFields", view.getPageCache().get("ForUpdateMultiLangFields"));
                }
                //再次添加OverideEntry
                params.put(OPTION_OVERRIDEENTRY, view.getPageCache().get(OPTION_OVERRIDEENTRY));
            }
            //根据输入的参数，加入字段数据
            params.put(OPTION_SETNULL, view.getPageCache().get(OPTION_SETNULL));
            //加入参数
            params.put(OPTION_SPLITSUBENTRIES, view.getPageCache().get(OPTION_SPLITSUBENTRIES));
            // Remaining entries pass the permission context, the bill, the file and zip URLs and
            // the plugin through unchanged, so the progress form can repeat the same checks and
            // locate every file.
            params.put("ServiceAppId", importStartData.getCustomParamData().getServiceAppId());
            params.put("CheckRightAppId", importStartData.getCustomParamData().getCheckrightappid());
            params.put("BillFormId", importStartData.getCustomParamData().getBillFormId());
            params.put("listName", importStartData.getCustomParamData().getListName());
            // ops.getSave() is read without a null check, so the entity's operations must be
            // defined for this bill.
            params.put("OpSave", ops.getSave());
            params.put("Url", url);
            params.put("imgZipUrl",imgZipUrl);
            params.put("attZipUrl", attZipUrl);
            params.put(IMPORTPLUGIN, this.getImportPlugin(showCurrentParam));
            params.put("OperateKey", showCurrentParam.getCustomParam("OperateKey"));
            params.put("OperateName", showCurrentParam.getCustomParam("OperateName"));
            params.put("RealPermissionEntityId", showCurrentParam.getCustomParam("RealPermissionEntityId"));
            params.put("PermissionItemId", showCurrentParam.getCustomParam("PermissionItemId"));
            params.put("MainOrgIds", showCurrentParam.getCustomParam("MainOrgIds"));
            // 放自定义参数
            params.put("entryid", entryId);
            params.put("collectid", collectId);
            // StdImportLoggerHelper creates the import log record now and its id travels with the
            // params.
            params.put("logId", StdImportLoggerHelper.createImportLog(importStartData.getCustomParamData().getListName(),
                    importStartData.getCustomParamData().getBillFormId()));
            showParameter.setCustomParams(params);
            // Inheriting the parent page id and close callback lets whoever opened this page
            // receive the progress form's close result.
            showParameter.setParentPageId(showCurrentParam.getParentPageId());
            showParameter.setCloseCallBack(showCurrentParam.getCloseCallBack());
            view.showForm(showParameter);
        });
    }

    /**
     * An explicit ImportPlugin custom param wins; otherwise the first entry in "plugins" whose
     * Enabled is Boolean.TRUE supplies its ClassName. With neither, the blank or null param value
     * is returned.
     */
    private String getImportPlugin(FormShowParameter showParam) {
        String pluginName = (String)showParam.getCustomParam(IMPORTPLUGIN);
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List)showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String)p.get("ClassName");
                    }
                }
            }
        }

        return pluginName;
    }

    /**
     * Checks permission and marks the upload as in progress before the client sends the file.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();
        String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = (new ImportPermissionParam.Buidler()).setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList(0)).setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId")).setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId")).setOperateName((String)currShowParameter.getCustomParam("OperateName")).setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        //校验权限
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            // On denial the client gets action "beforeUploadResult" with status 0 and the failure
            // is shown; the flags below are still set afterwards.
            Map<String, Integer> param = new HashMap(1);
            param.put("status", 0);
            this.getView().getService(IClientViewProxy.class).addAction("beforeUploadResult", param);
            this.doFailCheckRight(result);
        }

        // The key is the control that raised the event: "btnupload", BTNIMGZIP or BTNATTZIP.
        String uploadKey = ((Control)evt.getSource()).getKey();
        // 如果不是附件压缩包上传，则加锁
        if (!StringUtils.equals(uploadKey, BTNATTZIP)){
            // Key "import_<BillFormId>_<pageId>" is written with value "true" and timeout argument
            // 10000 for the data file and image zip, not for the attachment zip.
            redisCache.put("import_" + currShowParameter.getCustomParam("BillFormId") + "_" + currShowParameter.getPageId(), "true", 10000);
        }
        //如果是附件或者图片上传包，上传中 pagecache标签
        if(StringUtils.equals(uploadKey,BTNATTZIP)){
            // These flags block reset and import until upload removes them.
            this.getPageCache().put("uoloading_btnattzip","true");
        }
        if(StringUtils.equals(uploadKey,BTNIMGZIP)){
            this.getPageCache().put("uoloading_btnimgzip","true");
        }


    }

    /**
     * Clears in-progress flags, then validates the uploaded file by kind; only the first URL of
     * the event is used.
     */
    @Override
    public void upload(UploadEvent uploadEvent) {
        String uploadKey = ((Control)uploadEvent.getSource()).getKey();
        //附件压缩包上传完成
        if(StringUtils.equals(uploadKey,BTNATTZIP)){
            this.getPageCache().remove("uoloading_btnattzip");
        }
        //图片压缩包上传完成
        if(StringUtils.equals(uploadKey,BTNIMGZIP)){
            this.getPageCache().remove("uoloading_btnimgzip");
        }
        //若是上传数据文件
        if(StringUtils.equals(uploadKey,"btnupload")){
            // A new data file upload clears both zip flags, so a stalled zip upload cannot keep
            // blocking the page.
            this.getPageCache().remove("uoloading_btnattzip");
            this.getPageCache().remove("uoloading_btnimgzip");
        }

        // With no URL nothing further happens, and panels and model stay as they were.
        Object[] urls = uploadEvent.getUrls();
        String callbackKey = uploadEvent.getCallbackKey();
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            //如果是附件压缩包，进行安全校验
            if (callbackKey.equals(BTNATTZIP)){
                this.validZip(url, FileTypeEnum.ATTACHMENT);
            }else if(callbackKey.equals(BTNIMGZIP)) {
                //如果是图片压缩包，进行安全校验
                this.validZip(url, FileTypeEnum.IMAGE);
            }else if("btnupload".equals(callbackKey)){
                // The stream is decoded by the file-import extension before parsing, and
                // try-with-resources closes it on every path.
                FileService service = FileServiceFactory.getAttachmentFileService();
                try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url,  service.getInputStream(url))) {
                    ExcelDataChecker excelDataChecker = new ExcelDataChecker(this.getView(), in);
                    excelDataChecker.doCheck();
                    // Captured before the entity check so the field list is available once parsing
                    // succeeds.
                    this.allFieldNumber = excelDataChecker.getAllFieldNumber();
                    // A workbook that is not for this entity is thrown as KDBizException and
                    // handled by the catch below with the format error tip.
                    if (!excelDataChecker.isRightEntity()) {
                        throw new KDBizException(ExcelDataChecker.getExcelFormatErrorTips());
                    }

                    // A sheet with headers but no data rows is rejected, and the file is deleted
                    // by the failure log.
                    if (!excelDataChecker.hasDataRow()) {
                        this.createOpLogAndDelFileByUpload(false, url);
                        view.showErrorNotification(ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "ImportStartForm_16", "imsc-dmw-platform", new Object[0]));
                        this.afterUploadFail();
                        return;
                    }

                    Map<String, String> tipsInfo = new HashMap(2);
                    // validSensitiveFields fills tipsInfo on failure; a title makes a message box,
                    // otherwise only the content goes to an error notification.
                    if (!excelDataChecker.validSensitiveFields(tipsInfo)) {
                        String title = tipsInfo.getOrDefault("title", "");
                        String content = tipsInfo.getOrDefault("content", "");
                        if (StringUtils.isNotEmpty(title)) {
                            view.showMessage(title, content, MessageTypes.Default);
                        } else {
                            view.showErrorNotification(content);
                        }

                        this.createOpLogAndDelFileByUpload(false, url);
                        this.afterUploadFail();
                        return;
                    }
                } catch (KDBizException e) {
                    // A KDBizException whose error code is "ValidFile", compared
                    // case-insensitively, is treated as an accepted file: it is logged as a
                    // success and processing continues to the success path below, which logs
                    // again.
                    ErrorCode code = e.getErrorCode();
                    if (code != null && "ValidFile".equalsIgnoreCase(code.getCode())) {
                        this.createOpLogAndDelFileByUpload(true, url);
                    } else {
                        view.showErrorNotification(e.getMessage());
                        this.createOpLogAndDelFileByUpload(false, url);
                        this.afterUploadFail();
                        return;
                    }
                } catch (Exception e) {
                    // Any other exception, such as a corrupt workbook, is logged and shown as the
                    // generic format tip.
                    this.createOpLogAndDelFileByUpload(false, url);
                    log.error(e);
                    view.showErrorNotification(ExcelDataChecker.getExcelFormatErrorTips());
                    this.afterUploadFail();
                    return;
                }

                // Reached only when every check passed or the "ValidFile" code was raised; the
                // upload panel is swapped for the file panel.
                this.createOpLogAndDelFileByUpload(true, url);
                view.setVisible(Boolean.TRUE, new String[]{"filepanel", "filepaneluploadsuccess"});
                view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
                IDataModel model = this.getModel();
                // The filename is the text after the last '/', e.g. ".../x/2024.xlsx" gives
                // "2024.xlsx"; filepath keeps the full URL for import and deletion.
                model.setValue("filename", url.substring(url.lastIndexOf(47) + 1));
                model.setValue("filepath", url);

                // Zip panels appear only when the parsed columns include picture fields or
                // attachment fields or panels; otherwise the tip panel explains that none is
                // needed.
                Boolean hasImgProp = this.hasImgProp();
                if(hasImgProp){
                    view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAPIMGZIP});
                }
                Boolean hasAttPropOrPanel = this.hasAttPropOrPanel();
                if(hasAttPropOrPanel){
                    view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAPATTZIP});
                }
                if(hasImgProp == false && hasAttPropOrPanel == false){
                    view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAPTIP});
                }
            }
        }
    }

    /**
     * Disabling OK is the only state change on failure; no shown code here enables it again.
     */
    private void afterUploadFail() {
        this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
    }

   //压缩包接入安全校验
    private void validZip(String url,FileTypeEnum fileTypeEnum){
        // On success the zip URL and name are stored and the success panel replaces the upload
        // panel; on any error the model keeps its previous zip values.
        try{
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url,  service.getInputStream(url));
            // The buffer size is the stream's available() plus one, so even a zero report yields a
            // valid buffer size of 1.
            BufferedInputStream buffInputStream = new BufferedInputStream(in, in.available() + 1);
            this.checkZipFile(buffInputStream, fileTypeEnum);
            IFormView view = this.getView();
            if(fileTypeEnum == FileTypeEnum.ATTACHMENT){
                view.setVisible(Boolean.FALSE, new String[]{FLEXPANELAPATTZIP});
                this.getModel().setValue(FILEPATHATTZIP,url);
                view.getModel().setValue(TEXTZIPFILENAMEATT, url.substring(url.lastIndexOf(47) + 1));
                view.setVisible(Boolean.TRUE, new String[]{FLEXAPATTSUCCEED});
            }else{
                view.setVisible(Boolean.FALSE, new String[]{FLEXPANELAPIMGZIP});
                this.getModel().setValue(FILEPATHIMGZIP,url);
                view.getModel().setValue(TEXTZIPFILENAME, url.substring(url.lastIndexOf(47) + 1));
                view.setVisible(Boolean.TRUE, new String[]{FLEXAPIMGSUCCEED});
            }
        }catch(Exception e){
            // KDBizException texts from checkZipFile, such as a folder or non-image entry, are
            // shown as-is; other errors get the generic zip parse message.
            log.error("excelSecurityVerification create BufferedInputStream error is " + e);
            if(e instanceof KDBizException){
                KDBizException kdBizException = (KDBizException)e;
                this.getView().showErrorNotification(kdBizException.getMessage());
                return;
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("压缩包解析异常，请查看日志分析","ImportStartForm_36","imsc-dmw-platform"));
            }

        }
    }

    /**
     * 通过遍历zip压缩包的文件名称，对文件进行校验
     * 1、文件夹不允许有；
     * 2、图片只允许有图片的格式文件；
     */
    private void checkZipFile(BufferedInputStream in,FileTypeEnum fileTypeEnum) throws IOException {
        // Entry names are decoded as GBK, so archives whose names use that encoding can be listed.
        try (ZipInputStream zipIn = new ZipInputStream(in, Charset.forName("GBK"))) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            // An archive with no readable entry, such as an empty zip or a non-zip file, is
            // rejected with the parse message.
            if(null == zipEntry){
                throw new KDBizException(ResManager.loadKDString("压缩包解析异常，请查看日志分析","ImportStartForm_36","imsc-dmw-platform"));
            }
            while (null != zipEntry) {
                // A directory entry rejects the whole archive, whichever zip type is checked.
                if(zipEntry.isDirectory()){
                    if(FileTypeEnum.IMAGE == fileTypeEnum){
                        throw new KDBizException(ResManager.loadKDString("图片压缩包内含有文件夹，请重新上传图片压缩包。","ImportStartForm_34","imsc-dmw-platform"));
                    }else{
                        throw new KDBizException(ResManager.loadKDString("附件压缩包内含有文件夹，请重新上传附件压缩包。","ImportStartForm_39","imsc-dmw-platform"));
                    }
                }
                // Only image zips check extensions; attachment zips accept any file name.
                if(fileTypeEnum == FileTypeEnum.IMAGE && !this.isImgName(zipEntry.getName())){
                        throw new KDBizException(String.format(ResManager.loadKDString("检测到%s文件不属于图片字段允许上传类型，请重新上传图片压缩包。","ImportStartForm_35","imsc-dmw-platform"),zipEntry.getName()));
                }
                zipEntry = zipIn.getNextEntry();
            }
        } finally {
            // Closing the passed stream again is harmless after try-with-resources has closed the
            // ZipInputStream wrapping it.
            in.close();
        }
    }

    //校验文件名是否是图片后缀名
    private boolean isImgName(String name){
        // Case-insensitive suffix match under Locale.ROOT: "PHOTO.JPG" matches ".jpg", while
        // "a.webp" or "jpg" with no dot does not.
        for (String imgName : imgNameArrs) {
            if (name.toLowerCase(Locale.ROOT).endsWith(imgName)) {
                return true;
            }
        }
        return false;
    }

    //校验是否有图片类型的属性
    private Boolean hasImgProp(){
        //获取当前单据实体标识
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        // Each parsed column key is looked up among all entity fields; unknown keys give null and
        // are skipped by instanceof.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        for (String field : allFieldNumber.values()) {
            IDataEntityProperty typeField = entityType.getAllFields().get(field);
            if (typeField instanceof PictureProp) {
                return true;
            }
        }
        return false;
    }

    //校验是否有附件类型的属性
    private Boolean hasAttPropOrPanel(){
        //获取当前单据实体标识
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        // Attachment panels are taken from the bill's form layout; they count only when a parsed
        // column key equals the panel key.
        List<AttachmentPanelAp> attachmentPanelAps = ImpExpAttachmentUtil.getAttachmentPanelAps(billFormId);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);

        //判断实体属性中是否有附件类型字段
        for (String field : allFieldNumber.values()) {
            // Attachment fields are checked first; the panel loop runs only when no column is an
            // attachment field.
            IDataEntityProperty typeField = entityType.getAllFields().get(field);
            if (typeField instanceof AttachmentProp) {
                return true;
            }
        }
        //判断面板中是否存在附件面板
        for (AttachmentPanelAp attachmentPanelAp : attachmentPanelAps) {
            // containsValue scans every map value for each panel, fine for the small column sets
            // of one template.
            if (allFieldNumber.containsValue(attachmentPanelAp.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "billuniquekeys" from the bill parameter; returns null when the bill has no parameter
     * object.
     */
    private String getBillUniqueKeys(String billFormId) {
        DynamicObject obj = ParameterReader.getBillParameter(billFormId);
        return obj != null ? obj.getString("billuniquekeys") : null;
    }
}
