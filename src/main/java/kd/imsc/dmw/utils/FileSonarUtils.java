/*
 * Thin wrappers that open a file input or output stream from a path string; each caller owns the
 * returned stream and must close it.
 */
package kd.imsc.dmw.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileSonarUtils {

    /**
     * 创建文件输出流
     * @param filePath
     * @throws FileNotFoundException
     */
    public static FileOutputStream getFileOutputStream(String filePath) throws FileNotFoundException {
        // FileOutputStream creates the file if it is absent and truncates one that already exists.
        return new FileOutputStream(filePath);
    }

    /**
     * 创建文件输入流
     * @param filePath
     * @throws FileNotFoundException
     */
    public static FileInputStream getFileInputStream(String filePath) throws FileNotFoundException {
        return new FileInputStream(filePath);
    }
}
