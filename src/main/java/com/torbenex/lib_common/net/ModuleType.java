/*
 * Annotation type used as a holder for module name constants, here "system".
 */
package com.torbenex.lib_common.net;

public @interface ModuleType {
    String SYSTEM = "system";
}
