package kd.imsc.dmw.engine.multiimport.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The part of a standard template that a key field belongs to.
 */
class StdTemplateReadInfoModelTest {

    /** A blank key cell leaves a gap in the key row: a key field still belongs to the part over its own column. */
    @Test
    void findsAKeyFieldsPartByItsColumn() {
        StdTemplateReadInfoModel template = new StdTemplateReadInfoModel();
        template.setPartFieldList(List.of(cell(0, "客户 # bd_customer"), cell(2, "联系人 # entry_linkman")));
        ExcelFieldInfoModel number = cell(0, "number");
        ExcelFieldInfoModel contact = cell(2, "entry_linkman.contact");
        template.setKeyFieldList(List.of(number, contact));
        assertEquals(List.of(false, true), List.of(template.isFieldEntry("bd_customer", number), template.isFieldEntry("bd_customer", contact)));
    }

    private static ExcelFieldInfoModel cell(int column, String value) {
        ExcelFieldInfoModel model = new ExcelFieldInfoModel();
        model.setColumn(column);
        model.setValue(value);
        return model;
    }
}
