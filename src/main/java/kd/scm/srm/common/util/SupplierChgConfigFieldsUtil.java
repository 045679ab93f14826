package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Supplier change configuration (srm_supchgconfig): which master data (bd_supplier) fields a
 * changed supplier field also goes to, and which attachment panels of the change bill pair an
 * old copy with the new files.
 */
public class SupplierChgConfigFieldsUtil {

    /** Changed field to its master data fields (bdfields, comma-separated), of enabled configs. */
    public static Map<String, ArrayList<String>> getChgFieldsMap() {
        Map<String, ArrayList<String>> fields = new LinkedHashMap<>(16);
        for (DynamicObject config : load(true)) {
            for (DynamicObject row : config.getDynamicObjectCollection("fieldentry")) {
                String field = row.getString("field");
                String bdfields = row.getString("bdfields");
                if (StringUtils.isBlank(field) || StringUtils.isBlank(bdfields)) {
                    continue;
                }
                ArrayList<String> targets = fields.computeIfAbsent(field.trim(), k -> new ArrayList<>(4));
                for (String bdfield : bdfields.split(",")) {
                    if (StringUtils.isNotBlank(bdfield) && !targets.contains(bdfield.trim())) {
                        targets.add(bdfield.trim());
                    }
                }
            }
        }
        return fields;
    }

    /** Old-attachment panel to new-attachment panel of the change bill (srm_supchange). */
    public static Map<String, String> getChgAttachFieldsMap(boolean enabledOnly) {
        Map<String, String> panels = new LinkedHashMap<>(8);
        for (DynamicObject config : load(enabledOnly)) {
            for (DynamicObject row : config.getDynamicObjectCollection("attachentry")) {
                if (StringUtils.isNotBlank(row.getString("oldattach")) && StringUtils.isNotBlank(row.getString("newattach"))) {
                    panels.put(row.getString("oldattach"), row.getString("newattach"));
                }
            }
        }
        return panels;
    }

    private static DynamicObject[] load(boolean enabledOnly) {
        QFilter[] filters = enabledOnly ? new QFilter("enable", "=", Boolean.TRUE).toArray() : null;
        return BusinessDataServiceHelper.load("srm_supchgconfig", "id,enable,fieldentry,attachentry", filters);
    }
}
