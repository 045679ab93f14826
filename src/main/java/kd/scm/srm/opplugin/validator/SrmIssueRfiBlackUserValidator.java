/*
 * Validates the phone and email on every data entity by first gathering them into sets, then
 * running one query per check over those sets, and finally walking the entities again to attach
 * error messages. The blacklist check runs whenever any phone or email is present and compares
 * phones exactly as entered. The internal-user, pending-registration and sourcing-expert checks
 * run only when SrmSupplierVersionUtil.isEnableSupplieSrmVersion() returns true, and they compare
 * only the second hyphen-separated segment of the phone. Each check runs only if every earlier
 * check passed for the whole batch, so one failing entity stops the later checks for all entities.
 */
package kd.scm.srm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmSupplierVersionUtil;

/**
 * 校验单据中的手机号或邮箱账号：
 * 1：不能已列入人员黑名单；
 * 2：不能和已注册的用户、业务伙伴下的账号重复，业务伙伴账号重复数量通过SRM参数【XV1IC150UR4:suppliercount】控制（为空或者0则不进行该数量校验）；
 * 3：不能和待处理的注册资料申请中的账号重复；
 * 4：不能和寻源专家资料中的手机号或邮箱重复。
 */

public class SrmIssueRfiBlackUserValidator extends AbstractValidator {

