// Stand-in for the platform's downloadable temp-file cache, written for this project's callers; not the platform itself.
package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * A temp file's content, read from the stand-in's temp-file cache.
 */
public interface TempFileCacheDownloadable {

    /** The file of a temp-file URL (or its id), with its name. */
    Content getContent(String tempId);

    class Content {

        private final String filename;
        private final InputStream inputStream;

        public Content(String filename, InputStream inputStream) {
            this.filename = filename;
            this.inputStream = inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
