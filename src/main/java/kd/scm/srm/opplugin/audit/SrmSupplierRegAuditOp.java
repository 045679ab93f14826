package kd.scm.srm.opplugin.audit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商注册审核OP
 */
@SdkDeprecated
public class SrmSupplierRegAuditOp extends AbstractOperationServicePlugIn {
}
