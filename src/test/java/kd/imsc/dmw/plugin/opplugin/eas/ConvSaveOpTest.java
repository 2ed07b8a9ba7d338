package kd.imsc.dmw.plugin.opplugin.eas;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;

/**
 * The save and enable checks of the conversion mappings: each message lands on the bill it is about.
 */
class ConvSaveOpTest {

    private static final long O1 = 6_200_001_001L;

    @BeforeEach
    void data() {
        save("dmw_eas_org", O1, "number", "01", "name", "总部", "enable", true, "status", "C");
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** A mapping bill of org 01 with this source code field value. */
    private static DynamicObject bill(String entity, long id, String number, String codeField, String code, String enable) {
        DynamicObject bill = TestData.create(entity, id, "number", number, codeField, code, "enable", enable);
        bill.getDynamicObjectCollection("org").addNew().set("fbasedataid", O1);
        return bill;
    }

    /** The pks and texts of the messages of an operation. */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + " " + i.getMessage()).collect(Collectors.toList());
    }

    private static OperationResult saveBills(String entity, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate("save", entity, bills, OperateOption.create());
    }

    /**
     * A duplicate source code of another enabled bill of the org is reported on its bill only, after a disabled bill;
     * the other bills are stored.
     */
    @Test
    void accountAndCashSavesReportTheDuplicateOnItsBill() {
        save(bill("dmw_acc_convert", 6_200_002_001L, "E1", "srcacctnum", "1001", "1"));
        OperationResult account = saveBills("dmw_acc_convert", bill("dmw_acc_convert", 6_200_002_002L, "OFF", "srcacctnum", "1001", "0"),
                bill("dmw_acc_convert", 6_200_002_003L, "CLEAN", "srcacctnum", "2002", "1"),
                bill("dmw_acc_convert", 6_200_002_004L, "DUP", "srcacctnum", "1001", "1"));
        assertEquals(List.of("6200002004 该单据中总部+源科目编码1001与E1单据中数据重复，请复核数据。"), messages(account));
        assertEquals(List.of(6_200_002_002L, 6_200_002_003L), account.getSuccessPkIds());
        assertEquals(List.of(true, false), List.of(TestData.load("dmw_acc_convert", 6_200_002_003L) != null,
                TestData.load("dmw_acc_convert", 6_200_002_004L) != null));

        save(bill("dmw_cash_convert", 6_200_003_001L, "C1", "srccashnum", "CF01", "1"));
        OperationResult cash = saveBills("dmw_cash_convert", bill("dmw_cash_convert", 6_200_003_002L, "OFF", "srccashnum", "CF01", "0"),
                bill("dmw_cash_convert", 6_200_003_003L, "DUP", "srccashnum", "CF01", "1"),
                bill("dmw_cash_convert", 6_200_003_004L, "CLEAN", "srccashnum", "CF02", "1"));
        assertEquals(List.of("6200003003 该单据中总部+源现金流量项目编码CF01与C1单据中数据重复，请复核数据。"), messages(cash));
    }

    /** Repeated dimensions on rows, and a target dimension without a value when the source one is empty. */
    @Test
    void accountRowsAreChecked() {
        save("dmw_eas_dimension", 6_200_004_001L, "number", "D1", "name", "客户", "type", "A");
        save("bd_asstacttype", 6_200_005_001L, "number", "0001", "name", "客户");
        DynamicObject bill = bill("dmw_acc_convert", 6_200_002_005L, "ROWS", "srcacctnum", "3003", "1");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("srcasst", 6_200_004_001L);
        }
        bill.getDynamicObjectCollection("entryentity").addNew().set("tarasst", 6_200_005_001L);
        assertEquals(List.of("6200002005 当“源核算维度”为空，“目标核算维度”不为空时，“目标核算维度值-编码”必录。",
                "6200002005 该单据中源核算维度第1行与第2行重复，请复核数据。\n"), messages(saveBills("dmw_acc_convert", bill)));
    }

    /** Repeated source codes of a general mapping are reported on its bill. */
    @Test
    void generalSaveReportsRepeatedRows() {
        DynamicObject clean = TestData.create("dmw_universal_convert", 6_200_006_001L, "number", "G1", "enable", "1");
        clean.getDynamicObjectCollection("entryentity").addNew().set("srcnum", "A");
        DynamicObject repeated = TestData.create("dmw_universal_convert", 6_200_006_002L, "number", "G2", "enable", "1");
        for (String code : List.of("A", "B", "A")) {
            repeated.getDynamicObjectCollection("entryentity").addNew().set("srcnum", code);
        }
        assertEquals(List.of("6200006002 该单据中源对象编码第1行与第3行数据重复，请复核数据。"),
                messages(saveBills("dmw_universal_convert", clean, repeated)));
    }

    /** Enabling two disabled bills from the list checks the same rules: the duplicate stays disabled, the other is enabled. */
    @Test
    void enableChecksTheSameRules() {
        save(bill("dmw_acc_convert", 6_200_002_001L, "E1", "srcacctnum", "1001", "1"));
        save(bill("dmw_acc_convert", 6_200_002_002L, "OFF", "srcacctnum", "1001", "0"));
        save(bill("dmw_acc_convert", 6_200_002_003L, "CLEAN", "srcacctnum", "2002", "0"));
        ListView list = Host.openList("dmw_acc_convert");
        Host.select(list, 6_200_002_002L, 6_200_002_003L);
        Host.itemClick(list, "tblenable", "enable");
        assertEquals(List.of("该单据中总部+源科目编码1001与E1单据中数据重复，请复核数据。"), Host.notices(list, "error"));
        assertEquals(List.of("0", "1"), List.of(TestData.load("dmw_acc_convert", 6_200_002_002L).getString("enable"),
                TestData.load("dmw_acc_convert", 6_200_002_003L).getString("enable")));
    }
}
