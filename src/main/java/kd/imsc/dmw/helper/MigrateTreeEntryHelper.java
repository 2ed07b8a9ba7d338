/*
 * Paints a background color onto the rows of an entry grid whose migrate-object field holds a
 * value. It covers every grid column except four fixed keys. setColumnsColor gathers the column
 * keys from the grid's child controls and the row positions from the model's entry collection,
 * then sends one batch of cell styles per column. Only an instance made with build or the
 * three-argument constructor carries the entry key and field name these lookups need.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class MigrateTreeEntryHelper {


    private IFormView view;

    private String entryKey;

    private String migrateObjectField;


    /**
     * Static factory with the same effect as the three-argument constructor.
     */
    public static MigrateTreeEntryHelper build(IFormView view, String entryKey, String migrateObjectField) {
        return new MigrateTreeEntryHelper(view, entryKey, migrateObjectField);
    }
    public MigrateTreeEntryHelper(IFormView view, String entryKey, String migrateObjectField) {
        this.view = view;
        this.entryKey = entryKey;
        this.migrateObjectField = migrateObjectField;
    }

    /**
     * Leaves entryKey and migrateObjectField null, so setColumnsColor cannot be used on an instance
     * built this way.
     */
    public MigrateTreeEntryHelper(IFormView view) {
        this.view = view;
    }

    /**
     * The color string is passed unchanged to every style. Example: if rows 0 and 2 hold a migrate
     * object and three columns qualify, setCellStyle is called three times with two styles each.
     * With no matching rows, each column still gets a call with an empty list.
     */
    public void setColumnsColor(String redColor) {
        EntryGrid grid = this.view.getControl(this.entryKey);
        List<String> fields = this.getColorColumns(grid);
        List<Integer> list = this.getMigrateObjRowIndex();
        for(String redColumn : fields){
            // A fresh list per column means each setCellStyle call carries only that column's
            // cells.
            List<CellStyle> cellStyles = new ArrayList(16);
            for (Integer seq : list) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey(redColumn);
                cellStyle.setRow(seq);
                cellStyle.setBackColor(redColor);

                cellStyles.add(cellStyle);
            }
            grid.setCellStyle(cellStyles);
        }
    }

    private List<String> getColorColumns(EntryGrid grid){
        List<String> fields = new ArrayList(16);
        List<Control> controls = grid.getControls();
        for(Control control : controls){
            String key = control.getKey();
            // These four keys are the ones skipped. Every other child control of the grid gets
            // colored.
            boolean isExcludedField = "area".equals(key) || "module".equals(key)
                    || "areaexec".equals(key) || "moduleexec".equals(key);
            if(isExcludedField){
                continue;
            }
            fields.add(control.getKey());
        }
        return fields;
    }

    /**
     * Returns zero-based positions in the model's entry collection, in collection order; these
     * serve directly as grid row indexes in setColumnsColor.
     */
    private List<Integer> getMigrateObjRowIndex(){
        List<Integer> list = new ArrayList<>();

        DynamicObjectCollection entryEntity = this.view.getModel().getEntryEntity(entryKey);
        for(int i = 0; i < entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            DynamicObject migrateObj = entry.getDynamicObject(migrateObjectField);
            if(migrateObj != null){
                list.add(i);
            }
        }
        return list;
    }
}
