// Stand-in for the platform's attachment record, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

public class AttachmentDto {

    private final String resourcePath;

    AttachmentDto(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /** The attachment's path in the file service. */
    public String getResourcePath() {
        return resourcePath;
    }
}
