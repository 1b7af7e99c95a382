/*
 * Wraps a Paho Android MQTT client for one device: the constructor fixes the broker address,
 * credentials and session options, and connect opens the session. A successful connect subscribes
 * to the given topic and then publishes a device info report, whose id and signature come from the
 * config held by EngConfigManager. A failed connect can retry through the same listener, and the
 * retry counter is shared across calls and reset on success. The callback passed to connect
 * receives incoming messages, and subscribe and publish assume the session is already connected.
 */
package com.torbenex.attendance.mqtt

import android.content.Context

import com.itfitness.mqttlibrary.MqttAndroidClient
import com.torbenex.attendance.data.EngConfigManager
import com.torbenex.attendance.model.DeviceInfoReport
import com.torbenex.attendance.mqtt.data.Qos
import com.torbenex.attendance.mqtt.data.Topic
import com.torbenex.attendance.utils.AESUtils
import com.torbenex.attendance.utils.EncryptionUtils
import com.torbenex.lib_common.utils.JSONUtil
import com.torbenex.lib_common.utils.LogUtils

import java.text.SimpleDateFormat
import java.util.Date

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class MQTTHelper(
    context: Context,
    serverUrl: String,
    userName: String,
    password: String,
    deviceId: String
) {
    private val mqttClient: MqttAndroidClient
    private val connectOptions: MqttConnectOptions

    /**
     * Built only on the first connect call and reused afterwards, including for its own retries,
     * so the topic, qos and retry flag it captured stay those of that first call.
     */
    private var mqttActionListener: IMqttActionListener? = null

    /**
     * Counts failed attempts since the last success and is shared by all connect calls.
     */
    private var retryCount = 0

    init {
        LogUtils.e("$serverUrl : $userName : $deviceId")
        //创建mqttClient
        mqttClient = MqttAndroidClient(context, serverUrl, deviceId)
        val options = MqttConnectOptions()
        //MQTT重连时，是否清除缓存（false）
        options.isCleanSession = false
        // Both values are in seconds: up to 30 to establish the connection, and a ping after 10
        // idle seconds keeps it alive.
        options.connectionTimeout = 30
        options.keepAliveInterval = 10
        options.userName = userName
        options.password = password.toCharArray()
        connectOptions = options
    }

    fun connect(
        topic: Topic,
        qos: Qos,
        isFailRetry: Boolean,
        mqttCallback: MqttCallback
    ) {
        // Set before connecting so that messages arriving right after the subscribe reach the
        // caller's callback.
        mqttClient.setCallback(mqttCallback)
        if (mqttActionListener == null) {
            mqttActionListener = object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    retryCount = 0

                    LogUtils.e("连接成功 ${topic.value()}")

                    // The subscription and the report are sent only after the broker has accepted
                    // the session.
                    subscribe(topic, qos)
                    publicDeviceInfoMsg()
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    LogUtils.e("连接失败重试" + exception?.message)

                    if (isFailRetry) {
                        // With a limit of 5, the first attempt plus at most five retries gives six
                        // connects; after that the counter stays above 5, so later failures do not
                        // retry until a success resets it.
                        retryCount++
                        if (retryCount <= 5) {
                            mqttClient.connect(connectOptions, null, mqttActionListener)
                        }
                    }
                }
            }
        }
        mqttClient.connect(connectOptions, null, mqttActionListener)
    }

    fun subscribe(topic: Topic, qos: Qos) {
        mqttClient.subscribe(topic.value(), qos.value())
    }

    fun publish(topic: Topic, message: String, qos: Qos) {
        val mqttMessage = MqttMessage()
        // Not retained, so the broker does not hand this message to clients that subscribe later.
        mqttMessage.isRetained = false
        // Kotlin's toByteArray encodes the string as UTF-8.
        mqttMessage.payload = message.toByteArray()
        mqttMessage.qos = qos.value()

        LogUtils.e("$message : ${topic.value()} : ${qos.value()}")


        mqttClient.publish(topic.value(), mqttMessage)
    }

    fun publicDeviceInfoMsg() {
        val timestampValue = System.currentTimeMillis()
        val deviceInfoReport = DeviceInfoReport().apply {
            timestamp  = timestampValue;
            // The pattern turns the timestamp into year-to-millisecond digits, with SSSS padding
            // the milliseconds to four digits, and the fixed suffix 0001 is appended.
            messageId = SimpleDateFormat("yyyyMMddHHmmssSSSS").format(Date(timestampValue)) + "0001";

            deviceId = AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B")


            //md5(产品key+设备id+时间戳)
            val signText =
                AESUtils.decrypt(EngConfigManager.getInstance().engConfig.processKey, "YOUR_APP_KEY_16B") + AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B") + timestampValue
            // The timestamp part is the same millisecond value stored in timestamp and used for
            // messageId, written as decimal digits.
            processSign = EncryptionUtils.getMD5(signText);
        }

        // Sent at QoS 1, so the broker acknowledges it and delivers it at least once.
        publish(Topic.TOPIC_REPORT, JSONUtil.toJSONString(deviceInfoReport), Qos.QOS_ONE)

    }

    @Throws(MqttException::class)
    fun disconnect() {
        // Disconnect failures reach the caller as MqttException.
        mqttClient.disconnect()
    }
}