    /**
     * Adds email and phone to the loaded properties so the getString calls in validate and in the
     * check methods find them on each data entity.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> filds = super.preparePropertys();
        filds.add("email");
        filds.add("phone");
        return filds;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // These sets are built once across all entities. phoneSet keeps phones as entered, area
        // prefix included, for the blacklist lookup. phoneNoAreaSet keeps only the second
        // hyphen-separated segment for the other lookups. emailSet serves all four checks.
        Set<String> phoneSet = new HashSet<>(16);
        HashSet<String> emailSet = new HashSet<>(16);
        HashSet<String> phoneNoAreaSet = new HashSet<>(16);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String email = dataEntity.getString("email");
            String phone = dataEntity.getString("phone");

            if(StringUtils.isNotEmpty(phone)) {
                phoneSet.add(phone);  // 手机号码带国家区域
                // For "86-13800000000", split gives ["86","13800000000"] and the number is added.
                // A phone without a hyphen yields one element and stays out of phoneNoAreaSet, and
                // the later checks, which also compare split[1], never match it.
                String[] split = phone.split("-");
                if(split.length > 1){
                    phoneNoAreaSet.add(split[1]);
                }
            }
            if(StringUtils.isNotEmpty(email)) {
                emailSet.add(email);
            }
        }

        // With no phone and no email anywhere in the batch, no query runs and validation passes.
        if (phoneSet.size() > 0 || emailSet.size() > 0) {
//            检查组件维护的黑名单用户
            boolean isSuccess = checkBlackUser(phoneSet, emailSet);
            boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
            // isSuccess carries the batch result forward: each later check runs only when the
            // version flag is on and no earlier check added an error for any entity.
            if(isSuccess && enableSupplieSrmVersion){
//            检查是否能和其它内部用户账号邮箱手机号重复
                isSuccess = checkUser(phoneNoAreaSet, emailSet);
            }
            // checkOnRegSupplier adds phones into the set it is given, so the phoneNoAreaSet
            // passed to checkSrcUser below can also hold phones of users found by email.
            if(isSuccess && enableSupplieSrmVersion){
//           检查是否能和注册界面的账号邮箱手机号重复
                isSuccess = checkOnRegSupplier(phoneNoAreaSet, emailSet);
            }
            if(isSuccess && enableSupplieSrmVersion){
//           检查是否能和寻源专家的手机号和邮箱重复
                checkSrcUser(phoneNoAreaSet, emailSet);
            }
        }
    }

    /**
     * 检查是否能和寻源专家的手机号和邮箱重复
     */
    private boolean checkSrcUser(Set<String> phoneSet, Set<String> emailSet) {
        // 检查是否能和寻源专家的手机号和邮箱重复
        QFilter qFilter = new QFilter("telephone", "in",phoneSet);
        // Telephones and emails from matching src_regexpert rows are merged into one set, so an
        // entity's phone segment or email matches against either column.
        qFilter.or(new QFilter("email","in",emailSet));
        DynamicObjectCollection dyns = QueryServiceHelper.query("src_regexpert", "id,telephone,email", qFilter.toArray());
        Set<String> phoneAndEmailSet = new HashSet<>(16);

        for (DynamicObject row : dyns) {
            if(!StringUtils.isBlank(row.getString("telephone"))){
                phoneAndEmailSet.add(row.getString("telephone"));
            }
            if(!StringUtils.isBlank(row.getString("email"))){
                phoneAndEmailSet.add(row.getString("email"));
            }
        }
        boolean isSuccess = true;
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String email = dataEntity.getString("email");
            String phone = dataEntity.getString("phone");
            String msg = ResManager.loadKDString("此账号（{0}）已在寻源专家资料中存在，无法注册成为供应商用户。", "SrmIssueRfiBlackUserValidator_6", "scm-srm-opplugin", new Object[]{phone});
            String[] split;
            // At most one message is added per entity. The phone's second hyphen-separated segment
            // is tested first, and the email only when the phone does not match. msg is reloaded
            // with the email so the message names the value that matched.
            if(StringUtils.isNotEmpty(phone) && (split = phone.split("-")).length > 1  &&  phoneAndEmailSet.contains(split[1])) {
                this.addErrorMessage(extendedDataEntity, msg);
                isSuccess = false;
            }else if (StringUtils.isNotEmpty(email) && phoneAndEmailSet.contains(email) ){
                msg = ResManager.loadKDString("此账号（{0}）已在寻源专家资料中存在，无法注册成为供应商用户。", "SrmIssueRfiBlackUserValidator_6", "scm-srm-opplugin", new Object[]{email});
                this.addErrorMessage(extendedDataEntity, msg);
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * 注册的手机号或邮箱账号不能和待处理的注册资料申请中的手机号或邮箱账号重复。
     */
    private boolean checkOnRegSupplier(Set<String> phoneSet, Set<String> emailSet) {
//        按邮箱查询bos_user表的手机号，一并参与校验
        QFilter userQf = new QFilter("email", "in",emailSet);
        // Phones of bos_user records whose email is in emailSet are added to phoneSet, which is
        // the caller's own set. This widens the registration query below to registrations carrying
        // those users' phones.
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "phone", userQf.toArray());
        for (DynamicObject row : users) {
            if(StringUtils.isNotEmpty(row.getString("phone"))) {
                phoneSet.add(row.getString("phone"));
            }
        }

        boolean isSuccess = true;
        QFilter qFilter = new QFilter("phone", "in",phoneSet);
        // Besides newphone against phones and newemail against emails, the registration's phone
        // column is matched against both the phone set and the email set.
        qFilter.or(new QFilter("phone","in",emailSet));
        qFilter.or(new QFilter("newphone","in",phoneSet));
        qFilter.or(new QFilter("newemail","in",emailSet));
        // 只判断审核状态为A、B、D的注册资料申请
        List<String> regauditstatusList = new ArrayList<>(16);
        regauditstatusList.add("A");
        regauditstatusList.add("B");
        regauditstatusList.add("D");
        qFilter.and(new QFilter("auditstatus","in",regauditstatusList) );
        DynamicObjectCollection supplierregs = QueryServiceHelper.query("srm_supplierreg", "id,phone,newphone,newemail", qFilter.toArray());
        Set<String> regAccountSet = new HashSet<>(16);
        // regAccountSet collects phone, newphone and newemail of every returned registration,
        // empty values included. Only its contents are compared below, not which column each value
        // came from.
        for (DynamicObject row : supplierregs) {
            regAccountSet.add(row.getString("phone"));
            regAccountSet.add(row.getString("newphone"));
            regAccountSet.add(row.getString("newemail"));
        }
        if(regAccountSet.size() > 0){
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                // An empty result skips this pass and returns true. Every entity is checked even
                // after an earlier failure, so each matching entity gets its own message. The
                // phones added from bos_user only widened the query; an entity is flagged only
                // when its own phone segment or email is in regAccountSet.
                boolean flag = checkAccount(extendedDataEntity, (HashSet) regAccountSet);
                if(!flag){
                  isSuccess = flag;
                }
            }
        }
        return isSuccess;
    }

    /**
     * Returns false after adding one message for the first match, testing the phone's second
     * hyphen-separated segment before the email. Returns true when neither value is in
     * regAccountSet.
     */
    private boolean checkAccount(ExtendedDataEntity extendedDataEntity, HashSet<String> regAccountSet) {
        boolean isSuccess = true;
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String email = dataEntity.getString("email");
        String phone = dataEntity.getString("phone");
        String[] split;
        String msg = "";
        if(StringUtils.isNotEmpty(phone) && (split = phone.split("-")).length > 1 && regAccountSet.contains(split[1])){
            msg = ResManager.loadKDString("手机号“{0}”存在待处理的注册资料申请，请确认。", "SrmIssueRfiBlackUserValidator_4", "scm-srm-opplugin", new Object[]{phone});
            this.addErrorMessage(extendedDataEntity, msg);
            return false;
        }

        if(StringUtils.isNotEmpty(email) && regAccountSet.contains(email)){
            msg = ResManager.loadKDString("邮箱“{0}”存在待处理的注册资料申请，请确认。", "SrmIssueRfiBlackUserValidator_5", "scm-srm-opplugin", new Object[]{email});
            this.addErrorMessage(extendedDataEntity, msg);
            return false;
        }

        return isSuccess;
    }

