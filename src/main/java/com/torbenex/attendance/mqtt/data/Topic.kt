/*
 * Builds MQTT topic strings of the form /qr-face-gate/<device id>/..., decrypting the device id
 * from EngConfigManager's config on every value() call, so each topic follows the currently stored
 * config. TOPIC_MSG and TOPIC_REPLY sit under function/invoke, TOPIC_SEND is the faceScan event,
 * TOPIC_SEND_REPLY is event/all/reply, and TOPIC_REPORT is the properties report that MQTTHelper
 * publishes after each successful connect.
 */
package com.torbenex.attendance.mqtt.data

import com.torbenex.attendance.data.EngConfigManager
import com.torbenex.attendance.utils.AESUtils

enum class Topic {
    TOPIC_MSG {
        override fun value(): String {
            return "/qr-face-gate/${AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B")}/function/invoke"
        }

    },

    TOPIC_REPLY {
        override fun value(): String {
            return "/qr-face-gate/${AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B")}/function/invoke/reply"
        }

    },

    TOPIC_SEND {
        override fun value(): String {
            return "/qr-face-gate/${AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B")}/event/faceScan"
        }
    },

    TOPIC_REPORT {
        override fun value(): String {
            return "/qr-face-gate/" + AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B") + "/properties/report"
        }

    },

    TOPIC_SEND_REPLY{
        override fun value(): String {
            return "/qr-face-gate/" + AESUtils.decrypt(EngConfigManager.getInstance().engConfig.deviceId, "YOUR_APP_KEY_16B") + "/event/all/reply"
        }
    };


    abstract fun value(): String
}
