/*
 * Plain message carrying a list of face records as inputs, plus device, function and message
 * identifiers and a timestamp.
 */
package com.torbenex.attendance.model;

import com.torbenex.lib_common.db.table.FaceInfoEntity;

import java.util.List;

public class InvokeMessage {

    public List<FaceInfoEntity> inputs;
    public String deviceId;
    public String functionId;
    public String messageId;
    public long timestamp;

}
