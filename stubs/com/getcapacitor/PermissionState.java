// Stand-in for Capacitor's Android runtime (not servable here).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
