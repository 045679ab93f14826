// Stand-in for the platform's SdkDeprecated: marks an SDK class that is kept but no longer developed.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
