// Stand-in for the platform's file service, written for this project's callers; not the platform itself.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implemented by the stand-in's FileServiceFactory over its file store; paths are the relative paths the code builds.
 */
public interface FileService {

    /** Stores the item's stream under its path and returns that path. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    /** Removes the file at the path (nothing when there is none). */
    void delete(String path);

    void download(String path, OutputStream out, String appId);
}
