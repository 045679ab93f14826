/*
 * Lets extension plugins veto a supplier change for each bill. The bill's primary key goes, as a
 * long, to the plugins registered under SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT, with
 * SupChgFilterDefService given to PluginProxy as the default service. A refusal becomes the bill's
 * error message.
 */
package kd.scm.srm.opplugin.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.scm.common.task.SupChgFilterDefService;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;

@SdkDeprecated
public class SrmSupChgFilterValidator  extends AbstractValidator{
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : extendedDataEntities){
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // The primary key must be non-null and parse as a long, or this line throws.
            long supId = Long.parseLong(pkValue.toString());
            // Stays null when no plugin is returned, and a null result lets the bill pass.
            Map<String, Object> result = null;
            PluginProxy<ISupChgFilterService> pluginProxy = PluginProxy.create(new SupChgFilterDefService(), ISupChgFilterService.class, "SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT", null);
            List<ISupChgFilterService> plugins = pluginProxy.getPlugins();
            if(plugins !=null && !plugins.isEmpty()){
                for(ISupChgFilterService srmSupChgFilterService : plugins){
                    result = srmSupChgFilterService.supplierChgFilter(supId);
                    // The first plugin that refuses decides; later ones cannot overturn it.
                    if (result != null && !(Boolean)result.get("success")) {
                        break;
                    }
                }
            }
            // After the loop, result holds either the refusing answer or the last plugin's answer.
            // A refusal must carry a Boolean under success and a non-null message, or the unboxing
            // and toString throw.
            if(result != null && !(Boolean)result.get("success")){
                this.addErrorMessage(rowDataEntity, result.get("message").toString());
                continue;
            }
        }
    }
}
