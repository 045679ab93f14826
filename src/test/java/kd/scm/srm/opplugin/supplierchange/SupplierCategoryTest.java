/*
 * Checks the supplier category library's save and source-list operations and the category change
 * bill's submit checks, using supplierchange_quit.json. SceneProbe is registered as the action
 * class of the category scene's data setting, and the save test reads back which rows reached it.
 */
package kd.scm.srm.opplugin.supplierchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.opplugin.JobTestSupport;

/** The supplier category library (save, source-list flag) and the category change bill's submit checks. */
class SupplierCategoryTest extends JobTestSupport {
    /** Stands for the scene's action: notes the rows the scene was handed. */
    public static class SceneProbe extends AbstractPurDataHandleAction {
        /**
         * Static, so the rows recorded by whatever instance runs are readable here; it keeps its
         * contents between tests, so the save test clears it first.
         */
        static final List<Object> HANDED = new ArrayList<>();

        @Override
        public void doExecute() {
            context.getDatas().forEach(d -> HANDED.add(d.getPkValue()));
        }
    }

    @BeforeEach
    void data() {
        load("supplierchange_quit.json");
    }

    @Test
    void saveHandsTheRowsToTheCategoryScene() {
        // Puts a data setting numbered srmcategorysynchro into the store, with SceneProbe as its
        // single action class.
        Store.loadRecords(Map.of("pbd_srmdatasetting", List.of(Map.of("id", 9, "number", "srmcategorysynchro",
                "entryentity", List.of(Map.of("actionclass", SceneProbe.class.getName()))))));
        SceneProbe.HANDED.clear();
        assertTrue(run("srm_supcategory", "save", 1L, 3L).isSuccess());
        // Categories 1 and 3 reach the scene in the order they were saved.
        assertEquals(List.of(1L, 3L), SceneProbe.HANDED);
    }

    @Test
    void synStatusFlipsTheSourceListFlag() {
        assertTrue(run("srm_supcategory", "synstatus", 1L, 2L).isSuccess());
        // Afterwards category 1 is in the source list and category 2 is not.
        assertTrue(get("srm_supcategory", 1L).getBoolean("issourcelist"));
        assertFalse(get("srm_supcategory", 2L).getBoolean("issourcelist"));
    }

    @Test
    void changeSubmitRefusesRepeatedChangedOrPendingCategories() {
        OperationResult result = run("srm_categorychg", "submit", 1L, 2L);
        // Only change bill 1 passes and moves to B. Bill 2 collects four errors: duplicate rows, a
        // missing category or after-change status, a changed category state, and a pending bill
        // for the same category.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals("B", get("srm_categorychg", 1L).getString("auditstatus"));
        assertEquals(List.of("第1行与第2行数据重复。", "按品类引入时，请录入品类且填写采购品类变更后状态。", "品类[Paint]/物料[Bolt]状态已发生改变，请检查。",
                "已存在未处理（提交审批）品类[ Paint,Paint ]，请等待处理后（审批通过/审批驳回）或者撤销该单据后再申请变更。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());
    }
}
