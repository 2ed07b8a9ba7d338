/*
 * Holds one import target's id, form id, order and name.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 导入目标对象（dmw_importtarget）的一行
 */
public class ImportTargetInfoModel {

    private Long id;

    private String formId;

    /**
     * An int, so it defaults to 0 when never set.
     */
    private int order;

    private String name;

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive, so the boxed id is null until set and never null afterwards.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
