/*
 * Runs the device's MQTT link for attendance: it builds one MQTTHelper from the decrypted
 * registration config, listens on the message topic, and publishes attendance reports. Incoming
 * messages carry face entries; deletions (type 3) are applied at once, while additions (type 1)
 * are stored, their images downloaded, and the files matched back to stored face records before
 * face registration. Each sent report is also kept in the local database, and an incoming message
 * whose messageId matches a stored report removes it, so uploadOfflineData can resend whatever
 * remains. EngConfigManager must hold a config before connectMQTT first builds the helper.
 */
package com.torbenex.attendance.data;

import android.util.Pair;

import com.example.datalibrary.db.DBManager;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.utils.FileUtils;
import com.torbenex.attendance.Application;
import com.torbenex.attendance.data.download.AppConfig;
import com.torbenex.attendance.data.download.DownloadImageListCallBack;
import com.torbenex.attendance.data.download.DownloadImageUtil;
import com.torbenex.attendance.event.MessageEvent;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.attendance.model.InvokeMessage;
import com.torbenex.attendance.model.MessageReply;
import com.torbenex.attendance.mqtt.MQTTHelper;
import com.torbenex.attendance.mqtt.data.Qos;
import com.torbenex.attendance.mqtt.data.Topic;
import com.torbenex.attendance.utils.AESUtils;
import com.torbenex.attendance.utils.EncryptionUtils;
import com.torbenex.attendance.utils.RxUtils;
import com.torbenex.lib_common.db.DaoManager;
import com.torbenex.lib_common.db.table.FaceInfoEntity;
import com.torbenex.lib_common.db.table.FaceResultReportEntity;
import com.torbenex.lib_common.utils.JSONUtil;
import com.torbenex.lib_common.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;

import rx.Single;
import rx.schedulers.Schedulers;

public class MQTTManager {
    /**
     * Starts at STATUS_OFF and is copied into the data of every report built by
     * publicAttendanceMsg, so setStatus only affects reports sent after it.
     */
    private int status = STATUS_OFF;
    private static final int STATUS_OFF = 0;

    // 解密配置项所用的 AES 密钥
    private static final String AES_KEY = "YOUR_APP_KEY_16B";

    /**
     * Null until connectMQTT builds it and again after disconnect; publicAttendanceMsg, publishMsg
     * and publicDeviceInfoMsg return early while it is null, so nothing is sent, and
     * publicAttendanceMsg stores nothing either.
     */
    private MQTTHelper mqttHelper;

    private DownloadImageUtil downloadImageUtil = new DownloadImageUtil();

    /**
     * Receives the image files downloaded for type-1 entries and hands the ones that match a
     * stored face record to face registration.
     */
    private DownloadImageListCallBack downloadImageListCallBack = new DownloadImageListCallBack() {
        @Override
        public void onDownLoadSuccess(List<File> fileList) {
            LogUtils.e("onDownLoadSuccess " + Thread.currentThread().getName());
            LogUtils.e("onDownLoadSuccess " + fileList.size());
            Observable.fromIterable(fileList)
                    .map(new Function<File, Pair<File, String>>() {
                        @Override
                        public Pair<File, String> apply(File file) throws Exception {
                            // The file name without its extension is the lookup key, e.g.
                            // "u42.jpg" looks up "u42"; a file with no record is paired with null.
                            FaceInfoEntity faceInfoEntity =
                                    DaoManager.getFaceInfoEntity(FileUtils.getFileNameNoEx(file.getName()));
                            return new Pair<File, String>(file, faceInfoEntity == null ? null : faceInfoEntity.getUserId());
                        }
                    })
                    .filter(new Predicate<Pair<File, String>>() {
                        @Override
                        public boolean test(Pair<File, String> pair) throws Exception {
                            // Drops files whose name matched no stored face record, so
                            // registration only sees files it can tie to a userId.
                            return pair.second != null;
                        }
                    })
                    .compose(RxUtils.<Pair<File, String>>getSchedulerTransformer())
                    .toList()
                    .subscribe(new Consumer<List<Pair<File, String>>>() {
                        // toList emits once with the whole matched list, even an empty one, so the
                        // event is posted before registration on every completed download.
                        @Override
                        public void accept(List<Pair<File, String>> results) {
                            // 触发人脸下载成功的事件
                            EventBus.getDefault().post(new MessageEvent.ImageDownloadSuccessEvent());
                            // 注册人脸
                            FaceSDKManager.getInstance().registerFace(results, Application.getInstance());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            LogUtils.e("onDownLoadSuccess 发生异常：" + throwable.getMessage());
                        }
                    });

        }

        @Override
        public void onDownLoadFailed(List<File> failedFileList, List<Exception> errorList) {

        }
    };

