package kd.sdk.scm.srm.extpoint;

import java.util.List;

/**
 * Extension point SCM_SRM_SRMSYNBDSUPPLIERSERVICE_EXT: master data supplier (bd_supplier) fields
 * that a confirmed change may write besides the standard ones.
 */
public interface ISrmSynBdSupplierService {
    List<String> setSynFileds();
}
