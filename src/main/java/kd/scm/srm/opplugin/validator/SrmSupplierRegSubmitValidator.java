/*
 * Validates supplier registration records before an operation runs. For each data entity it checks
 * the new phone/email pair and the email format. When no bos_attachment row points at the record's
 * id, it also checks that the registration phone, name and credit identifier are not already used
 * elsewhere, and that contact-entry phones and emails do not belong to users of user type 1.
 * valRepeatPhone, valRepeatName and valRepeatCreditno each return a map holding a "succed" Boolean
 * and an optional "message", which validate turns into row errors; all three query through
 * isExist.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmSupplierVersionUtil;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Errors are attached per ExtendedDataEntity through addErrorMessage and accumulate, so one record
 * can collect several messages in a single validate call.
 */
@SdkDeprecated
public class SrmSupplierRegSubmitValidator extends AbstractValidator {
    private static final String USER_EMAIL_REGEX = "^[a-zA-Z0-9_\\-\\.\\/]+@(\\[[0-9]{1,3}(\\.[0-9]{1,3}){3}\\]|([a-zA-Z0-9\\-]{1,64}\\.)+[a-zA-Z0-9]{2,6})$";

    /**
     * Reads the supplier version flag once before the loop, so every row in this call is judged
     * with the same value for the contact check, the phone duplicate report and the credit
     * identifier choice.
     */
    @Override
    public void validate() {
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject rowDataObject = rowDataEntity.getDataEntity();
            // Applies only to the "submit" operation with the version flag on, and fires only when
            // both newphone and newemail are empty; other operations skip it.
            if ("submit".equals(getOperateKey()) && enableSupplieSrmVersion
                    && StringUtils.isEmpty(rowDataObject.getString("newphone"))
                    && StringUtils.isEmpty(rowDataObject.getString("newemail"))) {
                String msg=ResManager.loadKDString("手机或邮箱不能为空。", "SrmSupplierRegSubmitValidator_21",
                        "scm-srm-opplugin", new Object[0]);
                this.addErrorMessage(rowDataEntity, msg);
            }
            // Runs for any operation, but only when newemail has text, which also keeps a null
            // value away from isEmail.
            if (!StringUtils.isEmpty(rowDataObject.getString("newemail")) && !isEmail(rowDataObject.getString("newemail"))) {
                String msg=ResManager.loadKDString("邮箱格式不正确。", "SrmSupplierRegSubmitValidator_22",
                        "scm-srm-opplugin", new Object[0]);
                this.addErrorMessage(rowDataEntity, msg);
            }
            // When any attachment row references this record's id, every remaining check for the
            // row is skipped: duplicates and internal-contact matches alike.
            QFilter qFilter = new QFilter("finterid", "=", rowDataEntity.getDataEntity().getString("id"));
            boolean exists = QueryServiceHelper.exists("bos_attachment", qFilter.toArray());
            if (!exists) {
                // 验证手机号是否已存在
                Map<String, Object> resultMap = valRepeatPhone(rowDataEntity);
                // valRepeatPhone always puts a Boolean under "succed", so toString followed by
                // Boolean.valueOf reads it back; the phone clash is reported only while the
                // version flag is off.
                if (!Boolean.valueOf(resultMap.get("succed").toString()) && !enableSupplieSrmVersion) {
                    this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
                }

                Map<String, Object> attachmentInfo;
                // When the AttachmentPanel option variable is present, its JSON text is parsed
                // into a Map and its AttachmentInfo entry is read; the phone result is then tested
                // again under the same condition.
                if (getOption().containsVariable("AttachmentPanel")) {
                    String attachmentFieldString = getOption().getVariableValue("AttachmentPanel");
                    Map attachmentField = SerializationUtils.fromJsonString(attachmentFieldString, Map.class);
                    attachmentInfo = (Map) attachmentField.get("AttachmentInfo");
                    if (!Boolean.valueOf(resultMap.get("succed").toString()) && !enableSupplieSrmVersion) {
                        this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
                    }


                }

                String type = rowDataEntity.getDataEntity().getString("type");
                // The name duplicate check is skipped when type equals "7".
                if (!"7".equals(type)) {
                    resultMap = valRepeatName(rowDataEntity);
                    if (!Boolean.valueOf(resultMap.get("succed").toString())) {
                        this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
                    }
                }
                // The credit identifier check runs for every row that has no attachment, whatever
                // the type.
                resultMap = valRepeatCreditno(rowDataEntity);
                if (!Boolean.valueOf(resultMap.get("succed").toString())) {
                    this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
                }
                DynamicObject dataEntity = rowDataEntity.getDataEntity();

                // 提交时，连系人手机号不可为内部员工手机号；邮箱不可为内部员工邮箱
                DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entry_link");
                // Non-blank mobile1 and email1 values from all contact rows go into one set, so a
                // single query can match either user field against both kinds of value; duplicates
                // collapse.
                Set<String> phoneAndEmailSet = new HashSet<>(16);
                if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
                    for (DynamicObject linkrow : dynamicObjectCollection) {
                        String mobile1 = linkrow.getString("mobile1");
                        String email1 = linkrow.getString("email1");
                        if (StringUtils.isNotBlank(mobile1)) {
                            phoneAndEmailSet.add(mobile1);
                        }
                        if (StringUtils.isNotBlank(email1)) {
                            phoneAndEmailSet.add(email1);
                        }
                    }
                    // A user matches when its phone or its email is any collected value, so a user
                    // is loaded even if a contact's phone equals that user's email.
                    QFilter qf = new QFilter("phone", "in", phoneAndEmailSet).or("email", "in",phoneAndEmailSet);
                    Map<Object, DynamicObject> bosUsers = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name,phone,email,usertypes", new QFilter[]{qf});
                    Set<String> phoneSet = new HashSet<>(16);
                    Set<String> emailSet = new HashSet<>(16);
                    if (bosUsers != null && !bosUsers.isEmpty()) {
                        for(Map.Entry<Object, DynamicObject> entry:bosUsers.entrySet()){
                            DynamicObject user = entry.getValue();
                            // Takes the first usertypes row, reads its property at index 1 as a
                            // DynamicObject and uses its id; each loaded user is expected to have
                            // at least one usertypes row. Only users whose id here is 1 contribute
                            // phones and emails.
                            long userTypeId=((DynamicObject)user.getDynamicObjectCollection("usertypes").get(0).get(1)).getLong("id");
                            if(userTypeId==1){
                                String phone = user.getString("phone");
                                String email = user.getString("email");
                                if (StringUtils.isNotBlank(phone)) {
                                    phoneSet.add(phone);
                                }
                                if (StringUtils.isNotBlank(email)) {
                                    emailSet.add(email);
                                }
                            }
                        }
                    }

                    // One-based counter that follows the entry order and fills the {0}
                    // placeholder, so the first contact row is reported as row 1.
                    int row=1;
                    for (DynamicObject linkrow : dynamicObjectCollection) {
                        String mobile1 = linkrow.getString("mobile1");
                        String email1 = linkrow.getString("email1");

                        // Blank contact values never match, because only non-blank user values
                        // were added to phoneSet and emailSet.
                        if (phoneSet.contains(mobile1)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("联系人分录第{0}行手机号为内部人员手机号。", "SrmSupplierRegSubmitValidator_19",
                                    "scm-srm-opplugin", new Object[]{row}));
                        }

                        if (emailSet.contains(email1)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("联系人分录第{0}行邮箱为内部人员邮箱。", "SrmSupplierRegSubmitValidator_20",
                                    "scm-srm-opplugin", new Object[]{row}));
                        }
                        row++;
                    }
                }
            }
        }
    }

    /**
     * 验证手机号是否有重
     *
     * @param rowDataEntity 行数据
     * @return 校验结果
     */
    private Map<String, Object> valRepeatPhone(ExtendedDataEntity rowDataEntity) {
        // Starts as a pass; "succed" turns false, and "message" is set, only when the phone is
        // non-blank and at least one of the four queries finds a row.
        Map<String, Object> res = new HashMap<>();
        res.put("succed", Boolean.TRUE);
        DynamicObject dataEntity = rowDataEntity.getDataEntity();
        String phone = dataEntity.getString("phone");
        Object pkValue = dataEntity.getPkValue();
        // defFilter limits srm_user and bos_user to rows whose enable is "1"; defFilter2 excludes
        // this record's own primary key, so it never counts itself as a duplicate in
        // srm_supplierreg.
        QFilter defFilter = new QFilter("enable", "=", "1");
        QFilter defFilter2 = new QFilter("id", "!=", pkValue);

        // 协同userPhone
        boolean existSrmUser = isExist("srm_user", "number", phone, defFilter);
        // 协同supplierRegPhone
        boolean existSrmSupplierReg = isExist("srm_supplierreg", "phone", phone, defFilter2);
        // 主数据人员phone
        boolean existBosUserPhone = isExist("bos_user", "phone", phone, defFilter);
        // 主数据人员email
        boolean existBosUserEmail = isExist("bos_user", "email", phone, defFilter);

        // msg holds the account prefix with the phone; msg2 gathers the names of the matching
        // sources, joined by "、".
        StringBuilder msg = new StringBuilder();
        StringBuilder msg2 = new StringBuilder();
        // first stays true until a source name is written, so the separator goes only between
        // names. For example, hits in srm_user and bos_user phone give "协同注册用户、主数据人员手机号".
        boolean first = true;
        // All four queries run even for a blank phone, but their results are ignored in that case;
        // the phone value is compared against bos_user email as well as phone.
        if (StringUtils.isNotBlank(phone) && (existSrmUser || existSrmSupplierReg || existBosUserPhone || existBosUserEmail)) {
            msg.append(ResManager.loadKDString("账号", "SrmSupplierRegSubmitValidator_1",
                    "scm-srm-opplugin", new Object[0]));
            res.put("succed", Boolean.FALSE);
            msg.append(phone);
            if (existSrmUser) {
                first = false;
                msg2.append(ResManager.loadKDString("协同注册用户", "SrmSupplierRegSubmitValidator_3",
                        "scm-srm-opplugin", new Object[0]));
            }
            if (existSrmSupplierReg) {
                if (!first) {
                    msg2.append("、");
                }
                first = false;
                msg2.append(ResManager.loadKDString("协同注册资料", "SrmSupplierRegSubmitValidator_4",
                        "scm-srm-opplugin", new Object[0]));
            }
            if (existBosUserPhone) {
                if (!first) {
                    msg2.append("、");
                }
                first = false;
                msg2.append(ResManager.loadKDString("主数据人员手机号", "SrmSupplierRegSubmitValidator_5",
                        "scm-srm-opplugin", new Object[0]));
            }
            if (existBosUserEmail) {
                if (!first) {
                    msg2.append("、");
                }
                msg2.append(ResManager.loadKDString("主数据人员邮箱", "SrmSupplierRegSubmitValidator_6",
                        "scm-srm-opplugin", new Object[0]));
            }
            // The inner loadKDString fetches the format text, and loadResFormat replaces its %1
            // with the joined source names, which are appended after the account prefix.
            msg.append(ResManager.loadResFormat(ResManager.loadKDString("已于%1中存在。", "SrmSupplierRegSubmitValidator_2",
                    "scm-srm-opplugin", new Object[0]), "SrmSupplierRegSubmitValidator_2",
                    "scm-srm-opplugin", new Object[]{msg2.toString()}));
            res.put("message", msg.toString());
        }
        return res;
    }

    /**
     * 判断是否是邮箱
     *
     * @param email 邮箱
     * @return 判断结果
     */
    public static boolean isEmail(String email) {
        // The pattern is compiled on each call. Pattern.matcher throws NullPointerException for a
        // null argument, which is why the caller in validate checks for emptiness first.
        Pattern pattern = Pattern.compile(USER_EMAIL_REGEX);
        Matcher m = pattern.matcher(email);
        return m.matches();
    }

    /**
     * Checks the registration name against five sources with differing filters. srm_user
     * enterprise and bd_supplier name are unfiltered; srm_supplierreg excludes this record;
     * srm_issuerfi counts only billstatus "B"; srm_blackenterprise counts only auditstatus "C".
     */
    private Map<String, Object> valRepeatName(ExtendedDataEntity rowDataEntity) {
        Map<String, Object> res = new HashMap<>();
        res.put("succed", Boolean.TRUE);
        DynamicObject dataEntity = rowDataEntity.getDataEntity();
        String name = dataEntity.getString("name");
        Object pkValue = dataEntity.getPkValue();
        QFilter defFilter = new QFilter("billstatus", "=", "B");
        QFilter defFilter2 = new QFilter("id", "!=", pkValue);
        QFilter defFilter3 = new QFilter("auditstatus", "=", "C");
        // 协同userName（协同注册用户）
        boolean existSrmUser = isExist("srm_user", "enterprise", name, null);
        // 协同supplierRegName（协同注册资料）
        boolean existSrmSupplierReg = isExist("srm_supplierreg", "name", name, defFilter2);
        // 主数据供应商（供应商全称）
        boolean existBdSupplier = isExist("bd_supplier", "name", name, null);
        // 发放RFI(供应商全称)
        boolean existIssueRfi = isExist("srm_issuerfi", "suppliername", name, defFilter);
        // 企业黑名单(名称)
        boolean existBlackEnterprise = isExist("srm_blackenterprise", "name", name, defFilter3);
        String societycreditcode = dataEntity.getString("societycreditcode");
        // 是否启用供应商生命周期
        boolean enableSupplierLifeCycleManager = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
        // When lifecycle management is on and this set is non-empty, the user, registration,
        // supplier and RFI matches are left out of the result, and only the blacklist match can
        // still fail the row.
        Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(name, societycreditcode, pkValue);
        StringBuilder msg = new StringBuilder();
        StringBuilder msg2 = new StringBuilder();
        boolean first = true;
        // Nothing is reported for a blank name, even if a query matched rows with an empty value.
        if (StringUtils.isNotBlank(name) && (existSrmUser || existSrmSupplierReg || existBdSupplier || existIssueRfi || existBlackEnterprise)) {
            // Even inside this block, a bd_supplier match is reported only while lifecycle
            // management is off. For example, with lifecycle on and an empty quitOrgSet, a name
            // found only in bd_supplier still passes.
            if (!enableSupplierLifeCycleManager || quitOrgSet.isEmpty()) {
                msg.append(ResManager.loadResFormat("供应商%1", "SrmSupplierRegSubmitValidator_8",
                        "scm-srm-opplugin", new Object[]{name}));
                if (existSrmUser) {
                    res.put("succed", Boolean.FALSE);
                    first = false;
                    msg2.append(ResManager.loadKDString("协同注册用户", "SrmSupplierRegSubmitValidator_3",
                            "scm-srm-opplugin", new Object[0]));
                }
                if (existSrmSupplierReg) {
                    res.put("succed", Boolean.FALSE);
                    if (!first) {
                        msg2.append("、");
                    }
                    first = false;
                    msg2.append(ResManager.loadKDString("协同注册资料", "SrmSupplierRegSubmitValidator_4",
                            "scm-srm-opplugin", new Object[0]));
                }
                if (!enableSupplierLifeCycleManager && existBdSupplier) {
                    res.put("succed", Boolean.FALSE);
                    if (!first) {
                        msg2.append("、");
                    }
                    first = false;
                    msg2.append(ResManager.loadKDString("主数据供应商", "SrmSupplierRegSubmitValidator_9",
                            "scm-srm-opplugin", new Object[0]));
                }
                if (existIssueRfi) {
                    res.put("succed", Boolean.FALSE);
                    if (!first) {
                        msg2.append("、");
                    }
                    first = false;
                    msg2.append(ResManager.loadKDString("发放RFI", "SrmSupplierRegSubmitValidator_10",
                            "scm-srm-opplugin", new Object[0]));
                }
            }

            // A blacklist hit fails the row regardless of the lifecycle settings. The supplier
            // prefix is added here only if the block above did not already write it, so the prefix
            // never appears twice.
            if (existBlackEnterprise) {
                res.put("succed", Boolean.FALSE);
                if (!first) {
                    msg2.append("、");
                } else if (msg.length() == 0) {
                    msg.append(ResManager.loadResFormat("供应商%1", "SrmSupplierRegSubmitValidator_8",
                            "scm-srm-opplugin", new Object[]{name}));
                }
                msg2.append(ResManager.loadKDString("企业黑名单", "SrmSupplierRegSubmitValidator_11",
                        "scm-srm-opplugin", new Object[0]));
            }


        }
        // The message is built only when some source name was collected. If only a bd_supplier
        // match was suppressed, "succed" stays true and no message is set.
        if (msg2.length() > 0) {
            msg.append(ResManager.loadResFormat(ResManager.loadKDString("已于%1中存在。", "SrmSupplierRegSubmitValidator_2",
                    "scm-srm-opplugin", new Object[0]), "SrmSupplierRegSubmitValidator_2",
                    "scm-srm-opplugin", new Object[]{msg2.toString()}));
            res.put("message", msg.toString());
        }

        return res;
    }

    /**
     * Compares one identifier per registration against several sources, and also blocks
     * registration while an admission flow for that identifier is still in progress.
     */
    private Map<String, Object> valRepeatCreditno(ExtendedDataEntity rowDataEntity) {
        Map<String, Object> res = new HashMap<>();
        res.put("succed", Boolean.TRUE);
        DynamicObject dataEntity = rowDataEntity.getDataEntity();
        String societycreditcode = dataEntity.getString("societycreditcode");
        DynamicObject country = dataEntity.getDynamicObject("country");
        long chinaId = 1000001L;
        String supplierType = "A";
        String type = dataEntity.getString("type");

        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        // Chooses the identifier and supplierType. Type "7" with the version flag on uses idcard
        // as "C". A null country, a country id equal to chinaId, or the version flag off keeps
        // societycreditcode as "A". Any other case uses dunsnumber as "B"; for example, version
        // on, type "1" and country id 2000 gives "B".
        if ("7".equals(type) && enableSupplieSrmVersion) {
            societycreditcode = dataEntity.getString("idcard");
            supplierType = "C";
        } else if (null == country || chinaId == country.getLong("id") || !enableSupplieSrmVersion) {
            supplierType = "A";
        } else {
            societycreditcode = dataEntity.getString("dunsnumber");
            supplierType = "B";
        }

        Object pkValue = dataEntity.getPkValue();
        // The auditstatus "C" filter applies only to the blacklist query; defFilter2 keeps this
        // record out of the srm_supplierreg query.
        QFilter defFilter = new QFilter("auditstatus", "=", "C");
        QFilter defFilter2 = new QFilter("id", "!=", pkValue);
        // 协同userCreditno(协同注册用户)
        boolean existSrmUser = isExist("srm_user", "creditno", societycreditcode, null);
        // 协同supplierRegSocietycreditcode（协同注册资料）
        boolean existSrmSupplierReg = false;
        // 主数据供应商(供应商-公司税号)
        boolean existBdSupplier = false;
        // supplierType picks the matching field in each entity: idcard/idno for "C",
        // dunsnumber/duns for "B", societycreditcode in both for "A". srm_user creditno and
        // blacklist number are compared against whichever identifier was chosen.
        if ("C".equals(supplierType)) {
            existSrmSupplierReg = isExist("srm_supplierreg", "idcard", societycreditcode, defFilter2);
            existBdSupplier = isExist("bd_supplier", "idno", societycreditcode, null);
        } else if ("B".equals(supplierType)) {
            existSrmSupplierReg = isExist("srm_supplierreg", "dunsnumber", societycreditcode, defFilter2);
            existBdSupplier = isExist("bd_supplier", "duns", societycreditcode, null);
        } else {
            existSrmSupplierReg = isExist("srm_supplierreg", "societycreditcode", societycreditcode, defFilter2);
            existBdSupplier = isExist("bd_supplier", "societycreditcode", societycreditcode, null);
        }

        // 企业黑名单(编号)
        boolean existBlackEnterprise = isExist("srm_blackenterprise", "number", societycreditcode, defFilter);

        String name = dataEntity.getString("name");
        // 是否启用供应商生命周期
        boolean enableSupplierLifeCycleManager = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
        // Unlike the name check, supplierType is passed here, so the quit-or-invalid lookup uses
        // the same kind of identifier.
        Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(name, societycreditcode, pkValue, supplierType);

        StringBuilder msg = new StringBuilder();
        StringBuilder msg2 = new StringBuilder();
        boolean first = true;
        // Same suppression rules as the name check: with lifecycle on and a non-empty quitOrgSet,
        // only a blacklist hit is reported, and a bd_supplier hit counts only while lifecycle is
        // off.
        if (StringUtils.isNotBlank(societycreditcode) && (existSrmUser || existSrmSupplierReg || existBdSupplier || existBlackEnterprise)) {
            if (!enableSupplierLifeCycleManager || quitOrgSet.isEmpty()) {
                // The prefix label follows supplierType, so the message names the identifier kind
                // that was actually checked.
                if ("C".equals(supplierType)) {
                    msg.append(ResManager.loadResFormat("身份证号%1", "SrmSupplierRegSubmitValidator_16",
                            "scm-srm-opplugin", new Object[]{societycreditcode}));
                } else if ("B".equals(supplierType)) {
                    msg.append(ResManager.loadResFormat("邓白氏编码%1", "SrmSupplierRegSubmitValidator_15",
                            "scm-srm-opplugin", new Object[]{societycreditcode}));
                } else {
                    msg.append(ResManager.loadResFormat("企业信用代码%1", "SrmSupplierRegSubmitValidator_12",
                            "scm-srm-opplugin", new Object[]{societycreditcode}));
                }
                if (existSrmUser) {
                    res.put("succed", Boolean.FALSE);
                    first = false;
                    msg2.append(ResManager.loadKDString("协同注册用户", "SrmSupplierRegSubmitValidator_3",
                            "scm-srm-opplugin", new Object[0]));
                }
                if (existSrmSupplierReg) {
                    res.put("succed", Boolean.FALSE);
                    if (!first) {
                        msg2.append("、");
                    }
                    first = false;
                    msg2.append(ResManager.loadKDString("协同注册资料", "SrmSupplierRegSubmitValidator_4",
                            "scm-srm-opplugin", new Object[0]));
                }
                if (!enableSupplierLifeCycleManager && existBdSupplier) {
                    res.put("succed", Boolean.FALSE);
                    if (!first) {
                        msg2.append("、");
                    }
                    first = false;
                    msg2.append(ResManager.loadKDString("主数据供应商", "SrmSupplierRegSubmitValidator_9",
                            "scm-srm-opplugin", new Object[0]));
                }
            }

            // A blacklist hit always fails. When nothing was written before, the type-specific
            // prefix is added here first, so the message still names the identifier.
            if (existBlackEnterprise) {
                res.put("succed", Boolean.FALSE);
                if (!first) {
                    msg2.append("、");
                } else if (msg.length() == 0) {
                    res.put("succed", Boolean.FALSE);
                    if ("C".equals(supplierType)) {
                        msg.append(ResManager.loadResFormat("身份证号%1", "SrmSupplierRegSubmitValidator_16",
                                "scm-srm-opplugin", new Object[]{societycreditcode}));
                    } else if ("B".equals(supplierType)) {
                        msg.append(ResManager.loadResFormat("邓白氏编码%1", "SrmSupplierRegSubmitValidator_15",
                                "scm-srm-opplugin", new Object[]{societycreditcode}));
                    } else {
                        msg.append(ResManager.loadResFormat("企业信用代码%1", "SrmSupplierRegSubmitValidator_12",
                                "scm-srm-opplugin", new Object[]{societycreditcode}));
                    }
                }
                msg2.append(ResManager.loadKDString("企业黑名单", "SrmSupplierRegSubmitValidator_11",
                        "scm-srm-opplugin", new Object[0]));
            }

            // Unlike valRepeatName, the message is set inside the outer condition, so it is built
            // only for a non-blank identifier with at least one match.
            if (msg2.length() > 0) {
                msg.append(ResManager.loadResFormat(ResManager.loadKDString("已于%1中存在。", "SrmSupplierRegSubmitValidator_2",
                        "scm-srm-opplugin", new Object[0]), "SrmSupplierRegSubmitValidator_2",
                        "scm-srm-opplugin", new Object[]{msg2.toString()}));
                res.put("message", msg.toString());
            }

        }
        // Runs independently of the duplicate checks, so an identifier with no duplicates can
        // still fail here. Its text is appended to msg, so a row failing both shows both parts in
        // one message.
        if (StringUtils.isNotEmpty(societycreditcode) && SupplierLifeCycleManagerUtil.hasUncompletedMulSrmAptitudeBill(societycreditcode, supplierType)) {
            res.put("succed", Boolean.FALSE);
            // The "A" wording is the default; "C" and "B" replace it with the identity card or
            // D-U-N-S wording, all filled with the identifier through {0}.
            String resmsg = ResManager.loadKDString("统一社会信用代码为“{0}”的供应商，存在进行中的准入流程，无法注册。",
                    "SrmSupplierRegSubmitValidator_13", "scm-srm-opplugin", new Object[]{societycreditcode});
            if ("C".equals(supplierType)) {
                resmsg = ResManager.loadKDString("身份证号为“{0}”的供应商，存在进行中的准入流程，无法注册。",
                        "SrmSupplierRegSubmitValidator_17", "scm-srm-opplugin", new Object[]{societycreditcode});
            } else if ("B".equals(supplierType)) {
                resmsg = ResManager.loadKDString("邓白氏编码为“{0}”的供应商，存在进行中的准入流程，无法注册。",
                        "SrmSupplierRegSubmitValidator_14", "scm-srm-opplugin", new Object[]{societycreditcode});
            }
            msg.append(resmsg);
            res.put("message", msg.toString());
        }
        return res;
    }

    /**
     * 验证是否存在指定数据
     *
     * @param bosType   实体
     * @param prop      字段
     * @param value     值
     * @param defFilter 默认过滤条件
     * @return boolean
     */
    private boolean isExist(String bosType, String prop, String value, QFilter defFilter) {
        // Builds an equality filter on prop and combines it with defFilter through and before
        // asking whether any bosType row matches. Several callers pass null for defFilter, and the
        // value itself may be blank; callers test for blank values afterwards.
        QFilter qFilter = new QFilter(prop, "=", value);
        return QueryServiceHelper.exists(bosType, new QFilter[]{qFilter.and(defFilter)});
    }
}
