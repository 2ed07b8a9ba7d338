// Stand-in for the platform's list export event, written for this project's callers; not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/**
 * Raised before a list exports its rows; a plug-in may name the file.
 */
public class BeforeExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final MainEntityType mainEntityType;
    private String fileName;

    public BeforeExportFileEvent(Object source, MainEntityType mainEntityType, String fileName) {
        super(source);
        this.mainEntityType = mainEntityType;
        this.fileName = fileName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
