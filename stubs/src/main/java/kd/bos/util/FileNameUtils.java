// Stand-in for the platform's file-name utilities, written for this project's callers; not the platform itself.
package kd.bos.util;

/**
 * The file-service path of a bill's attachment: tenant, account, app, bill form, id and file name.
 */
public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
            String pkId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + pkId + "/attachments/" + fileName;
    }
}
