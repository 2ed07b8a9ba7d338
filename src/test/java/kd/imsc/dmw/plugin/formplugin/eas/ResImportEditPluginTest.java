/*
 * Tests for the dialog that brings in the integration resources a project's migration scheme
 * lacks, driven from the EAS migration guide. The setup saves guide data whose migration object
 * points at trigger id MISSING in package PACKAGE, while no trigger with that id exists yet, then
 * logs in. Each test opens the project through openFromList, clicks next and works in the child
 * dialog that appears. cloudApp starts a local HTTP server and saves an application record aimed
 * at it, so the online tests stop that server in a finally block. solution builds the package
 * record that either gets saved or gets published.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.IscSolutionService;
import standin.Platform;
import standin.Session;

/**
 * The integration resources a project's scheme misses, imported by hand or deployed online from the guide.
 */
class ResImportEditPluginTest {

    /**
     * Id of a trigger that the migration object names but that is not saved at setup; MISSING + 1
     * plays the same part for the second object.
     */
    private static final long MISSING = 5_000_004_777L;
    /**
     * Package that holds MISSING; PACKAGE + 1 holds MISSING + 1.
     */
    private static final long PACKAGE = 5_000_011_001L;

    @BeforeEach
    void data() {
        EasGuideData.create("GUIDE");
        DynamicObject object = TestData.load("dmw_migration_object_eas", EasGuideData.OBJECT);
        // The scheme id is set to a trigger that does not exist yet, so the guide finds the
        // resource missing when it opens.
        object.set("initschemeid", MISSING);
        object.set("initschemename", "科目引入");
        object.set("solutionpackageid", PACKAGE);
        object.set("solutionpackagenum", "PKG01");
        object.set("solutionpackage", "总账方案包");
        TestData.save(object);
        EasGuideData.project("A", "A", "A");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        // Clears platform state so data and sessions from one test do not reach the next.
        Platform.reset();
    }

    /** The manual dialog lists the missing scheme in its Excel list; imported, closing refreshes the guide's scheme column. */
    @Test
    void listsTheMissingResourcesForAManualImport() throws Exception {
        // Clicking next on the opened guide is what brings up the resource dialog as a child form.
        FormView guide = openFromList();
        Host.click(guide, "btnnext");
        FormView dialog = Host.child(guide);
        // No application record is saved in this test, and the dialog that opens is the manual one
        // while the guide moves to its second tab.
        assertEquals(List.of("dmw_res_import_manual", "tabpageap2"), List.of(dialog.getEntityId(), guide.ui("guidecontent").get("current")));

        // The download is reached through the temp-file cache, using the url carried by the
        // dialog's "url" notice.
        Host.click(dialog, "btndownloadlist");
        List<List<String>> sheet = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(Host.notices(dialog, "url").get(0));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Each row becomes a list of cell strings: a header row, then one row for the missing
            // trigger with its package number and name.
            for (Row row : book.getSheet("集成资源未部署")) {
                List<String> cells = new ArrayList<>();
                row.forEach(c -> cells.add(c.getStringCellValue()));
                sheet.add(cells);
            }
        }
        assertEquals(List.of(List.of("迁移对象编码", "迁移对象名称", "集成类型", "启动方案/服务流程", "所属资源方案包编码", "所属资源方案包"),
                List.of("acct", "会计科目", "isc_data_copy_trigger", "科目引入", "PKG01", "总账方案包")), sheet);

