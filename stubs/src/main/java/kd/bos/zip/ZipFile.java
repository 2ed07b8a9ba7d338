// Stand-in for the platform's zip file, written for this project's callers; not the platform itself.
package kd.bos.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip at a path; each added file goes in at the root under its own name.
 */
public class ZipFile {

    private final File file;

    public ZipFile(String path) {
        this.file = new File(path);
    }

    public void addFile(File add) {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
                if (file.exists()) {
                    try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
                        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                            out.putNextEntry(new ZipEntry(e.getName()));
                            in.transferTo(out);
                        }
                    }
                }
                out.putNextEntry(new ZipEntry(add.getName()));
                try (InputStream in = new FileInputStream(add)) {
                    in.transferTo(out);
                }
            }
            java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File getFile() {
        return file;
    }
}
