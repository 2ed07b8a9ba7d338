// Stand-in for the platform's extension point that decodes an imported file, written for this project's callers; not the platform itself.
package kd.bos.service.attachment.extend.importdata;

import java.io.InputStream;

public interface FileImportExtension {

    InputStream decode(String url, InputStream in);
}