        // Saving a trigger with id MISSING makes the resource exist; pressing OK afterwards must
        // show it in the guide's first scheme cell.
        TestData.save("isc_data_copy_trigger", MISSING, "number", "TRG77", "name", "科目引入", "enable", true);
        Host.click(dialog, "btnok");
        assertEquals(MISSING, ((DynamicObject) guide.getModel().getValue("scheme", 0)).getPkValue());
    }

    /** One package subscribed, both missing schemes deployed; a poll while one is still deploying counts only the other. */
    @Test
    void deploysTheMissingResourcesOnline() throws Exception {
        // Status "S" on the application record lets the online deployment go ahead.
        HttpServer cloud = cloudApp("S");
        try {
            DynamicObject second = TestData.load("dmw_migration_object_eas", EasGuideData.OBJECT2);
            second.set("initschemeid", MISSING + 1);
            second.set("solutionpackageid", PACKAGE + 1);
            // A second object with its own missing trigger in PACKAGE + 1, so the scheme has two
            // missing resources in two packages.
            TestData.save(second);
            EasGuideData.project("A", "A", "A", "A");
            // The first package is saved locally and the second is only published, which is the
            // one-package-subscribed case.
            TestData.save(solution(PACKAGE, MISSING));
            IscSolutionService.publish(solution(PACKAGE + 1, MISSING + 1));
            FormView guide = openFromList();
            Host.click(guide, "btnnext");
            FormView dialog = Host.child(guide);
            // The online variant opens with its first step panel hidden.
            assertEquals(List.of("dmw_res_import_online", false), List.of(dialog.getEntityId(), dialog.ui("flexstepone").get("visible")));

            Host.click(dialog, "btnonline");
            // The deploy record for PACKAGE + 1 is looked up after btnonline, and its first main
            // resource state is changed by hand to play the deployment.
            DynamicObject deploy = BusinessDataServiceHelper.loadSingle("isc_dts_solution_deploy",
                    new QFilter[] {new QFilter("solution", "=", PACKAGE + 1)});
            deploy.getDynamicObjectCollection("main_resources").get(0).set("main_state", "READY");
            TestData.save(deploy);
            // Two polls while the resource is READY must report a deployment in progress, not a
            // finished one.
            Host.tick(dialog);
            Host.tick(dialog);
            assertEquals(List.of("正在部署...", "66%"), List.of(dialog.getModel().getValue("txtdetails"), dialog.getModel().getValue("txtpercent")));
            deploy.getDynamicObjectCollection("main_resources").get(0).set("main_state", "SUCCESS");
            TestData.save(deploy);
            // With the state SUCCESS, one more poll shows success and both the text and the
            // progress bar reach 100.
            Host.tick(dialog);
            assertEquals(List.of("部署成功", "100%", 100), List.of(dialog.getModel().getValue("txtdetails"), dialog.getModel().getValue("txtpercent"),
                    dialog.ui("progressbar").get("percent")));

            Host.click(dialog, "btnok");
            // After OK, the guide's rows carry MISSING and MISSING + 1 as their schemes, in row
            // order.
            assertEquals(List.of(MISSING, MISSING + 1), guide.getModel().getEntryEntity("treeentryentity").stream()
                    .map(r -> r.getDynamicObject("scheme").getPkValue()).toList());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            cloud.stop(0);
        }
    }

    /** Without an approved application key nothing is deployed. */
    @Test
    void refusesToDeployWithoutAnApprovedKey() throws Exception {
        // Status "F" is an application key that has not been approved.
        HttpServer cloud = cloudApp("F");
        try {
            FormView guide = openFromList();
            Host.click(guide, "btnnext");
            FormView dialog = Host.child(guide);
            Host.click(dialog, "btnonline");
            assertEquals(List.of("请先完成应用秘钥申请，再进行部署"), Host.notices(dialog, "tip"));
            // Refusal happens before any job instance is written, so the table stays empty.
            assertEquals(0, BusinessDataServiceHelper.load("isc_job_inst", "id", new QFilter[0]).length);
        } finally {
            cloud.stop(0);
        }
    }

    /** The cloud app of this tenant, in that application status, answering on this machine. */
    private static HttpServer cloudApp(String status) throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back for the target
        // url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends a 200 with no body, and every path gets this same answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The record's targeturl points at this server, so calls to the cloud app land on the
        // local port.
        TestData.save("res_pub_thirdapp_apply", 5_000_012_001L, "tenantid", "standin", "accountid", "standin", "billstatus", status,
                "targeturl", "http://localhost:" + server.getAddress().getPort() + "/", "version", 1);
        return server;
    }

    /** A solution package holding one data copy trigger. */
    private static DynamicObject solution(long id, long trigger) {
        // The package number is "PKG" plus the id, for example PKG5000011001 for PACKAGE.
        DynamicObject solution = TestData.create("isc_solution_center", id, "number", "PKG" + id, "name", "方案包");
        DynamicObject resource = solution.getDynamicObjectCollection("resources").addNew();
        resource.set("res_id", trigger);
        resource.set("res_type", "isc_data_copy_trigger");
        // The resource number is "TRG" plus the trigger id, matching the one trigger the package
        // holds.
        resource.set("res_number", "TRG" + trigger);
        resource.set("res_name", "科目引入");
        return solution;
    }

    /**
     * Opens the project list and follows the number hyperlink of EasGuideData.PROJECT; the guide
     * opened as its child form is returned.
     */
    private static FormView openFromList() {
        ListView list = Host.openList("dmw_project_eas");
        Host.hyperlink(list, "number", EasGuideData.PROJECT);
        return Host.child(list);
    }
}
