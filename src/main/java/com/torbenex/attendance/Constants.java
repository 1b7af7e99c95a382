/*
 * Groups string keys shared across the app: preference keys and a request parameter name.
 */
package com.torbenex.attendance;

public interface Constants {

    interface Preference {
        String KEY_LICENSE_ID = "license_id";

        String KEY_ENG_CONFIG = "eng_config";
    }

    interface NetRequest {
        String MODULE_TYPE = "m";
    }

}
