package com.torbenex.lib_common.db.table;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbenex.lib_common.utils.JSONUtil;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 考勤记录, 发送后保存, 收到回复时按 messageId 删除, 未删除的离线记录重新发送
 */
@Entity(nameInDb = "FaceResultReportEntity")
public class FaceResultReportEntity {

    /**
     * 只作数据库主键, 不随消息发送
     */
    @Id
    @JSONField(serialize = false)
    private Long id;

    @Convert(converter = DataConverter.class, columnType = String.class)
    public Data data;

    public long timestamp;

    @Property(nameInDb = "messageId")
    public String messageId;

    public String deviceId;

    public String processSign;

    @Generated
    public FaceResultReportEntity(Long id, Data data, long timestamp, String messageId, String deviceId,
            String processSign) {
        this.id = id;
        this.data = data;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.processSign = processSign;
    }

    @Generated
    public FaceResultReportEntity() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Data getData() {
        return this.data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getProcessSign() {
        return this.processSign;
    }

    public void setProcessSign(String processSign) {
        this.processSign = processSign;
    }

    /**
     * 识别结果: 人脸 id, 时间(yyyy-MM-dd HH:mm:ss), 状态
     */
    public static class Data {

        public String faceId;

        public String time;

        public int status;

        public Data() {
        }

        public Data(String faceId, String time, int status) {
            this.faceId = faceId;
            this.time = time;
            this.status = status;
        }
    }

    /**
     * data 以 JSON 文本存入数据库
     */
    public static class DataConverter implements PropertyConverter<Data, String> {

        @Override
        public Data convertToEntityProperty(String databaseValue) {
            return JSONUtil.parseObject(databaseValue, Data.class);
        }

        @Override
        public String convertToDatabaseValue(Data entityProperty) {
            return JSONUtil.toJSONString(entityProperty);
        }
    }

}
