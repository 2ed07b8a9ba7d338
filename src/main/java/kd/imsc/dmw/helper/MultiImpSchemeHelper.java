/*
 * Moves import schemes between database records and a portable zip file. Export loads a scheme and
 * builds a JSON config holding base info, field mappings, and the template name with its MD5. It
 * reverses the config's bytes, wraps them in marker bytes, zips them with the template file, and
 * caches the zip as a temporary URL. Import reads such a zip from the temp file cache, unwraps the
 * config, runs a scheme checker over it and the other entries, and re-caches the template for the
 * listener. executeSchemeDataImport then turns the listener's strings back into a saved scheme
 * through executeSchemeSaveOperation.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.zip.ZipFile;
import kd.imsc.dmw.engine.multiimport.model.EntryObjectFieldModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeBaseInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.checker.DataCheckerBuilderFactory;
import kd.imsc.dmw.helper.checker.IDataChecker;
import kd.imsc.dmw.helper.checker.SchemeImportChecker;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.ImptFileUtils;
import kd.imsc.dmw.utils.ObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.dmw.utils.TimeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * <h1>方案导入帮助类</h1>
 */
public class MultiImpSchemeHelper {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private MultiImpSchemeHelper() {

    }

    private final static Log logger = LogFactory.getLog(MultiImpSchemeHelper.class);
    /**
     * 方案配置文件内容的键
     */
    public static final String BASE = "b";
    /**
     * buildSchemeConfigFormat writes these keys as the top-level fields of the config JSON, and
     * importMultiImpScheme reads them back by the same names.
     */
    public static final String MAPPING = "m";
    public static final String TEMPLATE = "t";
    /**
     * 模板信息常量
     */
    public static final String TEMPLATE_NAME = "t_n";
    public static final String SCHEMEDETAILNAME = "d";
    public static final String SCHEMEDETAILFILENAME_FORMAT = "sch";
    /**
     * The exact zip entry name of the config file. Export writes the config under this name, and
     * import treats only an entry with exactly this name as the config.
     */
    public static final String SCHEMEDETAILFILENAME = "d.sch";
    /**
     * Marker bytes placed before the reversed config. parseSchemeConfigFormat only skips as many
     * bytes as this array holds, so its length is what matters when reading.
     */
    private static final byte[] SCHEME_HEADER = "FESFESFESAFSEFEAFEASEFSEFSEF".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SCHEME_TAIL = "FSDFSDASFSFSDADFASDFEFESFSDFE".getBytes(StandardCharsets.UTF_8);

    static {
        // Reverses both marker arrays in place once, at class load. From then on, build and parse
        // both use the reversed arrays, and their lengths are unchanged.
        ObjectUtils.reverseArray(SCHEME_HEADER);
        ObjectUtils.reverseArray(SCHEME_TAIL);
    }

    /**
     * 方案选择导入单据字段需要转成name用
     */
    private static final Map<String, String> ENTRY_FIELDS_ID_NAMES = new HashMap<>();

    static {
        // Each pair maps a task entry property that holds field ids to the property that receives
        // their captions. setEntryObjectPropName reads the key property and writes the value
        // property.
        ENTRY_FIELDS_ID_NAMES.put("replacekeyfield", "replacekeyword"); //内码替换字段
    }

