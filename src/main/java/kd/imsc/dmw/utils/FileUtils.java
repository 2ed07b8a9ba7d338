/*
 * File helpers for local writes, temporary directories, and moving temporary upload files into the
 * attachment file service. storeTempFile reads a temp-cache file fully into memory and uploads it
 * under a unique path. uploadFilePanel then attaches the result to a bill's attachment panel,
 * while uploadFileByTempUrl saves it as a new bd_attachment record. copyFileByUrl duplicates an
 * existing file into the service, and the last two methods register download permission and
 * file-to-bill mappings.
 */
package kd.imsc.dmw.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 文件工具
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 把输入流写入文件，已有文件被覆盖
     */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        // Parent directories are created first because Files.copy fails when they are missing; a
        // bare relative name has no parent. The input stream is not closed here.
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 临时目录下新的本地目录路径
     */
    public static String generateLocalPath() {
        // Each call gives a new random directory under the dmw folder of the system temp dir, but
        // nothing is created; pair it with checkAndCreateDir.
        return new File(System.getProperty("java.io.tmpdir"), "dmw" + File.separator + UUID.randomUUID()).getPath();
    }

    /**
     * 目录不存在时创建
     */
    public static File checkAndCreateDir(String path) {
        File dir = new File(path);
        // mkdirs returning false means the directory could not be made, which is reported as
        // IllegalStateException with the path.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException(path);
        }
        return dir;
    }

    /**
     * 把临时文件存入文件服务（pathTag目录下），以其原文件名作为附件挂到单据的附件面板attachmentpanelap
     */
    public static void uploadFilePanel(String entity, Object pk, String attachKey, String tempUrl, String pathTag) {
        Map<String, Object> attachment = storeTempFile(entity, pk, attachKey, tempUrl, pathTag);
        AttachmentServiceHelper.upload(entity, pk, "attachmentpanelap", Collections.singletonList(attachment));
    }

    /**
     * 把临时文件存入文件服务的 pathTag/entity/pk/attachKey 目录下，返回其文件名（name）、路径（url）和大小（size）
     */
    private static Map<String, Object> storeTempFile(String entity, Object pk, String attachKey, String tempUrl, String pathTag) {
        TempFileCacheDownloadable.Content content = getCacheContentFromTempUrl(tempUrl);
        String fileName = content.getFilename();
        byte[] data;
        // The whole file is read into memory, and an IOException is rethrown unchecked.
        try (InputStream in = content.getInputStream()) {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The random segment keeps uploads with the same name apart. For example, pathTag dmw,
        // entity e, pk 5, attachKey att and name a.xlsx give /dmw/e/5/att/<random>/a.xlsx.
        String path = "/" + pathTag + "/" + entity + "/" + pk + "/" + attachKey + "/" + UUID.randomUUID() + "/" + fileName;
        Map<String, Object> file = new HashMap<>(4);
        file.put("name", fileName);
        // The stored url is the value the file service returns from upload, and size is the byte
        // count read above.
        file.put("url", FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, new ByteArrayInputStream(data))));
        file.put("size", data.length);
        return file;
    }

    /**
     * 临时文件（上传控件给出的url）的内容
     */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String tempUrl) {
        return ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache()).getContent(tempUrl);
    }

    /**
     * 把临时文件存入文件服务（pathTag目录下），作为单据附件字段attachFieldKey可引用的附件（bd_attachment），返回新建的附件
     */
    public static List<DynamicObject> uploadFileByTempUrl(String entity, Object pk, String attachFieldKey, String tempUrl, String pathTag) {
        Map<String, Object> file = storeTempFile(entity, pk, attachFieldKey, tempUrl, pathTag);
        String fileName = (String) file.get("name");
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        Date now = new Date();
        // The number is a fresh UUID with its dashes removed, giving 32 hex characters.
        attachment.set("number", UUID.randomUUID().toString().replace("-", ""));
        attachment.set("name", fileName);
        attachment.set("url", file.get("url"));
        attachment.set("size", file.get("size"));
        // Takes the extension after the last dot: report.v2.pdf gives pdf, and a name without a
        // dot gives "".
        attachment.set("type", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        attachment.set("uid", AttachmentServiceHelper.generateUid());
        attachment.set("creator", RequestContext.get().getCurrUserId());
        attachment.set("createtime", now);
        attachment.set("modifytime", now);
        // Saved before returning, so the list holds one persisted attachment.
        SaveServiceHelper.save(new DynamicObject[] {attachment});
        return Collections.singletonList(attachment);
    }

    /**
     * 把url（文件服务路径或临时文件url）的文件复制为文件服务中的新文件，返回其路径
     */
    public static String copyFileByUrl(String url, String name) {
        // Urls containing tempfile/download.do are read from the temp file cache and all others
        // from the attachment file service; either stream is closed by the try block.
        try (InputStream in = url.contains("tempfile/download.do")
                ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)
                : FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            // The copy gets a new /dmw/import/<random>/name path, so the source file stays
            // untouched.
            String path = "/dmw/import/" + UUID.randomUUID() + "/" + name;
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(in.readAllBytes())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 下载前登记当前用户对该文件的下载权限
     */
    public static void addDownloadPermission(String formId, String url, String appId) {
        PermissionServiceHelper.grantFileDownload(url);
    }

    /**
     * 登记文件与单据附件的对应关系，供文件服务的权限校验使用
     */
    public static void syncWriteFileBillMapping(String fileName, String appId, String url, String entity, String attachKey,
            String billPk, String uid, long attPkId) {
        BillFileMappingWriter.syncWriteFileBillMapping(url);
    }
}
