/*
 * Uploads a file to the attachment file service and returns the result of the upload. The short
 * overload reads the file from the temporary file cache by its url and uploads it under the bill
 * dmw_impscheme. The long overload builds a storage path from the current tenant, account, the app
 * of the target bill, a random id and the cleaned file name. Either overload returns null when a
 * required argument is empty.
 */
package kd.imsc.dmw.helper;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

public class CopyFileHelper {

    private static final Log logger = LogFactory.getLog(CopyFileHelper.class);

    public static String uploadFile(String url, String fileName) {
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName)) {
            return null;
        }

        // The try-with-resources closes the cached stream only after the upload has returned. Any
        // exception, including one thrown during the upload, is logged and turned into a null
        // result.
        try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)){
            return uploadFile(url, fileName,"dmw_impscheme",inputStream);
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    public static String uploadFile(String url, String fileName,String targetBill,InputStream inputStream) {
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(targetBill) || inputStream == null) {
            return null;
        }

        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // A random 32-hex-character id is put in the path, so uploads with the same file name get
        // distinct paths.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{targetBill});
        String path = FileNameUtils.getAttachmentFileName(tenantId,accountId,appId,targetBill,uuid,replaceSpeSymbol(fileName));
        // The FileItem keeps the original file name, while the path uses the version in which
        // special symbols are replaced.
        FileItem fileItem = new FileItem(fileName, path, inputStream);

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        return fileService.upload(fileItem);
    }

    private static String replaceSpeSymbol(String str) {
        // Each entry of AttachmentServiceHelper.SPECIAL_SYMBOLS that occurs in the name is
        // replaced by "_", one entry after another. For example, if "#" is in the list, "a#b.txt"
        // becomes "a_b.txt".
        for (String specialSymbol : AttachmentServiceHelper.SPECIAL_SYMBOLS) {
            if (str.contains(specialSymbol)) {
                str = str.replace(specialSymbol, "_");
            }
        }
        return str;
    }
}
