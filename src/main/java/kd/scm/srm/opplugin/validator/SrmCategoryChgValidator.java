/*
 * Validates category change bills in two passes over the same batch. The first pass checks each
 * bill on its own: duplicate category/material rows, supplier validity, category entry rules, and
 * rows whose recorded old status no longer matches the supplier category's current audit status.
 * It also builds, once per org and supplier pair, a set of category+material id strings taken from
 * adm_categorychg bills with auditstatus B. The second pass looks up each bill's pair in that
 * shared map and reports every entry row whose category+material string is already in the set, so
 * it depends on the first pass having filled the map for every bill.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 采购品类变更申请单校验器
 *
 */
public class SrmCategoryChgValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Shared by both passes: the key is the org id text followed by the supplier id text, and
        // the value is the set of category+material id strings found for that pair, so bills in
        // the batch with the same pair cause only one query.
        Map<String, Set<String>> categoryMap = new HashMap<String, Set<String>>(16);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 供应商校验
            long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));

            // 品类明细行校验
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // 重复性校验
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
            // The helper reports duplicate category/material rows through the succed flag and a
            // ready message; a failure adds an error but the bill's other checks still run, so one
            // bill can collect several errors.
            if (!(boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }
            if (!SrmBillVerifyUtil.verifySupplierId("srm_categorychg", supplierId)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmCategoryChgValidator_0", "scm-srm-opplugin", new Object[0]));
            }
            if (!SrmBillVerifyUtil.verifyCategoryEntry("srm_categorychg", rows, rowDataEntity)) {
                // 按品类引入时，请录入品类且填写采购品类变更后状态。
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("按品类引入时，请录入品类且填写采购品类变更后状态。", "SrmCategoryChgValidator_4", "scm-srm-opplugin", new Object[0]));
            }
            for (DynamicObject row : rows) {
                String auditStatus = row.getString("categorystatus_old");
                DynamicObject supcategory = row.getDynamicObject("supcategory");
                // Only rows carrying both a recorded old status and a linked supplier category are
                // compared; rows without a category are skipped even when the status differs.
                if (auditStatus != null && Objects.nonNull(supcategory)) {
                    if (!auditStatus.equals(supcategory.getString("auditstatus")) && null != row.getDynamicObject("category")) {
                        // The message names the material only when the row has one; a
                        // category-only row gets the shorter message.
                        if (StringUtils.isEmpty(row.getString("material.name"))) {
                            // 品类[{0}]状态已发生改变，请检查。
                            this.addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString("品类[{0}]状态已发生改变，请检查。", "SrmCategoryChgValidator_5", "scm-srm-opplugin", new Object[0]), row.getDynamicObject("category").getString("name")));
                        } else {
                            // 品类[{0}]/物料[{1}]状态已发生改变，请检查。
                            this.addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString("品类[{0}]/物料[{1}]状态已发生改变，请检查。", "SrmCategoryChgValidator_6", "scm-srm-opplugin", new Object[0]), row.getDynamicObject("category").getString("name"), row.getString("material.name")));
                        }
                    }
                }
            }
            String selectedOrgId = rowDataEntity.getDataEntity().getString("org.id");
            String selectedSupId = rowDataEntity.getDataEntity().getString("supplier.id");
            String key = selectedOrgId + selectedSupId;
            Set<String> categoryIdSet = null;
            // The query runs only for the first bill with a given pair; later bills with the same
            // pair reuse the stored set, even when that set is empty.
            if (!categoryMap.containsKey(key)) {
                categoryIdSet = new HashSet<String>(16);
                DynamicObjectCollection dyocol = QueryServiceHelper.query("adm_categorychg", "org,supplier,initiator,entryentity.category.id category.id,entryentity.material.id material.id",
                        new QFilter[]{new QFilter("org.id", "=", rowDataEntity.getDataEntity().getLong("org.id")).and(new QFilter("supplier.id", "=", rowDataEntity.getDataEntity().getLong("supplier.id")))
                                .and(new QFilter("auditstatus", "=", "B"))});
                for (DynamicObject dyo : dyocol) {
                    String category = dyo.getString("category.id");
                    String material = dyo.getString("material.id");
                    // Ids are joined with no separator: category 100 with material 200 gives
                    // "100200", and a category-only row gives "100"; the second pass builds its
                    // strings the same way so the two can match.
                    StringBuilder categoryAndMaterial = new StringBuilder();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(category)) {
                        categoryAndMaterial.append(category);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(material)) {
                        categoryAndMaterial.append(material);
                    }
                    categoryIdSet.add(categoryAndMaterial.toString());
                }
                categoryMap.put(key, categoryIdSet);
            }
        }

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {

            // 校验品类是否符合要求。 品类是否和其它[未处理]的供应商准入变更单重复
            DynamicObject rowData = rowDataEntity.getDataEntity();
            String selectedOrgId = rowData.getString("org.id");
            String selectedSupId = rowData.getString("supplier.id");
            String key = selectedOrgId + selectedSupId;
            Set<String> categoryIdSet = categoryMap.get(key);
            // The first pass stored a set for every key; an empty set means no matching bills were
            // found, so there is nothing to compare for this bill.
            if (CollectionUtils.isEmpty(categoryIdSet)) {
                continue;
            }
            DynamicObjectCollection entryentity = rowData.getDynamicObjectCollection("entryentity");
            StringBuilder msg = new StringBuilder();
            boolean ok = true;
            for (DynamicObject entryData : entryentity) {
                // Rows without a category are never reported, even when they carry a material.
                if (Objects.nonNull(entryData.getDynamicObject("category"))) {
                    DynamicObject category = entryData.getDynamicObject("category");
                    DynamicObject material = entryData.getDynamicObject("material");
                    StringBuilder categoryAndMaterial = new StringBuilder();
                    if (Objects.nonNull(category)) {
                        categoryAndMaterial.append(category.getString("id"));
                    }
                    if (Objects.nonNull(material)) {
                        categoryAndMaterial.append(material.getString("id"));
                    }
                    if (categoryIdSet.contains(categoryAndMaterial.toString())) {
                        String categoryname = entryData.getDynamicObject("category").getString("name");
                        msg.append(categoryname);
                        msg.append(",");
                        ok = false;
                    }
                }
            }
            if (!ok) {
                // ok is false only after at least one name and comma were appended, so this always
                // drops the trailing comma, e.g. "A,B," becomes "A,B".
                msg.deleteCharAt(msg.length() - 1);
                //状态是已提交的变更单（单据状态为非暂存状态），其对应的采购品类，不能新建采购品类变更单，需等待
                // 已存在未处理（提交审批）品类[ %1 ]，请等待处理后（审批通过/审批驳回）或者撤销该单据后再申请变更。
                String body = ResManager.loadResFormat(ResManager.loadKDString("已存在未处理（提交审批）品类[ %1 ]，请等待处理后（审批通过/审批驳回）或者撤销该单据后再申请变更。", "SrmCategoryChgValidator_3", "scm-srm-opplugin", new Object[0]),
                        "SrmCategoryChgValidator_3", "scm-srm-opplugin", new Object[]{msg.toString()});
                this.addErrorMessage(rowDataEntity, body);
            }
        }

    }
}
