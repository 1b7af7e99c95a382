/*
 * Maps each constant to the MQTT quality-of-service level 0, 1 or 2 that is passed to Paho.
 */
package com.torbenex.attendance.mqtt.data

enum class Qos {
    QOS_ZERO {
        override fun value(): Int {
            return 0
        }
    },
    QOS_ONE {
        override fun value(): Int {
            return 1
        }
    },
    QOS_TWO {
        override fun value(): Int {
            return 2
        }
    };

    abstract fun value(): Int
}
