/*
 * Mobile carriers whose toString returns the Chinese carrier name stored in desc.
 */
package com.torbenex.lib_common.net;

public enum PhoneIMSI {
    CHINA_MOBILE("中国移动"), CHINA_UNICOM("中国联通"), CHINA_TELECOM("中国电信");

    String desc;

    PhoneIMSI(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return desc;
    }
}
