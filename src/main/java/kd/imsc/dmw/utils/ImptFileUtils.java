/*
 * Helpers for importing and handling files: splitting file names, checking paths, creating temp
 * directories and files, hashing, reading zip entries into memory and formatting stack traces.
 * createFile is the checked way in. Before it builds a File, it rejects paths that contain '%' or
 * a ".." segment, and paths whose extension is not in FILE_SUFFIX. The other methods are
 * independent and share only that suffix set, which checkFileType reads.
 */
package kd.imsc.dmw.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 仅提供文件处理场景下的通用处理
 */
public final class ImptFileUtils {
    public static final String SHA_256 = "SHA-256";

    private ImptFileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /***
     *
     * @描述: 允许设置文件尾缀
     */
    private final static Set<String> FILE_SUFFIX = new HashSet<>(12);

    static {
        FILE_SUFFIX.add("zip");
        FILE_SUFFIX.add("json");
        FILE_SUFFIX.add("xlsx");
        FILE_SUFFIX.add("wbx");
        FILE_SUFFIX.add("xml");
        FILE_SUFFIX.add("wb");
        FILE_SUFFIX.add("bur");
        FILE_SUFFIX.add("burx");
        FILE_SUFFIX.add("cr");
        FILE_SUFFIX.add("crx");
        FILE_SUFFIX.add("sch");
    }

    /***
     *
     * @描述: 获取文件名(不带后缀)
     */
    public static final String getFileNameWithOutExtension(String fileName) {
        String fileNameWithoutEXD = "";
        if (kd.bos.util.StringUtils.isEmpty(fileName)) {
            return fileNameWithoutEXD;
        }
        if (fileName.indexOf('.') == -1) {
            fileNameWithoutEXD = fileName;
        } else {
            // Cuts at the last dot, e.g. "a.b.zip" gives "a.b" and ".zip" gives "".
            fileNameWithoutEXD = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        return fileNameWithoutEXD;
    }

    public static boolean isFileExistWithFilePath(String filePath) {
        if (kd.bos.util.StringUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    public static boolean isFileZipFormatWithFileName(String fileName) {
        if (kd.bos.util.StringUtils.isEmpty(fileName)) {
            return false;
        }
        // Only the all-lowercase and all-uppercase spellings match; "x.Zip" returns false.
        return fileName.endsWith(".zip") || fileName.endsWith(".ZIP");
    }

    /***
     *
     * @描述: 创建临时文夹
     */
    public static File createTempDir(String dir) throws IOException {
        return Files.createTempDirectory(dir).toFile();
    }

    /***
     *
     * @描述: 创建文件
     */
    public static File createTempFile(String dir, String fileName, String fileFormat) throws IOException {
        // Makes a new temp directory with dir as its name prefix on every call, then creates the
        // file inside it. fileName is used as the file's prefix and fileFormat as its suffix.
        return Files.createTempFile(createTempDir(dir).toPath(), fileName, fileFormat).toFile();
    }

    /***
     *
     * @描述: 创建文件
     */
    public static File createTempFile(File dir, String fileName, String fileFormat) throws IOException {
        // Creates the file in the given existing directory; fileName and fileFormat are passed as
        // the prefix and suffix of Files.createTempFile.
        return Files.createTempFile(dir.toPath(), fileName, fileFormat).toFile();
    }

    /***
     *
     * @描述:  文件MD5
     */
    public static String getFileMd5(File file) {
        if (!file.exists()) {
            // A missing file and a read failure both give "", so callers can't tell them apart
            // from the result alone.
            return "";
        }
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return DigestUtils.md5Hex(fileInputStream);
        } catch (IOException e) {
            return "";
        }
    }

    public static String getInputMd5(byte[] contentBytes) {
        if (contentBytes == null) {
            return "";
        }
        return DigestUtils.md5Hex(contentBytes);
    }

    public static String checkUrl(String url) {
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(url) && url.contains("path=")) {
            // Splitting with limit -1 keeps empty parts, so split[1] is the text between the first
            // and second "path=", e.g. "x?path=/a/b" gives "/a/b".
            String[] split = url.split("path=", -1);
            url = split[1];
        }
        return url;
    }

    public static String getExceptionDetailInfo(Throwable exception) {
        if (exception == null) {
            return "exception is null";
        }
        String retMsg;
        try (StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);) {
            exception.printStackTrace(pw);
            pw.flush();
            sw.flush();
            retMsg = sw.toString();
        } catch (IOException e) {
            String msgTpl = ResManager.loadKDString("exception 解析失败！%s", "ImptFileUtils_0", "imsc-dmw-platform");
            retMsg = String.format(msgTpl, e.getMessage());
        }
        return retMsg;
    }

    /***
     *
     * @描述: 动态间隔时间
     */
    public static int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        }
        // Grows the interval by 30% with integer division, e.g. 10 gives 13 and 3 gives 3.
        return beginSecond * 13 / 10;
    }

    public static byte[] getZipFileContent(ZipInputStream zipIn) throws IOException {
        if (zipIn == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        // ZipInputStream.read returns -1 at the end of the current entry, so this reads only the
        // entry the stream is positioned on.
        while ((len = zipIn.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static File createFile(final String path) {
        checkFilePath(path);
        checkFileType(path);
        // Only builds the File object after both checks; nothing is created on disk.
        return new File(path);
    }

    private static void checkFilePath(String filePath) {
        if (filePath.indexOf('%') >= 0) {
            throw new KDBizException(ResManager.loadKDString("文件路径中禁止包含%", "ImptFileUtils_1", "imsc-dmw-platform"));
        }
        // A ".." segment is rejected wherever it stands, e.g. "../b", "/a/../b" or "\a\..\b".
        if (Arrays.asList(filePath.split("[/\\\\]")).contains("..")) {
            throw new KDBizException(ResManager.loadKDString("文件路径中禁止包含双小数点。", "ImptFileUtils_2", "imsc-dmw-platform"));
        }
    }

    private static void checkFileType(String path) {
        int i = path.lastIndexOf('.');
        // A path with no dot passes with no type check.
        if (i < 0) {
            return;
        }
        String suffix = path.substring(i + 1);
        if (!FILE_SUFFIX.contains(suffix.toLowerCase())) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的文件类型：%s", "ImptFileUtils_3", "imsc-dmw-platform"), suffix));
        }
    }
}
