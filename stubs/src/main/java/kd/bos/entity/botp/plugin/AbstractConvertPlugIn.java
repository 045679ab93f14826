// Stand-in for the platform's AbstractConvertPlugIn: the events of a conversion that a plugin named
// by the conversion rule receives.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    /** Called by the conversion before any event. */
    public void initialize(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
