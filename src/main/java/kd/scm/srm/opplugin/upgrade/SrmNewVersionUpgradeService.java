/*
 * Upgrade step on the "pur" database with three parts. Phone values on supplier registrations and
 * supplier questionnaires are moved into new columns, split into email or phone by format. Fixed
 * configuration rows are updated depending on whether any supplier registration exists. Three
 * zh_CN button names of one component are copied into entry names, and one entry is removed. Both
 * record tables are processed in pages of PAGE_SIZE ids. Each page is read with its own query and
 * written with batched updates.
 */
package kd.scm.srm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 新版本升级：迁移供应商注册、供应商调查的手机号与邮箱，并调整门户组件配置
 */

public class SrmNewVersionUpgradeService implements IUpgradeService {


    /**
     * Number of ids per IN list and per batch of updates in the paging methods below.
     */
    int PAGE_SIZE=500;
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo=new StringBuilder();
        try {
            result.setLog("begin to upgrade SrmNewVersionUpgradeService!\n");
            // Any exception is appended to pProcessInfo, set as the error info, and rethrown as
            // KDBizException so the step fails.
            indexDataUpgrade();
            result.setLog((pProcessInfo.append("end to upgrade SrmNewVersionUpgradeService\n!\n")).toString());
        } catch (Exception e) {
            result.setErrorInfo((pProcessInfo.append(e.getMessage())).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }
    public void indexDataUpgrade() {
        DBRoute dbRoute = new DBRoute("pur");
        // The initial true is always replaced by upGradeSrmSupplier's result, which is true only
        // when t_pur_regsupplier has no rows.
        boolean isZero = true;
        // 升级供应商注册相关手机号邮箱
        isZero = upGradeSrmSupplier(dbRoute);
        // 升级供应商调查相关手机号邮箱
        upGradeSrmQuestion(dbRoute);

        //没有供应商注册数据时，更新组件配置版本
        if(isZero) {
            String updateSql = "update t_srm_compconfig set fversion = ? where fid = ?";
            List<Object[]> params = new ArrayList<>(16);
            // Both fixed t_srm_compconfig ids get fversion "2" in one batch.
            params.add(new Object[] {"2", 1480277816711966720L});
            params.add(new Object[] {"2", 1479797509361627136L});
            updateBatch(dbRoute, updateSql, params);
        }

        //存在供应商注册数据时，将升级参数置为 N
        if(!isZero){
            // Runs only when at least one registration exists, so exactly one of this update and
            // the fversion update happens on each run.
            String sql = "update t_pur_updateparamconfig set FPARAMVALUE = 'N' where FID = 2188543504261651456";
            DB.execute(dbRoute, sql);
        }

        //将组件的注册、注册查询、登录按钮中文名称同步到对应入口名称
        String sql = "select  fregbuttonname,fregquerybutton,floginbutton,FLOCALEID from T_SRM_COMPONENT_L" +
                " where fid = 1467286239672664064  and FLOCALEID = 'zh_CN'";
        // Reads the zh_CN row of one fixed component. Each of its three names is copied only when
        // non-empty, so a blank name leaves the matching entry name as it was.
        try (DataSet dataSet = DB.queryDataSet("SrmNewVersionUpgradeService.indexDataUpgrade", dbRoute, sql, null)){
            for (Row row : dataSet) {
                if(StringUtils.isNotEmpty(row.getString("fregbuttonname"))){
                    String fregbuttonname = row.getString("fregbuttonname");
                    sql = "update t_srm_compeentryconfig_l set fentryname = ? where FENTRYID = 1840058988495163392";
                    DB.execute(dbRoute, sql, new Object[] {fregbuttonname});
                }
                if(StringUtils.isNotEmpty(row.getString("fregquerybutton"))){
                    String fregquerybutton = row.getString("fregquerybutton");
                    sql = "update t_srm_compeentryconfig_l set fentryname = ? where FENTRYID = 1840058988495163394";
                    DB.execute(dbRoute, sql, new Object[] {fregquerybutton});
                }
                if(StringUtils.isNotEmpty(row.getString("floginbutton"))){
                    String floginbutton = row.getString("floginbutton");
                    sql = "update t_srm_compeentryconfig_l set fentryname = ? where FENTRYID = 1840058988495163395";
                    DB.execute(dbRoute, sql, new Object[] {floginbutton});
                }
            }
        }
        // The localized rows of this entry are deleted before the entry itself, in both tables.
        sql = "delete from t_srm_compeentryconfig_l  where fentryid = 1840058988495163393";
        DB.execute(dbRoute, sql);
        sql = "delete from T_SRM_COMPEENTRYCONFIG  where fentryid = 1840058988495163393";
        DB.execute(dbRoute, sql);
    }

    /**
     * Loads all questionnaire ids into memory, then hands them to doSrmQuestionUpgrade one page of
     * at most PAGE_SIZE ids at a time.
     */
    private void upGradeSrmQuestion(DBRoute dbRoute) {
        String sql=" select  fid from t_srm_supquestion";
        int count=0;
        try (DataSet dataSet =  DB.queryDataSet("SrmNewVersionUpgradeService.upGradeSrmQuestion", dbRoute, sql,
                null)){
            List<Long> idList= new ArrayList<>();
            dataSet.forEach(row -> idList.add(row.getLong("fid")));
            count=idList.size();
            // Ceiling division: with 1201 ids and PAGE_SIZE 500, 1201/500 is 2 plus one for the
            // remainder, giving pages [0,500), [500,1000) and [1000,1201).
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Long> subIdList ;
                // The last page is cut at the list size so subList never runs past the end.
                if((pageIndex+1)*PAGE_SIZE>idList.size()){
                    subIdList=idList.subList(pageIndex * PAGE_SIZE, idList.size());
                }
                else{
                    subIdList=idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }

                if (subIdList != null && !subIdList.isEmpty()) {
                    doSrmQuestionUpgrade(subIdList);
                }
            }
        }
    }