    /**
     * 内部用户和业务伙伴下的账号重复校验。
     *  业务伙伴账号的重复数量达到SRM参数【XV1IC150UR4:suppliercount】时提示，参数为空或者0则不进行该数量校验。
     */
    private boolean checkUser(Set<String> phoneNoAreaSet, Set<String> emailSet) {
        // An empty suppliercount parameter leaves count at 0, which turns off the supplier-user
        // count rule below. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String suppliercout = ParamUtil.getSysCtrlParam(ParamUtil.SRM_APPID, "suppliercount");
        int count = 0;
        if (StringUtils.isNotEmpty(suppliercout)) {
            count = Integer.parseInt(suppliercout);
        }
        boolean isSuccess = true;

        Set<String> bosUserPhoneSet = new HashSet<>(16);
        Set<String> bosUserEmailSet = new HashSet<>(16);
        Set<String> bosUserEmailAndPhoneSet = new HashSet<>(16);

        // 启用状态
        QFilter bosUserQf = new QFilter("enable", "=", "1");
        // Only enabled users whose phone is in phoneNoAreaSet or whose email is in emailSet are
        // read.
        QFilter userqFilter = new QFilter("phone", "in",phoneNoAreaSet);
        userqFilter.or(new QFilter("email", "in",emailSet));
        bosUserQf.and(userqFilter);
        // 查询类别为1的用户类型
        QFilter typeQFilter = new QFilter("category", "=","1");
        // These are the ids of user types in category 1. A bos_user row adds its non-empty phone
        // and email only when its usertypes.fbasedataid.id is one of them, so a user matched on
        // either value contributes both.
        DynamicObjectCollection usertype = QueryServiceHelper.query("bos_usertype", "id", typeQFilter.toArray());
        Set<Long> userTypeIds = new HashSet<>(16);
        for (DynamicObject row : usertype) {
            userTypeIds.add(row.getLong("id"));
        }
        DynamicObjectCollection bosUsers = QueryServiceHelper.query("bos_user", "id,phone,email,usertypes.fbasedataid.id", bosUserQf.toArray());
        for (DynamicObject row : bosUsers) {
            long userTypeId = row.getLong("usertypes.fbasedataid.id");
            if(userTypeIds.contains(userTypeId)){
                if(StringUtils.isNotEmpty(row.getString("phone"))) {
                    bosUserPhoneSet.add(row.getString("phone"));
                }
                if(StringUtils.isNotEmpty(row.getString("email"))) {
                    bosUserEmailSet.add(row.getString("email"));
                }
            }
        }
        QFilter bizPartnerQf = new QFilter("enable", "=", "1");
        QFilter bizPartnerAccountQf = new QFilter("user.phone", "in",phoneNoAreaSet);
        bizPartnerAccountQf.or(new QFilter("user.email", "in",emailSet));
        bizPartnerQf.and(bizPartnerAccountQf);
//        限制供应商用户只有同一个人不能相同注册
        DynamicObjectCollection supUsers = QueryServiceHelper.query("pur_supuser", "id,user.phone,user.email", bizPartnerQf.toArray());
        for (DynamicObject row : supUsers) {
            if(StringUtils.isNotEmpty(row.getString("user.phone")) ||  StringUtils.isNotEmpty(row.getString("user.email"))) {
                // Each enabled pur_supuser row with a phone or email becomes an id_phone_email
                // key. Including the id keeps two supplier users that share the same phone and
                // email as separate keys, so both are counted.
                bosUserEmailAndPhoneSet.add(row.getString("id") + "_" + row.getString("user.phone") + "_" + row.getString("user.email"));
            }
        }

        boolean phoneMatched ;
        boolean emailMatched ;
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String newphone = dataEntity.getString("phone");
            String newemail = dataEntity.getString("email");
            String[] split;
            // An internal-user phone match reports once and skips both the email check and the
            // supplier-user count for this entity. An email match reports but still lets the count
            // run, so the same email can be reported twice.
            if(StringUtils.isNotEmpty(newphone) && (split = newphone.split("-")).length > 1 && bosUserPhoneSet.contains(split[1])){
                String msg = ResManager.loadKDString("手机号“{0}”已注册，不允许重复注册。", "SrmIssueRfiBlackUserValidator_2", "scm-srm-opplugin", new Object[]{newphone});
                this.addErrorMessage(extendedDataEntity, msg);
                isSuccess = false;
                continue;
            }
            if(StringUtils.isNotEmpty(newemail)  && bosUserEmailSet.contains(newemail)){
                String msg = ResManager.loadKDString("邮箱“{0}”已注册，不允许重复注册。", "SrmIssueRfiBlackUserValidator_3", "scm-srm-opplugin", new Object[]{newemail});
                this.addErrorMessage(extendedDataEntity, msg);
                isSuccess = false;
            }
            int accountCount = 0 ;
            phoneMatched = false;
            emailMatched = false;
            // Matching compares the phone and email parts of the id_phone_email key exactly. Each
            // key adds at most one, and phone takes precedence over email.
            for (String phoneAndEmail : bosUserEmailAndPhoneSet) {
                String[] account = phoneAndEmail.split("_", 3);
                if(StringUtils.isNotEmpty(newphone) ){
                    String[] phoneArr = newphone.split("-");
                    if(phoneArr.length > 1 && account[1].equals(phoneArr[1]) ){
                        // 手机号匹配计数
                        accountCount += 1;
                        phoneMatched = true;
                        continue;
                    }
                }
                if(StringUtils.isNotEmpty(newemail) &&  account[2].equals(newemail)){
                    // 邮箱匹配计数
                    accountCount += 1;
                    emailMatched = true;
                }
            }
            // Example with count 2: an entity whose phone segment equals the phone in two
            // supplier-user keys reaches accountCount 2 and gets the phone message, while a single
            // matching key (1 < 2) passes. When the phone and the email each matched keys, both
            // messages are added.
            if(count > 0 && accountCount >= count ){
                if(phoneMatched && StringUtils.isNotEmpty(newphone)){
                    String msg = ResManager.loadKDString("手机号“{0}”已注册，不允许重复注册。", "SrmIssueRfiBlackUserValidator_2", "scm-srm-opplugin", new Object[]{newphone});
                    this.addErrorMessage(extendedDataEntity, msg);
                    isSuccess = false;
                }
                if(emailMatched && StringUtils.isNotEmpty(newemail)){
                    String msg = ResManager.loadKDString("邮箱“{0}”已注册，不允许重复注册。", "SrmIssueRfiBlackUserValidator_3", "scm-srm-opplugin", new Object[]{newemail});
                    this.addErrorMessage(extendedDataEntity, msg);
                    isSuccess = false;
                }
            }

        }
        return isSuccess;
    }

    // 校验组件维护的黑名单用户
    private boolean checkBlackUser(Set<String> phoneSet, Set<String> emailSet) {
        boolean isSuccess = true;
        Set<String> blackPhoneSet = new HashSet<>(16);
        Set<String> blackEmailSet = new HashSet<>(16);

        // Only blacklist rows with blacktype 1 are read. They are matched on the full phone as
        // entered, area prefix included, or on the email.
        QFilter qF = new QFilter("blacktype", "=","1");
        qF.and("auditstatus", "=","C");    // 只校验审核状态为C的黑名单
        QFilter qFilter = new QFilter("phone", "in",phoneSet);
        qFilter.or(new QFilter("email", "in",emailSet));
        qF.and(qFilter);
        DynamicObjectCollection blackpersons = QueryServiceHelper.query("srm_blackperson", "phone,email", qF.toArray());
        for (DynamicObject row : blackpersons) {
            String phone = row.getString("phone");
            String email = row.getString("email");
            if(StringUtils.isNotEmpty(phone)) {
                blackPhoneSet.add(phone);
            }
            if(StringUtils.isNotEmpty(email)) {
                blackEmailSet.add(email);
            }
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String newphone = dataEntity.getString("phone");
            String newemail = dataEntity.getString("email");
            // At most one message is added per entity, phone first, and every entity is checked so
            // each blacklisted one is reported.
            if(StringUtils.isNotEmpty(newphone)  && blackPhoneSet.contains(newphone)){
                String msg = ResManager.loadKDString("手机号“{0}”已列入人员黑名单。", "SrmIssueRfiBlackUserValidator_0", "scm-srm-opplugin", new Object[]{newphone});
                this.addErrorMessage(extendedDataEntity, msg);
                isSuccess = false;
            }else if(StringUtils.isNotEmpty(newemail)  && blackEmailSet.contains(newemail)){
                String msg = ResManager.loadKDString("邮箱“{0}”已列入人员黑名单。", "SrmIssueRfiBlackUserValidator_1", "scm-srm-opplugin", new Object[]{newemail});
                this.addErrorMessage(extendedDataEntity, msg);
                isSuccess = false;
            }
        }

        return isSuccess;
    }
}