    private MQTTManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, and class initialisation creates
     * exactly one MQTTManager.
     */
    private static final class SingletonHolder {
        private static final MQTTManager MQTT_MANAGER = new MQTTManager();
    }

    public static MQTTManager getInstance() {
        return MQTTManager.SingletonHolder.MQTT_MANAGER;
    }

    public MQTTHelper getMQTTHelper() {
        return mqttHelper;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The helper is built only on the first call or after disconnect, so later calls reconnect
     * with the same credentials; host, username, password and deviceId are stored encrypted in the
     * config and decrypted with AES_KEY here, and a config must already be set when the helper is
     * still null.
     */
    public void connectMQTT() {
        if (mqttHelper == null) {
            EngConfig engConfig = EngConfigManager.getInstance().getEngConfig();
            mqttHelper = new MQTTHelper(Application.getInstance(), AESUtils.decrypt(engConfig.mqttHost, AES_KEY),
                    AESUtils.decrypt(engConfig.mqttUsername, AES_KEY),
                    AESUtils.decrypt(engConfig.mqttPassword, AES_KEY),
                    AESUtils.decrypt(engConfig.deviceId, AES_KEY));
        }
        mqttHelper.connect(Topic.TOPIC_MSG, Qos.QOS_ONE, true, new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                // Reconnection reuses the existing helper because mqttHelper is still set, and it
                // runs again on every loss.
                LogUtils.e("连接中断");
                // 断开后重新连接
                connectMQTT();
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) {

                LogUtils.e("当前线程：" + Thread.currentThread().getName());
                if (mqttMessage != null) {
                    // When parsing yields null, only the log line below runs: no delete, no reply
                    // and no face processing.
                    final InvokeMessage invokeMessage = JSONUtil.parseObject(new String(mqttMessage.getPayload()), InvokeMessage.class);
                    if (invokeMessage != null) {
                        Single.fromCallable(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                // Removes the stored report whose messageId equals the incoming
                                // one on an IO thread, then posts the event so the offline count
                                // is refreshed.
                                boolean deleted = DaoManager.deleteFaceResultInfoEntity(invokeMessage.messageId);
                                EventBus.getDefault().post(new MessageEvent.UpdateOffLineAttendanceNum());
                                return deleted;
                            }
                        }).subscribeOn(Schedulers.io()).subscribe();
                    }
                    LogUtils.e("收到消息：" + new String(mqttMessage.getPayload()));
                    if (mqttHelper != null && invokeMessage != null) {
                        // The reply echoes the incoming messageId on TOPIC_REPLY and is sent
                        // before any face entry is processed.
                        mqttHelper.publish(Topic.TOPIC_REPLY, JSONUtil.toJSONString(new MessageReply(invokeMessage.messageId)), Qos.QOS_ONE);
                    }
                    if (invokeMessage != null && invokeMessage.inputs != null && invokeMessage.inputs.size() > 0) {
                        Observable.fromIterable(invokeMessage.inputs)
                                .map(new Function<FaceInfoEntity, FaceInfoEntity>() {
                                    @Override
                                    public FaceInfoEntity apply(FaceInfoEntity faceInfoEntity) {
                                        // The copy is built only from userId (passed for two
                                        // arguments), type and file MD5.
                                        return new FaceInfoEntity(faceInfoEntity.getUserId(), faceInfoEntity.getUserId(),
                                                faceInfoEntity.getType(), faceInfoEntity.getFileMd5());
                                    }
                                })
                                .doOnNext(new Consumer<FaceInfoEntity>() {
                                    @Override
                                    public void accept(FaceInfoEntity faceInfoEntity) {
                                        // 类型 3：删除用户
                                        if (faceInfoEntity.getType() == 3) {
                                            // Type-3 entries are handled here, before the filter,
                                            // for each entry in turn: the picture file is deleted,
                                            // the entity saved, the user removed from the face
                                            // database, and the event posted.
                                            AppConfig.getInstance().deleteFile(faceInfoEntity.getPicture());
                                            DaoManager.insertFaceInfoEntity(faceInfoEntity);
                                            // 删除用户数据
                                            DBManager.getInstance().deleteUser(faceInfoEntity.getUserId());
                                            // 触发用户删除成功的事件
                                            EventBus.getDefault().post(new MessageEvent.ImageDownloadSuccessEvent());
                                        }
                                    }
                                })
                                .filter(new Predicate<FaceInfoEntity>() {
                                    @Override
                                    public boolean test(FaceInfoEntity faceInfoEntity) {
                                        // 类型 1：添加用户
                                        return faceInfoEntity.getType() == 1;
                                    }
                                })
                                .toList()
                                .map(new Function<List<FaceInfoEntity>, Boolean>() {
                                    @Override
                                    public Boolean apply(List<FaceInfoEntity> list) {
                                        // A message with only type-3 entries leaves this list
                                        // empty, giving false, so no download starts.
                                        if (list == null || list.isEmpty()) {
                                            return false;
                                        }
                                        // The insert result alone decides whether the images are
                                        // downloaded below.
                                        return DaoManager.insertFaceInfoEntityList(list);
                                    }
                                })
                                .compose(RxUtils.<Boolean>getSingleSchedulerTransformer())
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean insertSuccess) {
                                        // 如果插入数据库成功，那么才去下载图片
                                        if (insertSuccess) {
                                            // 下载图片
                                            downloadImageUtil.downloadImageList(getFaceUrlList(invokeMessage),
                                                    downloadImageListCallBack);
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        LogUtils.e("messageArrived 发生异常：" + throwable.getMessage());
                                    }
                                });
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                LogUtils.e("deliveryComplete");
            }
        });
    }

    public void publicAttendanceMsg(String faceId) {
        if (mqttHelper == null) {
            return;
        }
        // One timestamp feeds the readable date, the messageId and the signature, so all three
        // describe the same instant.
        long timestamp = System.currentTimeMillis();
        final FaceResultReportEntity faceResultReport = new FaceResultReportEntity();
        faceResultReport.data = new FaceResultReportEntity.Data(faceId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(timestamp)), getStatus());
        faceResultReport.timestamp = timestamp;
        // The pattern "SSSS" pads milliseconds to four digits, e.g. 45 ms becomes "0045", and the
        // fixed "0001" follows.
        faceResultReport.messageId = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date(timestamp)) + "0001";
        faceResultReport.deviceId = AESUtils.decrypt(EngConfigManager.getInstance().
                getEngConfig().deviceId, AES_KEY);
        // The signature is the MD5 of decrypted processKey, decrypted deviceId and the timestamp
        // in decimal, e.g. key "k", id "d" and timestamp 1000 hash "kd1000".
        faceResultReport.processSign = EncryptionUtils.getMD5(AESUtils.decrypt(EngConfigManager.getInstance().
                getEngConfig().processKey, AES_KEY) + AESUtils.decrypt(EngConfigManager.getInstance().
                getEngConfig().deviceId, AES_KEY) + timestamp);
        mqttHelper.publish(Topic.TOPIC_SEND, JSONUtil.toJSONString(faceResultReport), Qos.QOS_ONE);
        // The reply topic is subscribed again with each report sent.
        mqttHelper.subscribe(Topic.TOPIC_SEND_REPLY, Qos.QOS_ONE);
        // 将消息持久化
        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The report is stored even after publishing, so uploadOfflineData keeps resending
                // it until a message with the same messageId deletes it.
                boolean inserted = DaoManager.insertFaceResultInfoEntity(faceResultReport);
                EventBus.getDefault().post(new MessageEvent.UpdateOffLineAttendanceNum());
                return inserted;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Ends the session of an unregistered device, so a later registration connects with its own config.
     */
    public void disconnect() {
        if (mqttHelper == null) {
            return;
        }
        // Errors are logged and swallowed so the field is still cleared below, letting the next
        // connectMQTT build a fresh helper.
        try {
            mqttHelper.disconnect();
        } catch (Exception e) {
            LogUtils.e("disconnect 发生异常：" + e.getMessage());
        }
        mqttHelper = null;
    }

    public void publishMsg(String message) {
        if (mqttHelper == null) {
            return;
        }
        // Sends the text unchanged on the same topic as attendance reports; it is not stored.
        mqttHelper.publish(Topic.TOPIC_SEND, message, Qos.QOS_ONE);
    }

    public void publicDeviceInfoMsg() {
        if (mqttHelper == null) {
            return;
        }
        // The device info payload is built by the helper itself; this only skips the call while no
        // helper exists.
        mqttHelper.publicDeviceInfoMsg();
    }

    /**
     * Reads every stored report, does nothing when there are none, and republishes each as JSON
     * through publishMsg, which drops them while no helper exists; nothing here deletes the stored
     * records, and errors are ignored.
     */
    public void uploadOfflineData() {
        Observable.fromCallable(new Callable<List<FaceResultReportEntity>>() {
            @Override
            public List<FaceResultReportEntity> call() {
                return DaoManager.getFaceResultInfoEntityList();
            }
        }).filter(new Predicate<List<FaceResultReportEntity>>() {
            @Override
            public boolean test(List<FaceResultReportEntity> list) {
                return !list.isEmpty();
            }
        }).compose(RxUtils.<List<FaceResultReportEntity>>getSchedulerTransformer())
                .subscribe(new Consumer<List<FaceResultReportEntity>>() {
                    @Override
                    public void accept(List<FaceResultReportEntity> faceResultReportEntities) {
                        for (FaceResultReportEntity faceResultReportEntity : faceResultReportEntities) {
                            MQTTManager.getInstance().publishMsg(JSONUtil.toJSONString(faceResultReportEntity));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Collects (userId, picture) pairs for type-1 inputs synchronously with blockingGet, in the
     * order of the message inputs.
     */
    private List<Pair<String, String>> getFaceUrlList(InvokeMessage invokeMessage) {
        return Observable.fromIterable(invokeMessage.inputs)
                .filter(new Predicate<FaceInfoEntity>() {
                    @Override
                    public boolean test(FaceInfoEntity faceInfoEntity) {
                        // 类型 1：添加用户，只下载新增用户的图片
                        return faceInfoEntity.getType() == 1;
                    }
                })
                .map(new Function<FaceInfoEntity, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> apply(FaceInfoEntity faceInfoEntity) {
                        return new Pair<String, String>(faceInfoEntity.getUserId(), faceInfoEntity.getPicture());
                    }
                })
                .toList()
                .blockingGet();
    }


    /**
     * Returns the last segment after splitting on File.separator, e.g. "a/b/c.jpg" gives "c.jpg"
     * and "a/b/" gives "b"; null, empty or separator-free input gives "UNKOWN".
     */
    private String getFileFromUrl(String url) {
        if (url == null || url.length() == 0) {
            return "UNKOWN";
        }
        String[] paths = url.split(File.separator);
        if (paths.length <= 1) {
            return "UNKOWN";
        } else {
            return paths[paths.length - 1];
        }
    }
}
