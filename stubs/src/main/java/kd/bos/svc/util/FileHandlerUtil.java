// Stand-in for the platform's file handling utilities, written for this project's callers; not the platform itself.
package kd.bos.svc.util;

import kd.bos.fileservice.FileServiceFactory;

public class FileHandlerUtil {

    /** Deletes the file at that path of the file service, if there is one. */
    public static void tryDelFile(String path) {
        if (path != null && !path.trim().isEmpty()) {
            FileServiceFactory.getAttachmentFileService().delete(path);
        }
    }
}
