/*
 * Stand-in for PermissionsDispatcher's @RuntimePermissions (the library is not served); it marks
 * an activity whose dispatcher class is written by hand (SplashActivityPermissionsDispatcher).
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
