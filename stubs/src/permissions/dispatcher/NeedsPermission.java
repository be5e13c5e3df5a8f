/*
 * Stand-in for PermissionsDispatcher's @NeedsPermission (the library is not served); the dispatcher
 * class that acts on it is written by hand (SplashActivityPermissionsDispatcher).
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    String[] value();
}
