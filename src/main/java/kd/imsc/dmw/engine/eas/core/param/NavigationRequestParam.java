/*
 * Request holding a project id, a migration scheme id, a migration date and a single check item
 * id, plus the inherited data link id. Unlike the other request types it has no constructor with
 * arguments, so every field starts null and is filled through setters.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.Date;

public class NavigationRequestParam extends AbstractRequestParam {
    /***
     * 迁移到云平台的项目
     */
    private Long migrateProject;
    /****
     *迁移方案
     */
    private Long migrateScheme;
    /***
     * 迁移日期
     */
    private Date migrateDate;
    /***
     * 迁移检查项
     */
    private Long migrateCheckItem;


    public Long getMigrateProject() {
        return migrateProject;
    }

    public void setMigrateProject(Long migrateProject) {
        this.migrateProject = migrateProject;
    }

    public Long getMigrateScheme() {
        return migrateScheme;
    }

    public void setMigrateScheme(Long migrateScheme) {
        this.migrateScheme = migrateScheme;
    }

    public Date getMigrateDate() {
        return migrateDate;
    }

    public void setMigrateDate(Date migrateDate) {
        this.migrateDate = migrateDate;
    }

    public Long getMigrateCheckItem() {
        return migrateCheckItem;
    }

    public void setMigrateCheckItem(Long migrateCheckItem) {
        this.migrateCheckItem = migrateCheckItem;
    }
}
