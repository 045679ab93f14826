/*
 * Issues an RFI on audit by giving each bill a mail validity date, registering its supplier in the
 * supplier register and then sending it an RFI message. Before the transaction, a bill with no
 * mail validity gets seven days past the date that DateUtil.formatEndDate derives from the
 * server's current time. After the transaction, every bill is passed to SrmAddSupplierRegUtil
 * along with row selections that carry the bill ids. The register ids are then queried by supplier
 * name, and each bill is sent through SrmSendEmailUtil with its matching id and its message config
 * id.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.common.SrmAddSupplierRegUtil;
import kd.scm.srm.common.SrmSendEmailUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:发起rfi审核，生成供应商注册名录，发送邮件
 */
@SdkDeprecated
public class SrmIssueRFIAuditOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(SrmIssueRFIAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The bill objects that the later events receive load only the fields named here, so every
        // field read below, such as suppliername, mailvalidity and rfimsgconfig.id, must be
        // listed.
        e.getFieldKeys().add("required");
        e.getFieldKeys().add("rficontent");
        e.getFieldKeys().add("suppliername");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("mailvalidity");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("certifiapply");
        e.getFieldKeys().add("projectname");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("regsupplier");
        e.getFieldKeys().add("haveregrfi");
        e.getFieldKeys().add("rfimsgconfig");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // 邮件有效期默认7天
            if (Objects.isNull(bill.get("mailvalidity"))) {
                // Setting the value before the transaction means the default is saved with the
                // bill. For example, a bill audited on day D gets the formatEndDate value of D
                // plus 7 days.
                bill.set("mailvalidity", DateUtil.addDays(DateUtil.formatEndDate(TimeServiceHelper.now()), 7));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 取供应商名称集合
        List<String> nameList = new ArrayList<>(10);
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // The bills feed two collections: one supplier name per bill, with repeats kept, and one
        // selected row per bill keyed by the bill's long id, which is what addSupplierReg
        // receives.
        for (DynamicObject bill : dataEntities) {
            String name = bill.getString("suppliername");
            nameList.add(name);
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(bill.getLong("id"));
            listSelectedRows.add(listSelectedRow);
        }
        // 调用添加对应供应商注册名录
        SrmAddSupplierRegUtil.addSupplierReg(dataEntities, listSelectedRows);
        //发送邮件
        Map<String, Long> ids = getSupplierRegId(nameList);
        // The name lookup runs after addSupplierReg so that register rows it creates can be found.
        // When no register row matches a bill's supplier name, ids.get returns null and that null
        // is passed to sendRfiMessage.
        for (DynamicObject bill : dataEntities) {
            String name = bill.getString("suppliername");
            long rfimsgconfigId = bill.getLong("rfimsgconfig.id");
            SrmSendEmailUtil.sendRfiMessage(bill, ids.get(name), rfimsgconfigId);
        }
    }

    private Map<String, Long> getSupplierRegId(List<String> nameList) {
        Map<String, Long> billIdsMap = new HashMap<>(16);
        // Only id and name are read from adm_supplierreg, filtered by the names collected from the
        // bills.
        DynamicObjectCollection query = QueryServiceHelper.query("adm_supplierreg", "id,name",
                new QFilter[]{new QFilter("name", "in", nameList)});
        if (!query.isEmpty()) {
            for (DynamicObject dyo : query) {
                String name = dyo.getString("name");
                Long id = dyo.getLong("id");
                // If several register rows share a name, the one returned last overwrites the
                // earlier ids in the map.
                billIdsMap.put(name, id);
            }
        }
        return billIdsMap;
    }
}
