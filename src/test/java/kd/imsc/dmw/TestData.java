package kd.imsc.dmw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import standin.Jobs;

/**
 * Test data made in the tests: EAS source tables in a link's database, platform records, and a job run the
 * way the platform runs it.
 */
public final class TestData {

    private TestData() {
    }

    /** Runs the statements in the source database of the link (its default JDBC URL). */
    public static void eas(String linkNumber, String... statements) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + linkNumber + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer");
             Statement st = c.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new object of the entity with this id and these field values (key, value, key, value ...). */
    public static DynamicObject create(String entity, long id, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    public static DynamicObject save(String entity, long id, Object... keyValues) {
        return save(create(entity, id, keyValues));
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    public static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Dispatches the task class as the forms do, lets the host run the queue, and returns the task. */
    public static TaskInfo runTask(Class<?> taskClass, Map<String, Object> params) {
        String taskId = ScheduleServiceHelper.dispatch(ScheduleHelper.buildJobFormInfo(taskClass.getSimpleName(),
                taskClass.getName(), "", null, params).getJobInfo());
        Jobs.runQueued();
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** An .xlsx whose sheets each hold rows (sheet name, then each row's cells separated by "|"). */
    public static byte[] xlsx(String[]... sheets) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] sheet : sheets) {
                XSSFSheet s = book.createSheet(sheet[0]);
                for (int r = 1; r < sheet.length; r++) {
                    XSSFRow row = s.createRow(r - 1);
                    String[] cells = sheet[r].split("\\|");
                    for (int c = 0; c < cells.length; c++) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
