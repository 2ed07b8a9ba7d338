// Stand-in for the platform's factory of the imported-file extension, written for this project's callers; not the platform itself.
package kd.bos.service.attachment.extend.importdata;

/**
 * The stand-in stores files as they are, so decoding hands the stream on.
 */
public class FileImportExtensionFactory {

    public static FileImportExtension getFileImportExtension() {
        return (url, in) -> in;
    }
}
