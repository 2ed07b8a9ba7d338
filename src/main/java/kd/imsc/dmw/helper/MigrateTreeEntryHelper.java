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


    public static MigrateTreeEntryHelper build(IFormView view, String entryKey, String migrateObjectField) {
        return new MigrateTreeEntryHelper(view, entryKey, migrateObjectField);
    }
    public MigrateTreeEntryHelper(IFormView view, String entryKey, String migrateObjectField) {
        this.view = view;
        this.entryKey = entryKey;
        this.migrateObjectField = migrateObjectField;
    }

    /**
     * Leaves entryKey and migrateObjectField null, so setColumsColor cannot be used on an instance
     * built this way.
     */
    public MigrateTreeEntryHelper(IFormView view) {
        this.view = view;
    }

    /**
     * Colors the non-excluded columns of every row whose migrate object field holds a value. It
     * needs entryKey and migrateObjectField, which the view-only constructor leaves null. The grid
     * gets one setCellStyle call per column.
     */
    public void setColumsColor(String redColor) {
        EntryGrid grid = this.view.getControl(this.entryKey);
        List<String> fields = this.getColorColums(grid);
        List<Integer> list = this.getMigrateObjRowIndex();
        for(String redColumn : fields){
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

    private List<String> getColorColums(EntryGrid grid){
        List<String> fields = new ArrayList(16);
        List<Control> cotnrols = grid.getControls();
        for(Control control : cotnrols){
            String key = control.getKey();
            // Despite the variable name, these four keys are the ones skipped. Every other child
            // control of the grid gets colored.
            boolean isSetColorField = "area".equals(key) || "module".equals(key)
                    || "areaexec".equals(key) || "moduleexec".equals(key);
            if(isSetColorField){
                continue;
            }
            fields.add(control.getKey());
        }
        return fields;
    }

    private List<Integer> getMigrateObjRowIndex(){
        List<Integer> list = new ArrayList<>();

        DynamicObjectCollection entryEntity = this.view.getModel().getEntryEntity(entryKey);
        // The position i in the entry collection is used directly as the grid row index in
        // CellStyle.setRow.
        for(int i = 0; i < entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            DynamicObject migateObj = entry.getDynamicObject(migrateObjectField);
            if(migateObj != null){
                list.add(i);
            }
        }
        return list;
    }
}
