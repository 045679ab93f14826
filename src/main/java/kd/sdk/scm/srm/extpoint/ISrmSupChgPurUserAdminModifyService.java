package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point SCM_SRM_SRMSUPCHGPURUSERAADMINMODIFY_EXT: updates the purchase-side supplier
 * users (pur_supuser) of the business partner when a supplier change takes effect.
 * paramchguser is the change bill's user handling ("1", "2"); old and new contact and phone.
 */
public interface ISrmSupChgPurUserAdminModifyService {
    void changePurUser(DynamicObject changeBill, Object bizpartnerId, String paramchguser, String oldLinkman,
            String oldPhone, String newLinkman, String newPhone);
}
