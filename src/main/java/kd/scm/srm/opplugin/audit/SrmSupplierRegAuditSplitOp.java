/*
 * Audits supplier registration bills. The load step pulls registration, qualification, contact,
 * bank, scope and attachment fields, and two validators are registered. Before the transaction,
 * each bill copies its contact value into newphone or newemail and drops attachment rows that hold
 * no files. Inside the transaction, two pbd_srmdatasetting configs are looked up by number. For
 * each bill, a PurDataHandleArgs is built, serialized to JSON and dispatched to a data-handling
 * service, which is told to write its outcome into the bill's executeresult field.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.srm.opplugin.validator.SrmSupplierRegAuditSplitValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegValidator;

/**
 * @description 供应商注册审核OP
 */
public class SrmSupplierRegAuditSplitOp extends AbstractOperationServicePlugIn {

    /**
     * 准备字段
     * @param evt
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt){
        // Must cover every field read or set later: origin, phone, newphone, newemail, attachentry
        // and executeresult.
        List<String> propertys = evt.getFieldKeys();
        propertys.add("biztype");
        propertys.add("auditstatus");
        propertys.add("auditopinion");
        propertys.add("name");//供应商名称
        propertys.add("societycreditcode");//统一社会信用代码
        propertys.add("phone");//手机或邮箱
        propertys.add("linkman");//法人代表
        propertys.add("email");//邮箱
        propertys.add("org");//申请组织
        propertys.add("curr");//默认币种
        propertys.add("ctrlstrategy");//默认账套
        propertys.add("createorg");//虚拟账套
        propertys.add("entry_aptitude.aptitudename");//资质证明
        propertys.add("entry_aptitude.issuedate");//发证日期
        propertys.add("entry_aptitude.dateto");//有效期至
        propertys.add("entry_aptitude.checkdate");//审查时间
        propertys.add("entry_link.name1");//联系地址
        propertys.add("entry_link.mobile1");//手机号码
        propertys.add("entry_link.email1");//邮件
        propertys.add("entry_link.isdefault_link");//是否默认
        propertys.add("entry_bank.account");//银行账户
        propertys.add("entry_bank.accountname");//开户-名
        propertys.add("entry_bank.bank");//开户行
        propertys.add("entry_bank.acccurr");//币种
        propertys.add("entry_bank.isdefault");//是否默认
        propertys.add("entry_bank.seq");//排序
        propertys.add("scopeentity");//经营范围
        propertys.add("scopeentity.province");//省份
        propertys.add("listeddate");//上市日期
        propertys.add("regdate");//注册日期
        propertys.add("regstockentry");
        propertys.add("regstockentry.stockratio");
        propertys.add("certifiapply");//证书颁发机构
        propertys.add("issuerfiid");//认证有效期
        propertys.add("executeresult");//执行结果
        propertys.add("origin");

        propertys.add("phone");//电话
        propertys.add("newphone");//新电话
        propertys.add("newemail");//新邮箱
        propertys.add("attachentry.supqualificationatt");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id", new QFilter[]{new QFilter("number", "=", "srmsupregaudit")});
        DynamicObject config2 = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id", new QFilter[]{new QFilter("number", "=", "srmsupregaudit2")});
        // With no "srmsupregaudit" config, nothing is dispatched. With only the second config
        // missing, bills whose origin is not "1" are still dispatched, but with a null task config
        // id.
        if (null != config) {
            Long configId = config.getLong("id");
            Long configId2 = config2 == null ? null : config2.getLong("id");
            for (DynamicObject data : dataEntities) {
                String origin = data.getString("origin");
                PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
                // Origin "1" uses the srmsupregaudit config. Any other origin value uses the
                // srmsupregaudit2 config and source bill type.
                if (origin.equals("1")) {
                    purDataHandleArgs.setSourceBillType("srmsupplierregaudit");
                    purDataHandleArgs.setTaskConfigId(configId);
                } else {
                    purDataHandleArgs.setSourceBillType("srmsupplierregaudit2");
                    purDataHandleArgs.setTaskConfigId(configId2);
                }
                // The same bill pk is passed twice: parsed to a long as the supplier id, and as a
                // string as the source bill id.
                purDataHandleArgs.setSupId(Long.parseLong(data.getPkValue().toString()));
                //报傳的單據pk
                purDataHandleArgs.setSourceBillId(data.getPkValue().toString());
                //赋值结果字段
                purDataHandleArgs.setSourceBillResultFiled("executeresult");//供应商注册审核执行结果,供应商登录引导页-步骤一
                purDataHandleArgs.setSourceBillkey("srm_supplierreg");
                //入参
                String args = SerializationUtils.toJsonString(purDataHandleArgs);
                doDispatchService(args);
            }
        }
    }

    /**
     * Runs over every bill passed to the operation, not only the validated ones.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject info : dataEntities) {
            //仅此处审核的供应商，时间将手机与邮件回写
            String phone = info.getString("phone");
            if (!StringUtils.isEmail(phone)) {
                info.set("newphone", phone);
            } else {
                info.set("newemail", phone);
            }
            DynamicObjectCollection attachentry = info.getDynamicObjectCollection("attachentry");
            // Rebuilds the attachment entry, keeping only rows whose supqualificationatt holds at
            // least one file. For example, three rows with one carrying a file leave one row.
            DynamicObjectCollection newAttachentry = new DynamicObjectCollection();
            for (DynamicObject row : attachentry) {
                DynamicObjectCollection supqualificationatt = row.getDynamicObjectCollection("supqualificationatt");
                if (supqualificationatt.size() > 0) {
                    newAttachentry.add(row);
                }
            }
            info.set("attachentry", newAttachentry);
        }
    }

    /**
     * Invokes doPurDataHandle on PurDataHandleService of app "pbd" under "scm", with the JSON
     * string as its only argument.
     */
    private void doDispatchService(String args) {
        DispatchServiceHelper.invokeBizService("scm", "pbd",
                "PurDataHandleService", "doPurDataHandle", new Object[]{args});
    }

    /**
     * Registers the general registration validator first, then the audit-specific one.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSupplierRegValidator());
        e.addValidator(new SrmSupplierRegAuditSplitValidator());
    }
}
