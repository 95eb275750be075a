// Stand-in for Capacitor's Android runtime (not servable here): marks a permission answer's method.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {
}
