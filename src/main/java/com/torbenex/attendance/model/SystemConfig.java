package com.torbenex.attendance.model;

/**
 * 系统配置 (POST /simple/config/getConfig). No caller reads a field, so none is declared.
 */
public class SystemConfig {

}
