package com.torbenex.lib_common.db.table;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Unique;

/**
 * 人脸信息, 由 MQTT function/invoke 下发(type 1 添加用户, 3 删除用户), 每个 userId 一行
 */
@Entity
public class FaceInfoEntity {

    @Id
    private Long id;

    /**
     * 唯一: insertOrReplace 时同一用户的旧行被替换
     */
    @Unique
    private String userId;

    private String picture;

    private int type;

    private String fileMd5;

    public FaceInfoEntity(String userId, String picture, int type, String fileMd5) {
        this(null, userId, picture, type, fileMd5);
    }

    @Generated
    public FaceInfoEntity(Long id, String userId, String picture, int type, String fileMd5) {
        this.id = id;
        this.userId = userId;
        this.picture = picture;
        this.type = type;
        this.fileMd5 = fileMd5;
    }

    @Generated
    public FaceInfoEntity() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPicture() {
        return this.picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileMd5() {
        return this.fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

}
