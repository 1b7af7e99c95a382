/*
 * Unchecked error raised when no permissions, or one named permission, are registered in the
 * manifest.
 */
package com.torbenex.lib_common.permissions;

final class ManifestRegisterException extends RuntimeException {

    ManifestRegisterException(){
        super("No permissions are registered in the manifest file");
    }

    ManifestRegisterException(String permission){
        super(permission + ": Permissions are not registered in the manifest file");
    }

}
