/*
 * The two states a user can be in, online or offline.
 */
package com.torbenex.lib_common.event;

public enum  UserState {
    ONLINE, OFFLINE
}
