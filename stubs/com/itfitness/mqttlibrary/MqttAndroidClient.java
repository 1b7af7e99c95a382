/*
 * Stand-in for com.itfitness.mqttlibrary.MqttAndroidClient (an Android MQTT service client that no
 * registry serves). It hands every call on to Paho's MqttAsyncClient (in-memory persistence), with only
 * the members that MQTTHelper calls. Callbacks run on Paho's threads.
 */
package com.itfitness.mqttlibrary;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private final MqttAsyncClient client;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        try {
            return client.connect(options, userContext, callback);
        } catch (MqttException e) {
            // As the service client does, a refused connect reaches the listener (with a token, never null).
            MqttToken token = new MqttToken(client.getClientId());
            token.setUserContext(userContext);
            callback.onFailure(token, e);
            return token;
        }
    }

    public IMqttToken subscribe(String topic, int qos) {
        try {
            return client.subscribe(topic, qos);
        } catch (MqttException e) {
            return null;
        }
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) {
        try {
            return client.publish(topic, message);
        } catch (MqttException e) {
            return null;
        }
    }

    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }
}