    /**
     * Reads fphone for the ids of one page through an IN list built by joining the numeric ids.
     * The value is then copied into fnewemail when StringUtils.isEmail accepts it, otherwise into
     * fnewphone. Empty phones are skipped, and fphone itself is not changed.
     */
    private void doSrmQuestionUpgrade(List<Long> subIdList) {
        DBRoute dbRoute = new DBRoute("pur");
        List<Object[]> phoneParams =new ArrayList<>(16);
        List<Object[]> emailParams =new ArrayList<>(16);
        String sql="select fid,fphone from t_srm_supquestion where fid in ("+StringUtils.join(subIdList.toArray(),",")+")";
        try (DataSet dataSet =  DB.queryDataSet("SrmNewVersionUpgradeService.doSrmQuestionUpgrade", dbRoute, sql,
                null)){
            for (Row row : dataSet) {
                String fphone=row.getString("fphone");
                if (StringUtils.isNotEmpty(fphone)) {
                    if(StringUtils.isEmail(fphone)){
                        emailParams.add(new Object[] {row.getString("fphone"), row.getLong("fid")});
                    }
                    else {
                        phoneParams.add(new Object[] {row.getString("fphone"), row.getLong("fid")});
                    }
                }
            }
        }
        // Each list is written only when non-empty, so a page with only phones or only emails
        // issues one batch.
        if(phoneParams.size()>0) {
            String updateSQl = "update t_srm_supquestion set fnewphone = ? where fid = ?";
            updateBatch(dbRoute, updateSQl, phoneParams);
        }
        if(emailParams.size()>0) {
            String updateSQl = "update t_srm_supquestion set fnewemail = ? where fid = ?";
            updateBatch(dbRoute, updateSQl, emailParams);
        }
    }

    /**
     * Pages through all t_pur_regsupplier ids exactly like upGradeSrmQuestion, handing each page
     * to doUpgrade. It returns true only when the table has no rows.
     */
    private boolean upGradeSrmSupplier(DBRoute dbRoute) {
        boolean isZero = true;
        String sql=" select  fid from t_pur_regsupplier";
        int count=0;
        try (DataSet dataSet =  DB.queryDataSet("SrmNewVersionUpgradeService.indexDataUpgrade", dbRoute, sql,
                null)){
            List<Long> idList= new ArrayList<>();
            dataSet.forEach(row -> idList.add(row.getLong("fid")));
            count=idList.size();
            if(count>0){
                isZero = false;
            }
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Long> subIdList ;
                if((pageIndex+1)*PAGE_SIZE>idList.size()){
                     subIdList=idList.subList(pageIndex * PAGE_SIZE, idList.size());
                }
                else{
                     subIdList=idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }

                if (subIdList != null && !subIdList.isEmpty()) {
                    doUpgrade(subIdList);
                }
            }
        }
        return isZero;
    }

    /**
     * Same email-or-phone split as doSrmQuestionUpgrade, applied to t_pur_regsupplier: fphone goes
     * to fnewemail or fnewphone for the ids of one page.
     */
    private void doUpgrade( List<Long> subIdList ) {
        DBRoute dbRoute = new DBRoute("pur");
        List<Object[]> phoneParams =new ArrayList<>(16);
        List<Object[]> emailParams =new ArrayList<>(16);
        String sql="select fid,fphone from t_pur_regsupplier where fid in ("+StringUtils.join(subIdList.toArray(),",")+")";
        try (DataSet dataSet =  DB.queryDataSet("SrmNewVersionUpgradeService.indexDataUpgrade", dbRoute, sql,
                null)){
            for (Row row : dataSet) {
                String fphone=row.getString("fphone");
                if (StringUtils.isNotEmpty(fphone)) {
                    if(StringUtils.isEmail(fphone)){
                        emailParams.add(new Object[] {row.getString("fphone"), row.getLong("fid")});
                    }
                    else {
                        phoneParams.add(new Object[] {row.getString("fphone"), row.getLong("fid")});
                    }
                }
            }
        }
        if(phoneParams.size()>0) {
            String updateSQl = "update t_pur_regsupplier set fnewphone = ? where fid = ?";
            updateBatch(dbRoute, updateSQl, phoneParams);
        }
        if(emailParams.size()>0) {
            String updateSQl = "update t_pur_regsupplier set fnewemail = ? where fid = ?";
            updateBatch(dbRoute, updateSQl, emailParams);
        }
    }

    /**
     * Runs one parameterized statement once per parameter row on the given route.
     */
    private void updateBatch(DBRoute dbRoute, String updateSql, List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, updateSql, paramsList);
    }

}
