/*
 * Builds a reply for a given message ID, signed with an MD5 of decrypted configuration values and
 * the current time.
 */
package com.torbenex.attendance.model;

import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.utils.AESUtils;
import com.torbenex.attendance.utils.EncryptionUtils;

public class MessageReply {

    // 解密工程配置所用的AES密钥
    private static final String DECRYPT_KEY = "YOUR_APP_KEY_16B";

    public String eventId = "faceScan";
    public String processSign;
    public String deviceId;
    public long timestamp;
    public String messageId;

    public MessageReply(String messageId) {
        // The same timestamp goes into the signature and into the field, so the signed value
        // matches the one sent.
        long timestamp = System.currentTimeMillis();
        // The signature input is the decrypted processKey, then the decrypted deviceId, then the
        // millisecond timestamp as decimal text, joined without separators; changing this order
        // changes the MD5.
        String key = AESUtils.decrypt(EngConfigManager.getInstance().getEngConfig().processKey,
                DECRYPT_KEY) +
                AESUtils.decrypt(EngConfigManager.getInstance().getEngConfig().deviceId,DECRYPT_KEY) +
                timestamp;
        this.processSign = EncryptionUtils.getMD5(key);
        this.deviceId = AESUtils.decrypt(EngConfigManager.getInstance().getEngConfig().deviceId,DECRYPT_KEY);
        this.timestamp = timestamp;
        this.messageId = messageId;
    }

}
