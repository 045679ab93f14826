/*
 * For supplier registration save, loads the registration's identity, contact and org fields and
 * registers two validators. The validators run before the save itself takes place.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.common.validator.SupplierCheckAuditOrgIsQuitOrgValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegSubmitValidator;

public class SrmSupplierRegSaveOp
        extends AbstractOperationServicePlugIn {


    /**
     * Includes the contact-entry fields mobile1 and email1, as well as the entry itself, so each
     * contact row's values are present.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("name");
        fieldKeys.add("societycreditcode");
        fieldKeys.add("phone");
        fieldKeys.add("linkman");
        fieldKeys.add("org");
        fieldKeys.add("curr");
        fieldKeys.add("entry_link");
        fieldKeys.add("entry_link.mobile1");
        fieldKeys.add("entry_link.email1");
        fieldKeys.add("country");
        fieldKeys.add("dunsnumber");
    }


	/**
	 * Registers the submit validator first and the quit-org audit check second.
	 */
	public void onAddValidators(AddValidatorsEventArgs e) {
		//报名单的提交校验
		e.addValidator(new SrmSupplierRegSubmitValidator());
		e.addValidator(new SupplierCheckAuditOrgIsQuitOrgValidator());
	}
}
