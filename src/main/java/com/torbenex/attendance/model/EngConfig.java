/*
 * Plain holder for configuration fields, including MQTT connection settings and the processKey and
 * deviceId values that MessageReply decrypts.
 */
package com.torbenex.attendance.model;

/**
 * MQTT工程配置实体类
 */
public class EngConfig {

    public String engId;
    public String deviceId;
    public String engName;
    public String decodeKey;
    public String processKey;
    public String mqttHost;
    public String mqttUsername;
    public String mqttPassword;

}
