/*
 * Copies a source bill's first attachment into a target page's attachment cache, resolves
 * attachment URLs to input streams, downloads stored attachments to local files, uploads a file
 * found by URL onto a target bill, and checks an import file against a scheme template.
 * copyAttachmentToPage runs three steps in order: getSrcEntityAttachment, then
 * getAttachmentInputStreamFromUrl, then createDestTempFileFromSrcAttachment. The page cache entry
 * under "TampAttCache" plus the page id is the shared state; it holds a JSON map from panel key to
 * a list of attachment maps. getAttachmentInputStreamFromUrl and the download methods use
 * getAttachmentRelativePath to turn a URL into a file-service path.
 */
package kd.imsc.dmw.helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.imsc.dmw.consts.AttachmentConst;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.ImptFileUtils;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * 文件上传控件附件处理帮助类
 * </p>
 *
 */
public class MultiImpAttachmentHelper {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(MultiImpAttachmentHelper.class);


    /**
     * <p>
     * 将某个单据的附件复制到目标页面的附件缓存
     * </p>
     *
     * @param srcEntityNumber    源实体
     * @param srcPkValue         源实体主键值
     * @param srcAttachmentPanel 源附件面板
     * @param destEntityNumber   目标实体
     * @param destAttachmentPanel 目标附件面板
     * @param destView           目标视图
     * @return 目标模板展示数据
     * @throws KDBizException 业务异常
     */
    public static Map<String, Object> copyAttachmentToPage(String srcEntityNumber, Object srcPkValue, String srcAttachmentPanel,
                                                           String destEntityNumber, String destAttachmentPanel, IFormView destView) throws KDBizException {
        // With no target view there is no page cache, so an empty map is returned and nothing is
        // read or written.
        if (destView == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> attachmentCache = new HashMap<>(1);
        // 查询附件缓存
        String pageId = destView.getPageId();
        IPageCache pageCache = destView.getPageCache();
        // The same key is read here and written again at the end, so every panel of one page
        // shares a single cached JSON map.
        String attachmentPageCacheKey = "TampAttCache" + pageId;
        String attachmentCachedString = pageCache.get(attachmentPageCacheKey);
        if (StringUtils.isNotEmpty(attachmentCachedString)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cache = SerializationUtils.fromJsonString(attachmentCachedString, Map.class);
            attachmentCache = cache;
            // 如果已经上传附件了，那么先删除缓存
            attachmentCache.remove(destAttachmentPanel);
            pageCache.put(attachmentPageCacheKey, SerializationUtils.toJsonString(attachmentCache));
        }

        // 1.查找并获取源单源附件面板附件流
        MultiImpAttachmentInfo srcAttachment = getSrcEntityAttachment(srcEntityNumber, srcPkValue, srcAttachmentPanel);
        if (srcAttachment == null) {
            return new HashMap<>(0);
        }
        // 2.创建目标单目标附件面板临时文件对象
        List<Map<String, Object>> destAttachmentList = new ArrayList<>();
        Map<String, Object> destTempFile = new HashMap<>(0);
        // try-with-resources keeps the stream open until the temp file cache has read it inside
        // createDestTempFileFromSrcAttachment. A null stream leaves the list empty, so the panel
        // is cached with an empty list.
        try (InputStream in = getAttachmentInputStreamFromUrl(srcAttachment.getUrl())) {
            // 2.1 文件流不为空创建目标临时文件对象
            if (in != null) {
                destTempFile = createDestTempFileFromSrcAttachment(destEntityNumber, in, srcAttachment);
                destAttachmentList.add(destTempFile);
            }
        } catch (Exception e) {
            logger.error(e);
            // On any failure the error is logged and the panel stays removed from the cache. The
            // returned map is empty unless the temp file entry was already built.
            return destTempFile;
        }
        // 3.附件写入缓存
        attachmentCache.put(destAttachmentPanel, destAttachmentList);
        // 保存最新的附件数据到缓存
        pageCache.put(attachmentPageCacheKey, SerializationUtils.toJsonString(attachmentCache));

        // Returns the single cached entry, or an empty map when the stream was null.
        return destTempFile;
    }

    /**
     * <p>
     * 通过附件Url获取附件流
     * </p>
     *
     * @param url 附件url
     * @return 附件流
     */
    public static InputStream getAttachmentInputStreamFromUrl(String url) {
        // A null or empty URL yields null. Callers test for null before they read.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            // 已上传
            if (url.contains("tempfile/download.do?configKey")) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            } else {
                return FileServiceFactory.getAttachmentFileService().getInputStream(getAttachmentRelativePath(url));
            }
        } catch (Exception e) {
            // Failures are logged and turned into a null stream, so a caller cannot tell an
            // unreadable URL from a missing one.
            logger.error(e);
        }
        return null;
    }

    /**
     * 下载文件
     *
     * @param url 文件URL
     * @throws Exception 异常
     */
    public static File downloadFile(String url, String fileName, String fileFormat) throws Exception {
        // If any of the three arguments is empty, the method returns null before it creates a
        // directory or file.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(fileFormat)) {
            return null;
        }
        String relPath = getAttachmentRelativePath(url);
        // The pattern ends in milliseconds padded to at least two digits. For a user id of 42 the
        // directory becomes "42_" followed by the date-time digits and the milliseconds, so it
        // differs per user and per millisecond.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date());
        String dir = String.format("%d_%s", UserServiceHelper.getCurrentUserId(), timeStamp);
        // The suffix gets its leading dot here. For example, fileFormat "xlsx" becomes ".xlsx".
        File targetFile = ImptFileUtils.createTempFile(dir, fileName, String.format(".%s", fileFormat));
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            FileServiceFactory.getAttachmentFileService().download(relPath, fos, "imsc-dmw");
        } catch (Exception e) {
            // Every download error reaches the caller as an IOException that wraps the cause.
            throw new IOException(e);
        }
        return targetFile;
    }

    /**
     * 下载文件
     *
     * @param url 文件URL
     * @throws IOException 异常
     */
    public static File downloadFileWithFileName(String url, File dir, String fileName) throws IOException {
        // The directory must already exist; this method does not create it and returns null
        // instead.
        if (StringUtils.isEmpty(url) || dir == null || !dir.exists() || StringUtils.isEmpty(fileName)) {
            return null;
        }

        // FileOutputStream replaces any existing file of the same name in that directory.
        File targetFile = new File(dir.getAbsolutePath() + File.separator + fileName);

        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            String relPath = getAttachmentRelativePath(url);
            FileServiceFactory.getAttachmentFileService().download(relPath, fos, "imsc-dmw");
        } catch (Exception e) {
            throw new IOException(e);
        }

        return targetFile;
    }

    /**
     * 获取附件相对路径
     *
     * @throws Exception 异常
     */
    public static String getAttachmentRelativePath(String path) throws Exception {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // For a full download URL, only the text after the first "path=" is kept.
        if (path.contains("path=")) {
            path = StringUtils.substringAfter(path, "path=");
        }
        // 按 UTF-8 对文件路径进行 URL 解码
        path = URLDecoder.decode(path, "UTF-8");
        // Worked example: "...?path=%2F%2Fabc%2Fx.xlsx" is cut to "%2F%2Fabc%2Fx.xlsx", decoded to
        // "//abc/x.xlsx", and loses its first "//" to give "abc/x.xlsx" before it goes to
        // dealPath.
        path = path.replaceFirst("//", "");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * <p>
     * 获取源实体附件面板的附件
     * </p>
     *
     * @param srcEntityNumber    源实体
     * @param srcPkValue         源实体pkValue
     * @param srcAttachmentPanel 源附件面板
     * @return 附件信息
     */
    public static MultiImpAttachmentInfo getSrcEntityAttachment(String srcEntityNumber, Object srcPkValue,
                                                                String srcAttachmentPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcEntityNumber, srcPkValue, srcAttachmentPanel);

        // No attachments on the panel gives null, and copyAttachmentToPage then returns an empty
        // map.
        if (attachments.isEmpty()) {
            return null;
        }

        MultiImpAttachmentInfo attachment = new MultiImpAttachmentInfo();
        // 当前仅采用附件面板上的第一个附件
        Map<String, Object> attachmentInfo = attachments.get(0);
        // The URL comes from the resource path found by attPkId, not from the "url" entry of the
        // list map.
        AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attachmentInfo.get("attPkId"));
        // The setters return the instance, which lets them chain. The "size" entry must be a Long
        // or the cast throws.
        attachment.setName((String) attachmentInfo.get("name"))
                .setUid((String) attachmentInfo.get("uid"))
                .setType(AttachmentConst.FILE_TYPE_MAP.get((String) attachmentInfo.get("type")))
                .setUrl(attachmentDto.getResourcePath())
                .setSize((Long) attachmentInfo.get("size"));
        return attachment;
    }

    /**
     * <p>
     * 根据源单附件内容，创建目标临时文件
     * </p>
     *
     * @param destEntityNumber 目标实体
     * @param in               文件流
     * @param srcAttachment    源附件
     * @return 目标文件信息
     */
    private static Map<String, Object> createDestTempFileFromSrcAttachment(String destEntityNumber, InputStream in,
                                                                           MultiImpAttachmentInfo srcAttachment) {

        String fileName = srcAttachment.getName();
        String fileType = srcAttachment.getType();
        //设置附件相关信息
        Map<String, Object> attachMap = new HashMap<>(16);
        attachMap.put("entityNum", destEntityNumber);
        // A single timestamp fills both the creation and last-modified fields.
        long time = System.currentTimeMillis();
        attachMap.put("createdate", time);
        attachMap.put("lastModified", time);
        attachMap.put("name", srcAttachment.getName());
        try {
            attachMap.put("size", in.available());
        } catch (IOException e) {
            logger.error(e);
        }
        attachMap.put("status", "success");
        attachMap.put("type", fileType);
        attachMap.put("uid", AttachmentServiceHelper.generateUid());

        // 临时文件的完整访问路径
        StringBuilder newUrl = new StringBuilder();
        String contextPath = RequestContext.get().getClientFullContextPath();
        // Adds a slash when one is missing, so the context path and the temp URL appended after it
        // stay separated.
        if (!contextPath.endsWith("/")) {
            contextPath += "/";
        }
        newUrl.append(contextPath);
        // 写入临时文件缓存
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 设置文件缓存时间，7200秒
        String tempUrl = tempFileCache.saveAsUrl(fileName, in, AttachmentConst.ATTACH_TEMPSAVE_EXPIRE_SEC);
        newUrl.append(tempUrl);
        //新的URL
        attachMap.put("url", newUrl);
        // The stored size ends up as the source attachment's recorded size, replacing the
        // available() value put earlier.
        attachMap.put("size", srcAttachment.getSize());
        return attachMap;
    }


    /**
     * 将文件进行挂载
     *
     * @param fileName            文件名称
     * @param attachUrl            附件url
     * @param destBillPkId        目标单据主键
     * @param destEntityNumber    目标实体
     * @param destAttachmentPanel 目标附件面板
     */
    public static void uploadByAttachUrl(String fileName,
                                         String attachUrl,
                                         Object destBillPkId,
                                         String destEntityNumber,
                                         String destAttachmentPanel) {
        List<Map<String, Object>> destAttachmentList = new ArrayList<>();
        Map<String, Object> destTempFile = new HashMap<>(0);
        // The stream is resolved the same way as in copyAttachmentToPage, so both temp-cache URLs
        // and stored-attachment URLs are accepted.
        try (InputStream in = getAttachmentInputStreamFromUrl(attachUrl)) {
            if (in != null) {
                // 拼接设置文件存储路径：目标单据的附件路径
                String uploadPath = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                        "dmw", destEntityNumber, String.valueOf(destBillPkId), fileName);
                // The whole file is buffered in memory so its byte count is known for the size
                // field and a fresh stream can be handed to the upload.
                byte[] content = IOUtils.toByteArray(in);
                FileItem fileItem = new FileItem(fileName, uploadPath, new ByteArrayInputStream(content));
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                String realUrl = fileService.upload(fileItem);
                // The MIME type is fixed to the xlsx spreadsheet type whatever fileName says.
                String type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

                destTempFile = createUploadFileMap(destEntityNumber, fileName, type, realUrl, content.length);
                destAttachmentList.add(destTempFile);
                // Registers the uploaded file on the target bill's panel, using the URL the file
                // service returned as its location.
                AttachmentServiceHelper.upload(destEntityNumber, destBillPkId, destAttachmentPanel, destAttachmentList);

                // The panel is read again to get the attPkId assigned during the upload. The
                // mapping is written for the first attachment listed.
                List<Map<String, Object>> taskAttachments = AttachmentServiceHelper.getAttachments(destEntityNumber, destBillPkId, destAttachmentPanel);
                if (!taskAttachments.isEmpty()) {
                    Map<String, Object> attachMap = taskAttachments.get(0);
                    FileUtils.syncWriteFileBillMapping(
                            (String) attachMap.get("name"),
                            "dmw",
                            (String) attachMap.get("url"),
                            destEntityNumber,
                            destAttachmentPanel,
                            String.valueOf(destBillPkId),
                            "",
                            Long.parseLong(attachMap.get("attPkId").toString())
                    );
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the caller gets no signal that the upload or the mapping
            // failed.
            logger.error(e);
        }
    }


    /**
     * <p>
     * 根据已上传文件，创建附件信息
     * </p>
     * @param destEntityNumber 实体
     * @param fileName 文件名称
     * @param fileType 文件类型
     * @param realUrl 真实路径
     * @param size 文件大小
     * @return 文件信息
     */
    private static Map<String, Object> createUploadFileMap(String destEntityNumber,
                                                           String fileName,
                                                           String fileType,
                                                           String realUrl,
                                                           long size) {
        //设置附件相关信息
        Map<String, Object> attachMap = new HashMap<>(16);
        attachMap.put("entityNum", destEntityNumber);
        long time = System.currentTimeMillis();
        attachMap.put("createdate", time);
        attachMap.put("lastModified", time);
        attachMap.put("name", fileName);
        attachMap.put("status", "success");
        attachMap.put("type", fileType);
        attachMap.put("uid", AttachmentServiceHelper.generateUid());

        //存放地址
        attachMap.put("url", realUrl);

        // The size is the byte length of the uploaded content.
        attachMap.put("size", size);
        return attachMap;
    }


    /**
     * 校验导入文件模板
     *
     * @param importFileUrl 导入文件url
     * @param modelInfo     模型信息
     * @return 校验结果
     */
    public static BizOperationResult validateFileBySchemeTpl(String importFileUrl, String modelInfo) {
        // An empty URL passes the check as a success without reading anything.
        BizOperationResult checkResult = new BizOperationResult(true);
        if (StringUtils.isEmpty(importFileUrl)) {
            return checkResult;
        }
        // 读取文件并且开始校验数据
        return MulImportCheckerProxy.invokePostDataChecker(getAttachmentInputStreamFromUrl(importFileUrl), modelInfo);
    }


    /**
     * <p>
     * 附件信息内部类：临时用一下
     * </p>
     *
     */
    public static class MultiImpAttachmentInfo {

        /**
         * 附件名称
         */
        private String name;

        /**
         * 附件类型
         */
        private String type;

        /**
         * uid
         */
        private String uid;

        /**
         * Url
         */
        private String url;

        /**
         * 大小
         */
        private Long size;

        public MultiImpAttachmentInfo() {

        }

        /**
         * This constructor leaves size unset (null); getSrcEntityAttachment uses the no-argument
         * constructor and setters instead.
         */
        public MultiImpAttachmentInfo(String name, String type, String uid, String url) {
            this.name = name;
            this.type = type;
            this.uid = uid;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public MultiImpAttachmentInfo setName(String name) {
            this.name = name;
            return this;
        }

        public String getType() {
            return type;
        }

        public MultiImpAttachmentInfo setType(String type) {
            this.type = type;
            return this;
        }

        public String getUid() {
            return uid;
        }

        public MultiImpAttachmentInfo setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public MultiImpAttachmentInfo setUrl(String url) {
            this.url = url;
            return this;
        }

        public Long getSize() {
            return size;
        }

        public MultiImpAttachmentInfo setSize(Long size) {
            this.size = size;
            return this;
        }
    }
}