    /**
     * Rebuilds a task's entry rows from a scheme. It clears the old rows, adds one task row per
     * scheme row, copies the listed properties onto it, and fills derived caption and sheet
     * values. A scheme with no entry rows leaves the task with no rows.
     */
    public static void createEntryByScheme(DynamicObject schemeDynObj, DynamicObjectCollection taskEntryEntity) {
        for (DynamicObject entry : taskEntryEntity) {
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            subEntryEntity.clear();
        }
        // Each row's subentry collection is cleared before the parent rows are dropped, so no
        // detail rows stay attached to removed rows.
        taskEntryEntity.clear();

        DynamicObjectCollection schemeEntry = schemeDynObj.getDynamicObjectCollection("entryentity");
        // This sorts the scheme's own collection in place by the importcode of each row's target. Task
        // rows get seq numbers starting at 1 in that order.
        schemeEntry.sort(Comparator.comparing(entry -> DynamicObjectUtils.getString(entry, "billentity.importcode")));
        // Sequence numbers restart at 1 on every call, so a rebuilt task has no gaps. For example,
        // three scheme rows give seq values 1, 2 and 3.
        int seq = 1;
        for (DynamicObject se : schemeEntry) {
            DynamicObject entry = taskEntryEntity.addNew();
            entry.set("seq", seq++);
            // Every new row starts in the SAVE execution status, whatever state the previous rows
            // of the task were in.
            entry.set("execstatus", MultiImpTaskEntryStatusEnum.SAVE.getStatus());
            copyEntryFromScheme(se, entry, "billentity");
            copyEntryFromScheme(se, entry, "sourcesheet");
            copyEntryFromScheme(se, entry, "importtype");
            copyEntryFromScheme(se, entry, "relpropname");
            copyEntryFromScheme(se, entry, "replacekeyfield");
            // Detail rows are not shared with the scheme: copyEntryFromScheme creates new rows in
            // the task's own collection.
            copyEntryFromScheme(se, entry, "subentryentity");

            // Both helpers read properties copied above (billentity, replacekeyfield,
            // sourcesheet), so they must run after the copies.
            setEntryObjectPropName(entry);
            setEntrySourceSheet(entry);
        }
    }

