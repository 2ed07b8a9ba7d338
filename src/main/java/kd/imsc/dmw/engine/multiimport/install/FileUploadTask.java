/*
 * Uploads one local file to the attachment file service as a Callable, so it can run on an
 * executor and hand back what the upload returns. The storage path is built from tenant, account,
 * app, form, a random bill number and the file name with special symbols replaced.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * Fields are set once in the constructor and read in call.
 */
public class FileUploadTask implements Callable<String> {
    private String appId;
    private String formId;
    private String fileName;
    private File uploadFile;

    public FileUploadTask(String appId, String formId, String fileName, File uploadFile) {
        this.appId = appId;
        this.formId = formId;
        this.fileName = fileName;
        this.uploadFile = uploadFile;
    }

    public String call() throws DmwImptException {
        // Tenant and account come from the request context at the time call runs, not when the
        // task is constructed.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // A fresh 32-character hex UUID per upload keeps generated paths distinct for identical
        // file names.
        String billNoNew = UUID.randomUUID().toString().replace("-", "");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (FileInputStream in = new FileInputStream(uploadFile)) {
            String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, this.appId, this.formId, billNoNew, this.replaceSpeSymbol(this.fileName));
            // The item keeps the original file name; only the storage path uses the sanitized one.
            FileItem fileItem = new FileItem(fileName, path, in);
            return fileService.upload(fileItem);
        } catch (Exception e) {
            String msgTpl = String.format(ResManager.loadKDString("%1$s文件上传失败 exception %2$s", "FileUploadTask_0", "imsc-dmw-platform", new Object[0]), fileName, e.getClass().getName());
            throw new DmwImptException(msgTpl, e, 2001);
        }
    }

    /**
     * Replaces every occurrence of each symbol in AttachmentServiceHelper.SPECIAL_SYMBOLS with an
     * underscore, one symbol after another.
     */
    private String replaceSpeSymbol(String fileName) {
        for (int i = 0; i < AttachmentServiceHelper.SPECIAL_SYMBOLS.length; ++i) {
            if (fileName.contains(AttachmentServiceHelper.SPECIAL_SYMBOLS[i])) {
                fileName = fileName.replace(AttachmentServiceHelper.SPECIAL_SYMBOLS[i], "_");
            }
        }
        return fileName;
    }
}
