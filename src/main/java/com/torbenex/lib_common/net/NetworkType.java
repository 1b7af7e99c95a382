/*
 * Integer codes for network classes, from 1 for 2G to 5 for Wi-Fi.
 */
package com.torbenex.lib_common.net;

/**
 * 网络类型
 */
public @interface NetworkType {
    int CLASS_2G = 1;
    int CLASS_3G = 2;
    int CLASS_4G = 3;
    int CLASS_5G = 4;
    int CLASS_WIFI = 5;
}
