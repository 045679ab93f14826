package kd.scm.srm.common.task;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.scm.srm.extpoint.ISrmSynBdSupplierService;

/**
 * Default of SCM_SRM_SRMSYNBDSUPPLIERSERVICE_EXT: the standard master data fields and the
 * configured targets are synced; no field is added.
 */
public class SrmSynBdSupplierService implements ISrmSynBdSupplierService {

    @Override
    public List<String> setSynFileds() {
        return new ArrayList<>(0);
    }
}
