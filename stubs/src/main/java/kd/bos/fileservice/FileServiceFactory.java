// Stand-in for the platform's file service factory, written for this project's callers; not the platform itself.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import standin.Files;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService() {
        @Override
        public String upload(FileItem item) {
            return Files.put(item.getPath(), item.getInputStream());
        }

        @Override
        public InputStream getInputStream(String path) {
            return Files.open(path);
        }

        @Override
        public void delete(String path) {
            Files.delete(path);
        }

        @Override
        public void download(String path, OutputStream out, String appId) {
            try (InputStream in = Files.open(path)) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