    /**
     * Sets one property on the task row to the value read from the scheme row. The subentryentity
     * property is the exception: each scheme detail row becomes a new row in the task's own
     * collection, filled field by field through recursive calls. A null scalar value is set as
     * null.
     */
    private static void copyEntryFromScheme(DynamicObject schemeEntry, DynamicObject taskEntry, String prop) {
        Object propValue = schemeEntry.get(prop);
        if ("subentryentity".equals(prop)) {
            DynamicObjectCollection schemeDetails = (DynamicObjectCollection) propValue;
            DynamicObjectCollection taskDetails = taskEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject sd : schemeDetails) {
                DynamicObject td = taskDetails.addNew();
                copyEntryFromScheme(sd, td, "stdpartname");
                copyEntryFromScheme(sd, td, "fieldname");
                copyEntryFromScheme(sd, td, "fieldnumber");
                copyEntryFromScheme(sd, td, "mustinput");
                copyEntryFromScheme(sd, td, "textfield");
                copyEntryFromScheme(sd, td, "selectvalue");
                copyEntryFromScheme(sd, td, "formuladesc");
                copyEntryFromScheme(sd, td, "formula");
                copyEntryFromScheme(sd, td, "formula_tag");
            }
            // The task's own collection is set back onto itself, so the final set call below works
            // the same for both branches.
            propValue = taskDetails;
        }
        taskEntry.set(prop, propValue);
    }

    /**
     * 设置，回填选择单据字段name
     *
     * @param taskEntry
     */
    private static void setEntryObjectPropName(DynamicObject taskEntry) {

        // Fresh models are built on every call from the static map, so no id or name state carries
        // over from one task row to the next.
        List<EntryObjectFieldModel> entryObjectFields = ENTRY_FIELDS_ID_NAMES.entrySet().stream()
                .map(f -> new EntryObjectFieldModel(f.getKey(), f.getValue())).collect(Collectors.toList());
        DynamicObject srcBillEntity = taskEntry.getDynamicObject("billentity");
        // With no billentity, the entity number is null. setPropFullCaption then returns early,
        // and the loop below writes whatever name value the model already holds.
        String billEntityNumber = srcBillEntity == null ? null : srcBillEntity.getString("target_formid");
        entryObjectFields.forEach(f -> f.setIdValue(taskEntry.getString(f.getIdKey())));

        setPropFullCaption(billEntityNumber, entryObjectFields);

        for (EntryObjectFieldModel entryField : entryObjectFields) {
            taskEntry.set(entryField.getNameKey(), entryField.getNameValue());
        }
    }

    /**
     * Fills sourcesheetview only when sourcesheet contains a comma. Commas become spaces and the
     * ends are trimmed. For example, "S1,S2," becomes "S1 S2 " and then "S1 S2". A value without a
     * comma leaves sourcesheetview untouched.
     */
    private static void setEntrySourceSheet(DynamicObject taskEntry) {
        String sourceSheet = taskEntry.getString("sourcesheet");
        if (StringUtils.isNotEmpty(sourceSheet)) {
            if (sourceSheet.contains(",")) { // 逗号用空格代替
                sourceSheet = sourceSheet.replace(',', ' ');
                sourceSheet = sourceSheet.trim();
                taskEntry.set("sourcesheetview", sourceSheet);
            }
        }
    }

    /**
     * A null or empty id list returns an empty list without querying. Otherwise, records are
     * loaded by id using the dmw_impscheme entity type, and the list holds whatever the load
     * returns, in that order.
     */
    public static List<DynamicObject> getSchemeById(List<Long> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return new ArrayList<>(0);
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeIds.toArray(),
                EntityMetadataCache.getDataEntityType("dmw_impscheme"));
        return Stream.of(schemes).collect(Collectors.toList());
    }

    /**
     * Fills each model's name value with the captions of its field ids. All split ids from models
     * with a non-empty id value are gathered first. If the entity number is empty or no ids were
     * gathered, the method returns without touching any model.
     */
    public static void setPropFullCaption(String entityNumber, List<EntryObjectFieldModel> entryFields) {
        List<String> propKeys = CollectionUtils.isEmpty(entryFields) ? null : entryFields.stream()
                .filter(f -> StringUtils.isNotEmpty(f.getIdValue()))
                .flatMap(f -> Arrays.stream(f.getSplittedIdValues()))
                .collect(Collectors.toList());
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(propKeys)) {
            return;
        }

        List<FieldMappingModel> fieldsMapping = TemplateMappingHelper.getFormFieldsMapping(entityNumber);
        // A form with no field mappings also leaves every model's name value unchanged.
        if (fieldsMapping == null || fieldsMapping.isEmpty()) {
            return;
        }

        // Mappings without a caption are dropped, which also keeps null captions away from
        // Collectors.toMap, which rejects null values. When two mappings share an id, the later
        // caption wins instead of raising a duplicate-key error.
        Map<String, String> idNameMap = fieldsMapping.stream().filter(f -> StringUtils.isNotEmpty(f.getStdFieldName()))
                .collect(Collectors.toMap(FieldMappingModel::getStdFieldId,
                        FieldMappingModel::getStdFieldName,
                        (v1, v2) -> v2));
        for (EntryObjectFieldModel entryField : entryFields) {
            String[] fieldKeys = entryField.getSplittedIdValues();
            String nameJointer = entryField.getNameDelimiter();
            // Ids with no caption are skipped, and the rest are joined with the model's delimiter.
            // For example, ids a, x and b, where only a→A and b→B are known and the delimiter is
            // ",", give "A,B". If no id is known, the result is "".
            String nameValue = Arrays.stream(fieldKeys)
                    .map(idNameMap::get).filter(StringUtils::isNotEmpty)
                    .reduce((n1, n2) -> String.join(nameJointer, n1, n2))
                    .orElse("");
            entryField.setNameValue(nameValue);
        }
    }

    /**
     * Opens the dmw_scheme_import form as a modal dialog. Whatever the dialog returns reaches the
     * caller only through the supplied close callback.
     */
    public static void openMultiImportScheme(IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_scheme_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCaption(ResManager.loadKDString("导入方案", "MultiImpSchemeHelper_0", "imsc-dmw-platform"));
        view.showForm(showParameter);
    }

    /**
     * 方案导入接口
     */

    public static void importMultiImpScheme(String url, IImportStepListener listener) throws DmwImptException {

        // Both the cache URL and the listener are required; without either, import stops with
        // error code 101 before anything is read.
        if (StringUtils.isEmpty(url) || listener == null) {
            throw new DmwImptException(ResManager.loadKDString("方案导入失败，附件或者导入过程监听器为空。",
                    "MultiImpSchemeHelper_1", "imsc-dmw-platform"), 101);
        }

        listener.step(ResManager.loadKDString("开始导入方案", "MultiImpSchemeHelper_2", "imsc-dmw-platform"), true);
        JSONObject schemeObj = null;
        // Holds the content of every zip entry except the config, keyed by entry name. It is later
        // passed to the checker and used to find the template.
        Map<String, byte[]> byteMap = new HashMap<>(16);

        // The zip is read from the temporary file cache, and GBK is used to decode entry names, so
        // names written in that charset match correctly.
        try (InputStream inputStream = CacheFactory.getCommonCacheFactory()
                .getTempFileCache().getInputStream(url);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"))) {
            listener.step(ResManager.loadKDString("导入方案完成，开始解压方案",
                    "MultiImpSchemeHelper_3", "imsc-dmw-platform"), true);
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                // The current entry's content is read before the next getNextEntry call, which is
                // what lets every entry, including the config, be captured.
                byte[] contentBytes = ImptFileUtils.getZipFileContent(zipInputStream);
                // If several entries are named d.sch, each one is parsed and the last one wins. A
                // config entry is never added to byteMap.
                if (SCHEMEDETAILFILENAME.equals(name)) {
                    listener.step(ResManager.loadKDString("解压文件完成，开始解析方案",
                            "MultiImpSchemeHelper_4", "imsc-dmw-platform"), true);
                    schemeObj = parseSchemeConfigFormat(contentBytes);
                    continue;
                }
                byteMap.put(name, contentBytes);
            }
        } catch (IOException ioException) {
            listener.fail(ResManager.loadKDString("附件解析失败，无法获取附件流。",
                    "MultiImpSchemeHelper_5", "imsc-dmw-platform"));
            // On a stream error the listener is told of the failure and the method returns, so
            // success is never reported.
            return;
        }

        // A zip without a d.sch entry is reported through listener.fail rather than thrown.
        if (schemeObj == null) {
            listener.fail(String.format(
                    ResManager.loadKDString("附件解析失败，无方案文件信息[%1$s]。",
                            "MultiImpSchemeHelper_15", "imsc-dmw-platform"), SCHEMEDETAILFILENAME));
        } else {
            listener.step(ResManager.loadKDString("解析方案完成，开始校验方案是否被修改",
                    "MultiImpSchemeHelper_6", "imsc-dmw-platform"), true);
            IDataChecker checker = DataCheckerBuilderFactory
                    .getDataCheckerWithClassName(SchemeImportChecker.class.getName());
            // The checker receives the parsed config together with the bytes of every other entry.
            // The surrounding step messages describe this as checking whether the scheme was
            // changed.
            checker.dataCheck(Tuple.create(schemeObj, byteMap));
            listener.step(ResManager.loadKDString("校验方案完成",
                    "MultiImpSchemeHelper_7", "imsc-dmw-platform"), true);

            // 模板文件名称、模板关联信息
            JSONObject template = schemeObj.getJSONObject(TEMPLATE);
            // The template file name is stored under t_n inside the template object. byteMap must
            // hold an entry with that exact name for the lookups below.
            String tName = template.getString(TEMPLATE_NAME);

            int length = byteMap.get(tName).length;
            // The template bytes are cached again under their own name with a lifetime argument of
            // 900, giving a new URL that is independent of the uploaded zip.
            String tUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(tName, byteMap.get(tName), 900);
            Map<String, Object> urlMap = new HashMap<>(3);
            urlMap.put("url", tUrl);
            urlMap.put("name", tName);
            urlMap.put("size", length);
            // The listener receives the base and mapping sections as JSON strings. The url, name
            // and size map is passed as a Base64 serialization.
            listener.success(schemeObj.getJSONObject(BASE).toJSONString(), schemeObj.getJSONObject(MAPPING).toJSONString(), SerializationUtils.serializeToBase64(urlMap));
        }
    } // importMultiImpScheme

    /**
     * Exports one scheme as a cached zip and returns its temporary URL. Missing base info, a
     * missing attachment map, or empty mappings each raise DmwImptException with code 1001 before
     * any file is created.
     */
    public static String exportMultiImpScheme(long schemeId) throws DmwImptException, IOException {

        // 1 获取方案信息
        DynamicObject schemeDyObj = BusinessDataServiceHelper.loadSingle(schemeId, "dmw_impscheme");
        ViewSchemeBaseInfoModel infoModel = SchemeDataPackageTransHelper.schemeDetailBaseInfoParse(schemeId, schemeDyObj);

        if (infoModel == null) {
            throw new DmwImptException(ResManager.loadKDString("导出方案失败，获取方案基本信息异常。",
                    "MultiImpSchemeHelper_8", "imsc-dmw-platform"), 1001);
        }

        Map<String, Object> attachMap = infoModel.getAttachMap();
        if (attachMap == null || attachMap.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("导出方案失败，获取方案附件信息异常。",
                    "MultiImpSchemeHelper_9", "imsc-dmw-platform"), 1001);
        }

        Map<String, ViewSchemeMappingInfoModel> mappingInfoModelMap = SchemeDataPackageTransHelper.getSchemeMappingInfoModelMap(schemeDyObj, true);
        if (mappingInfoModelMap == null || mappingInfoModelMap.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("导出方案失败，获取方案明细异常。",
                    "MultiImpSchemeHelper_10", "imsc-dmw-platform"), 1001);
        }

        // 合成zip文件名称
        String schemeFileName = String.format("%s_%s.zip", schemeDyObj.getString("number"), TimeUtils.getDateFormat());
        // The user id, scheme id and current milliseconds make the working directory distinct for
        // each export call.
        String dirName = String.format("export_%s_%s_%s", UserServiceHelper.getCurrentUserId(), schemeId, System.currentTimeMillis());
        File tempDir = ImptFileUtils.createTempDir(dirName);

        String schemeUrl;
        String schemeFilePath = tempDir.getAbsolutePath() + File.separator + SCHEMEDETAILFILENAME;
        String schemeZipPath = tempDir.getAbsoluteFile() + File.separator + schemeFileName;

        // The config file lives in the same temp directory as the zip, so the finally block
        // removes both.
        File schemeFile = ImptFileUtils.createFile(schemeFilePath);

        try (FileOutputStream fileOutputStream = new FileOutputStream(schemeFile)) {

            // 2、组织数据
            File templateFile = MultiImpAttachmentHelper.downloadFileWithFileName((String) attachMap.get("url"), tempDir, (String) attachMap.get("name"));
            // A download that yields no file aborts the export, and the finally block still
            // removes the temp directory.
            if (templateFile == null) {
                throw new DmwImptException(ResManager.loadKDString("导出方案失败，获取方案附件信息异常",
                        "MultiImpSchemeHelper_16", "imsc-dmw-platform"), 1001);
            }

            // The MD5 of the downloaded template goes into the config under the template's file
            // name, next to t_n, for the import checker to compare against.
            String fileMd5 = ImptFileUtils.getFileMd5(templateFile);
            byte[] detailBytes = buildSchemeConfigFormat(infoModel, mappingInfoModelMap, templateFile.getName(), fileMd5);

            // 3 写入方案文件信息/模板文件信息
            IOUtils.write(detailBytes, fileOutputStream);

            // 4 生成zip文件
            ZipFile zip = new ZipFile(schemeZipPath);
            // The zip holds exactly two files, the template and d.sch, matching what
            // importMultiImpScheme expects to find.
            zip.addFile(templateFile);
            zip.addFile(schemeFile);
            // 5 上传缓存，设置外链
            try (FileInputStream stream = new FileInputStream(zip.getFile())) {
                // The zip is cached with a lifetime argument of 120. The input stream closes
                // before the finally block deletes the directory, and the returned URL points into
                // the cache, not to the deleted file.
                schemeUrl = CacheFactory.getCommonCacheFactory()
                        .getTempFileCache().saveAsUrl(schemeFileName, stream, 120);
            }
        } finally {
            // Runs on success and on failure, so no export files remain on disk after the call.
            FileUtils.deleteDirectory(tempDir);
        }
        return schemeUrl;
    } // exportMultiImpScheme

    /**
     * 组装方案数据
     */
    private static byte[] buildSchemeConfigFormat(ViewSchemeBaseInfoModel infoModel, Map<String, ViewSchemeMappingInfoModel> mappingInfoModelMap, String fileName, String fileMd5) {

        // Replaces the caller's attach map with an empty one before serializing. This mutates the
        // passed model and keeps the attachment URL and name out of the base JSON.
        infoModel.setAttachMap(new HashMap<>(1));
        JSONObject detailObj = new JSONObject()
                .fluentPut(BASE, infoModel.toSchemeJson()) // 基本信息
                .fluentPut(MAPPING, mappingInfoModelMap)   // 映射关系
                .fluentPut(TEMPLATE, new JSONObject().fluentPut(TEMPLATE_NAME, fileName).fluentPut(fileName, fileMd5)); // md5摘要

        // Layout is header, then the reversed UTF-8 JSON, then tail. For example, the JSON {} is
        // written as the header bytes, then the two bytes '}' '{', then the tail bytes.
        byte[] bytes = detailObj.toJSONString().getBytes(StandardCharsets.UTF_8);
        ObjectUtils.reverseArray(bytes);
        byte[] tarBytes = new byte[bytes.length + SCHEME_HEADER.length + SCHEME_TAIL.length];
        int desPos = 0;
        System.arraycopy(SCHEME_HEADER, 0, tarBytes, desPos, SCHEME_HEADER.length);
        desPos += SCHEME_HEADER.length;
        System.arraycopy(bytes, 0, tarBytes, desPos, bytes.length);
        desPos += bytes.length;
        System.arraycopy(SCHEME_TAIL, 0, tarBytes, desPos, SCHEME_TAIL.length);

        return tarBytes;
    }

    /**
     * 解析附件压缩包内的配置文件
     */
    private static JSONObject parseSchemeConfigFormat(byte[] contentBytes) throws DmwImptException {
        try {
            // The payload length is the content length minus both marker lengths, and only the
            // header is skipped by offset. Content shorter than the two markers gives a negative
            // size, which the catch turns into DmwImptException.
            byte[] tarBytes = new byte[contentBytes.length - SCHEME_HEADER.length - SCHEME_TAIL.length];
            System.arraycopy(contentBytes, SCHEME_HEADER.length, tarBytes, 0, tarBytes.length);
            // Reversing a second time restores the JSON's original byte order, undoing the
            // reversal made in buildSchemeConfigFormat.
            ObjectUtils.reverseArray(tarBytes);
            return JSON.parseObject(new String(tarBytes, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new DmwImptException(ResManager.loadKDString("解析导入方案文件失败，文件可能存在修改或者文件过期。",
                    "MultiImpSchemeHelper_11", "imsc-dmw-platform"), exception, 1001);
        }
    }

    /**
     * Saves a scheme record built from the guide data and, when urlMap is given, uploads the
     * template and attaches it. A null details object, or any exception inside the try, ends in a
     * KDBizException with a generic message; exceptions in the try are logged first.
     */
    public static OperationResult executeSchemeSaveOperation(DynamicObject baseInfoDyObj, long schemeFid, OperationStatus operation, Map<String, Object> urlMap, String tempInfoStr, Map<String, DynamicObject> schemeFieldMappingConfig) {
        DynamicObject detailsData = SchemeDataPackageTransHelper.guideToDetails(baseInfoDyObj, schemeFieldMappingConfig, tempInfoStr, schemeFid, operation);
        if (detailsData == null) {
            throw new KDBizException(ResManager.loadKDString("发生业务异常 ，请联系管理员排查处理。",
                    "MultiImpSchemeHelper_12", "imsc-dmw-platform"));
        }
        try {
            String path = null;
            String entityNum = "";
            // With no urlMap there is no upload path and entityNum stays empty, so the guide save,
            // template re-read and attachment steps are all skipped.
            if (urlMap != null) {
                String url = String.valueOf(urlMap.get("url"));
                String fileName = String.valueOf(urlMap.get("name"));
                path = CopyFileHelper.uploadFile(url, fileName);
                // A missing entityNum key becomes the string "null", which never matches the guide
                // entity number below.
                entityNum = String.valueOf(urlMap.get("entityNum"));
            }

            // Only calls from the guide entity get this extra plain save, which runs before the
            // save operation below.
            if ("dmw_importschemeguide".equals(entityNum)) {
                SaveServiceHelper.save(new DynamicObject[]{detailsData});
            }

            if (urlMap != null && tempInfoStr != null && !tempInfoStr.isEmpty()) {
                ImportTemplateReadInfoModel infoModel = JSON.parseObject(tempInfoStr, ImportTemplateReadInfoModel.class);
                if (!CommonUtils.isNull(infoModel.getSheetTemplateMap())) {
                    // Only the first list from the sheet map's iterator is examined, and its first
                    // field must exist. A missing sheet number or name on that field triggers a
                    // full re-read of the template from the cached URL.
                    List<ExcelFieldInfoModel> list = infoModel.getSheetTemplateMap().values().iterator().next();
                    if (StringUtil.isEmpty(list.get(0).getSheetNumber()) || StringUtil.isEmpty(list.get(0).getSheetName())) {
                        String url = String.valueOf(urlMap.get("url"));
                        infoModel = MulImportCheckerProxy.parseTemplateInfoByUrlWithAttachFileCache(url, 0);
                        if (infoModel != null) {
                            detailsData.set("modelinfo_tag", infoModel.toString());
                        }
                    }
                }
            }
            // The scheme is saved through the dmw_impscheme save operation with default options,
            // and its result is returned to the caller.
            OperationResult operationResult =
                    SaveServiceHelper.saveOperate("dmw_impscheme", new DynamicObject[]{detailsData}, OperateOption.create());
            // For an edit, attachments are processed only after a successful save; for any other
            // status, including null, they are processed even when the save failed.
            if (path != null && (operationResult.isSuccess() || !OperationStatus.EDIT.equals(operation))) {
                if (operation != null && OperationStatus.EDIT.equals(operation)) {//编辑时先删除原附件
                    // Old attachments are matched by finterid equal to the record id as a string,
                    // so the new upload replaces them rather than adding to them.
                    DeleteServiceHelper.delete("bos_attachment",
                            new QFilter[]{new QFilter("finterid", "=", String.valueOf(detailsData.get("id")))});
                }
                // The caller's map is changed: its url now points to the uploaded path, which is
                // what handleFilePackage and the attachment upload read.
                urlMap.put("url", path);
                SchemeDataPackageTransHelper.handleFilePackage(urlMap, detailsData);
                AttachmentServiceHelper.upload("dmw_impscheme", detailsData.get("id"), "attachmentpanelap", Collections.singletonList(urlMap));
                BillFileMappingWriter.syncWriteFileBillMapping(path);
            }
            // Attachment handling above runs before this check and is skipped for a failed edit.
            // A failed new save that still has an assigned id has its record deleted.
            if (!operationResult.isSuccess() && !OperationStatus.EDIT.equals(operation)
                    && detailsData.getLong("id") > 0L) {
                DeleteServiceHelper.delete(detailsData.getDataEntityType(),
                        new Object[]{detailsData.getLong("id")});
            }
            return operationResult;
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(ResManager.loadKDString("发生业务异常 ，请联系管理员排查处理。",
                    "MultiImpSchemeHelper_12", "imsc-dmw-platform"));
        }
    }

    /**
     * Recreates a scheme from the strings produced by importMultiImpScheme. Missing input, or a
     * cached template file that no longer exists, raises DmwImptException with code 3001.
     */
    public static OperationResult executeSchemeDataImport(String baseInfo, String mapInfo, Map<String, Object> urlMap) throws DmwImptException {
        if (StringUtils.isEmpty(baseInfo) || StringUtils.isEmpty(mapInfo) || urlMap == null) {
            throw new DmwImptException(ResManager.loadKDString("导入方案失败，请重试。",
                    "MultiImpSchemeHelper_13", "imsc-dmw-platform"), 3001);
        }

        // The not-exists exception thrown inside the try is caught by the block below and rethrown
        // with the same message and code. A non-string url value fails the cast and ends the same
        // way.
        try {
            boolean exists = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .exists((String) urlMap.get("url"));
            if (!exists) {
                throw new DmwImptException(ResManager.loadKDString("导入方案失败，方案模板Excel已失效请重新导入。",
                        "MultiImpSchemeHelper_14", "imsc-dmw-platform"), 3001);
            }
        } catch (Exception exception) {
            throw new DmwImptException(ResManager.loadKDString("导入方案失败，方案模板Excel已失效请重新导入。",
                    "MultiImpSchemeHelper_14", "imsc-dmw-platform"), exception, 3001);
        }

        JSONObject baseInfoObj = JSON.parseObject(baseInfo);
        JSONObject mapInfoObj = JSON.parseObject(mapInfo);

        // 构造单据信息实体
        ViewSchemeBaseInfoModel baseInfoModel = parseViewSchemeBaseInfoModel(baseInfoObj);
        Map<String, ViewSchemeMappingInfoModel> infoModelMap =
                parseViewSchemeMappingInfoModel(mapInfoObj);

        // The base record and the per-target detail records are built separately, then combined
        // inside executeSchemeSaveOperation.
        DynamicObject baseInfoDyObj = SchemeDataPackageTransHelper.schemeDetailBaseInfoToDyObj(baseInfoModel);
        Map<String, DynamicObject> targetMapDetailMap = SchemeDataPackageTransHelper.buildSchemeMapToDyCollection(infoModelMap);

        // Import always creates a new scheme: id 0 with ADDNEW. The base info's template info is
        // used as the template description to check.
        return executeSchemeSaveOperation(baseInfoDyObj, 0L, OperationStatus.ADDNEW, urlMap,
                baseInfoModel.getTemplateInfo(), targetMapDetailMap);
    }

    /**
     * 构造单据信息实体
     */
    private static ViewSchemeBaseInfoModel parseViewSchemeBaseInfoModel(JSONObject schemeBaseObj) {
        // Fields are bound by fastjson from the JSON keys onto the model's properties.
        return schemeBaseObj.toJavaObject(ViewSchemeBaseInfoModel.class);
    }

    /**
     * 构造单据映射关系对象
     */
    private static Map<String, ViewSchemeMappingInfoModel> parseViewSchemeMappingInfoModel(JSONObject schemeMappingObj) {

        // A null or empty mapping section gives an empty map, so the save proceeds with no detail
        // rows from it.
        if (schemeMappingObj == null || schemeMappingObj.isEmpty()) {
            return new HashMap<>(1);
        }
        Set<String> keySet = schemeMappingObj.keySet();
        Map<String, ViewSchemeMappingInfoModel> infoModelMap = new HashMap<>(keySet.size());

        for (String key : keySet) {
            // Each top-level key, a target entity key, maps to its own mapping model, and the keys
            // are kept exactly as written in the config.
            infoModelMap.put(key, schemeMappingObj.getJSONObject(key).toJavaObject(ViewSchemeMappingInfoModel.class));
        }
        return infoModelMap;
    }


}
