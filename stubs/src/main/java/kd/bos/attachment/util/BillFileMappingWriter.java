// Stand-in for the platform's file-to-bill mapping writer, written for this project's callers; not the platform itself.
package kd.bos.attachment.util;

/**
 * The mapping feeds the file service's permission check, which the stand-in's file service does not make.
 */
public class BillFileMappingWriter {

    public static void syncWriteFileBillMapping(String path) {
    }
}
