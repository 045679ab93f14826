/*
 * Copies each inquiry's supplier name from t_pur_issuerfi into its multi-language table
 * t_pur_issuerfi_l as a zh_CN row. The copy runs in the "scm" database. It first reads which ids
 * already have a zh_CN row, then walks every source row, skipping those ids. For each remaining
 * row it builds an insert with a freshly generated primary key. Inserts are sent in batches of a
 * little over 2000 rows, with a final batch for the rest.
 */
package kd.scm.srm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级询价单供应商名称的多语言数据
 */

public class SrmIssueRfiSupplierNameUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(SrmIssueRfiSupplierNameUpgradeService.class);
    /**
     * 功能描述：<br>
     * 将询价单供应商名称写入多语言表<br>
     *
     * @param ver
     * @param iteration
     * @param dbKey        数据库名
     * @param sqlFileName
     * @return 升级结果
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Any exception from the copy is recorded on the result and rethrown as KDBizException, so
        // the upgrade step fails rather than reporting success.
        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog("begin to update SrmIssueRfiSupplierNameUpgradeService configuration!");
            // The dbKey argument of this method is not used; the route is fixed to "scm" and the
            // table and column names are passed explicitly.
            upgrade("scm","fid","fsuppliername","t_pur_issuerfi","t_pur_issuerfi_l",pProcessInfo);
            result.setLog("end to update SrmIssueRfiSupplierNameUpgradeService configuration!");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    /**
     * Generic copier: selects idFiledName and multiFiledName from srcTableName and inserts them
     * into tarTablename with a new FPKID and FLOCALEID "zh_CN". It always returns true; errors
     * surface only as exceptions.
     */
    public boolean upgrade(String dbKey, String idFiledName, String multiFiledName, String srcTableName, String tarTablename, StringBuilder pProcessInfo){

        int pageSize = 2000;
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select ").append(idFiledName);
        selectSql.append(",").append(multiFiledName);
        selectSql.append(" from  ").append(srcTableName);

        StringBuilder updateSql = new StringBuilder();
        // Column order id, name, FPKID, FLOCALEID must match the order in which values are added
        // to each parameter row below.
        updateSql.append("insert ").append(tarTablename).append(" ( ").append(idFiledName);
        updateSql.append(",").append(multiFiledName);
        updateSql.append(", FPKID ,FLOCALEID ");
        updateSql.append(" )");
        updateSql.append(" values ( ?,?,?,? ");
        updateSql.append(" )");

        //一次查询目标表中已有的中文数据，已有的不再插入
        String selectFromTarSql = "select " + idFiledName + " from  " + tarTablename +" where flocaleid = 'zh_CN'";
        Set<Object> tarIds = new HashSet<>();
        try (DataSet tarDs = getDataSet(dbKey, selectFromTarSql)) {
            // The distinct id count of a copy is used only as the set's initial capacity. Counting
            // on a copy leaves tarDs itself unread for the loop that fills the set.
            tarIds = new HashSet<>(tarDs.copy().count(idFiledName, true));
            while (tarDs.hasNext()) {
                Row row = tarDs.next();
                Object id = row.get(idFiledName);
                tarIds.add(id);
            }
        }

        try (DataSet srcDs = getDataSet(dbKey, selectSql.toString())) {
            // One key is generated per distinct source id, so there are always enough keys even
            // though skipped rows use none. With 5 source ids, 2 already in the target, 5 keys are
            // made and ids[0] to ids[2] are used.
            int count = srcDs.copy().count(idFiledName, true);
            long[] ids = ID.genLongIds(count);

            List<Object[]> allParamsList = new ArrayList<>(2048);
            int i = 0;
            while (srcDs.hasNext()) {
                Row row = srcDs.next();
                List<Object> paramsList = new ArrayList<>(3);
                Object id = row.get(idFiledName);
                // Rows whose id already has a zh_CN row are skipped, so rerunning the upgrade does
                // not insert duplicates.
                if (tarIds.contains(id)){
                    continue;
                }
                paramsList.add(id);
                paramsList.add(row.get(multiFiledName));
                paramsList.add(ids[i]);
                // i advances only for inserted rows, so generated keys are used consecutively
                // without gaps.
                i ++ ;
                paramsList.add("zh_CN");

                allParamsList.add(paramsList.toArray());

                // Flushes once the buffer exceeds pageSize, so each full batch holds 2001 rows.
                // Clearing afterwards starts the next batch empty.
                if (allParamsList.size() > pageSize){
                    updateBatch(dbKey, updateSql.toString(), allParamsList);
                    allParamsList.clear();
                }
            }
            // Sends the remainder that never reached the threshold, including the case where fewer
            // than 2001 rows needed inserting.
            if (allParamsList.size() > 0) {
                updateBatch(dbKey, updateSql.toString(), allParamsList);
            }
        }

        return true;
    }

    private void updateBatch(String dbKey, String updateSql, List<Object[]> paramsList) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        DB.executeBatch(dbRoute, updateSql, paramsList);
    }

    private DataSet getDataSet(String dbKey, String sql) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        // The current request's trace id is passed as the query's identifying key.
        return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
    }

}
