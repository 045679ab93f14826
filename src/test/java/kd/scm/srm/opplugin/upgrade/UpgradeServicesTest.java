/*
 * Runs two upgrade services straight against the database behind route "scm" and checks the rows
 * they leave behind. Before each test, every table these tests fill or read is emptied. insert
 * writes fixture rows with plain SQL, and rows turns a query's columns aliased a and b into "a|b"
 * strings, so each assertion compares lists of such strings. The first test feeds the
 * supplier-name service and then runs it a second time. The other two tests run the new-version
 * service, one with registration and questionnaire rows present and one without them, and compare
 * the parameter and component versions that result.
 */
package kd.scm.srm.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Runs the upgrade services against the MariaDB server that the setting kd.db.url names. */
class UpgradeServicesTest {
    /**
     * All statements and queries here go through this route. The supplier-name service is also
     * given "scm" as its route argument.
     */
    private static final DBRoute ROUTE = DBRoute.of("scm");

    @BeforeEach
    void emptyTables() {
        // Clears leftover rows from earlier tests or runs, which would otherwise change the row
        // counts and lists asserted below.
        for (String table : new String[] {"t_pur_issuerfi", "t_pur_issuerfi_l", "t_pur_regsupplier", "t_srm_supquestion",
                "t_srm_compconfig", "t_pur_updateparamconfig", "T_SRM_COMPONENT_L", "T_SRM_COMPEENTRYCONFIG", "t_srm_compeentryconfig_l"}) {
            DB.execute(ROUTE, "delete from " + table);
        }
    }

    /**
     * Passes the params to DB.execute together with the statement; the tests here write all values
     * inline.
     */
    private static void insert(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /**
     * Joins columns a and b of each row as "a|b". String concatenation turns a null column into
     * the text "null", which the expected lists rely on, as in "86-13800000000|null".
     * Try-with-resources closes the DataSet.
     */
    private static List<String> rows(String sql) {
        List<String> result = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", ROUTE, sql)) {
            for (Row row : dataSet) {
                result.add(row.getString("a") + "|" + row.getString("b"));
            }
        }
        return result;
    }

    @Test
    void supplierNamesGetOneChineseRowEachAndARerunAddsNothing() {
        // Acme has no language row, Bolt already has a zh_CN row, and Core has only an en_US row.
        insert("insert into t_pur_issuerfi values (1, 'Acme'), (2, 'Bolt'), (3, 'Core')");
        insert("insert into t_pur_issuerfi_l values (10, 2, 'Bolt old', 'zh_CN'), (11, 3, 'Core en', 'en_US')");
        SrmIssueRfiSupplierNameUpgradeService service = new SrmIssueRfiSupplierNameUpgradeService();

        assertTrue(service.beforeExecuteSqlWithResult(null, null, "scm", null).isSuccess());
        List<String> chinese = rows("select fid a, fsuppliername b from t_pur_issuerfi_l where FLOCALEID = 'zh_CN' order by fid");
        // Acme and Core get a zh_CN row that copies the header name, while Bolt keeps its existing
        // "Bolt old".
        assertEquals(List.of("1|Acme", "2|Bolt old", "3|Core"), chinese);

        // Before the first run there are 2 language rows, and the first run adds the zh_CN rows
        // for Acme and Core, making 4. After the second run the count is still 4, so a rerun adds
        // nothing.
        service.beforeExecuteSqlWithResult(null, null, "scm", null);
        assertEquals(4, rows("select fid a, FPKID b from t_pur_issuerfi_l").size());
    }

    @Test
    void phonesAndEmailsAreSortedAndTheParameterIsSetWhenRegistrationsExist() {
        // The three phones are a number with a country prefix, an email address and an empty
        // string.
        insert("insert into t_pur_regsupplier (fid, fphone) values (1, '86-13800000000'), (2, 'a@b.com'), (3, '')");
        insert("insert into t_srm_supquestion (fid, fphone) values (5, 'q@b.com'), (6, '13900000000')");
        insert("insert into t_srm_compconfig values (1480277816711966720, '1'), (1479797509361627136, '1')");
        insert("insert into t_pur_updateparamconfig values (2188543504261651456, 'Y')");
        insert("insert into T_SRM_COMPONENT_L values (1, 1467286239672664064, 'zh_CN', 'Register', '', 'Login')");
        insert("insert into T_SRM_COMPEENTRYCONFIG values (1840058988495163393, 1)");
        insert("insert into t_srm_compeentryconfig_l values (1, 1840058988495163392, 'zh_CN', 'old'), (2, 1840058988495163394, 'zh_CN', 'query'),"
                + " (3, 1840058988495163395, 'zh_CN', 'old'), (4, 1840058988495163393, 'zh_CN', 'gone')");

        // Every argument is null here, unlike the supplier-name service, which is given the route.
        new SrmNewVersionUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);

        assertEquals(List.of("86-13800000000|null", "null|a@b.com", "null|null"), phoneAndEmail("t_pur_regsupplier"));
        assertEquals(List.of("null|q@b.com", "13900000000|null"), phoneAndEmail("t_srm_supquestion"));
        // When registration rows exist, the parameter changes from Y to N and both component
        // versions stay at 1.
        assertEquals(List.of("N|x"), rows("select FPARAMVALUE a, 'x' b from t_pur_updateparamconfig"));
        assertEquals(List.of("1|x", "1|x"), rows("select fversion a, 'x' b from t_srm_compconfig"));
        // Entries 1840058988495163392 and 1840058988495163395 take the texts Register and Login
        // from the component's language row, and entry 1840058988495163394 keeps "query". The
        // language row of entry 1840058988495163393 is deleted.
        assertEquals(List.of("1840058988495163392|Register", "1840058988495163394|query", "1840058988495163395|Login"),
                rows("select FENTRYID a, fentryname b from t_srm_compeentryconfig_l order by FENTRYID"));
        // The entry config row 1840058988495163393 is deleted as well.
        assertTrue(rows("select fentryid a, fid b from T_SRM_COMPEENTRYCONFIG").isEmpty());
    }

    @Test
    void withoutRegistrationsTheComponentVersionsAreRaised() {
        insert("insert into t_srm_compconfig values (1480277816711966720, '1'), (1479797509361627136, '1')");
        insert("insert into t_pur_updateparamconfig values (2188543504261651456, 'Y')");

        new SrmNewVersionUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);

        // With no registration or questionnaire rows, both versions rise from 1 to 2 and the
        // parameter stays Y.
        assertEquals(List.of("2|x", "2|x"), rows("select fversion a, 'x' b from t_srm_compconfig"));
        assertEquals(List.of("Y|x"), rows("select FPARAMVALUE a, 'x' b from t_pur_updateparamconfig"));
    }

    /**
     * Rows come back ordered by fid, so the expected lists follow the ids in the order they were
     * inserted.
     */
    private static List<String> phoneAndEmail(String table) {
        return rows("select fnewphone a, fnewemail b from " + table + " order by fid");
    }
}
