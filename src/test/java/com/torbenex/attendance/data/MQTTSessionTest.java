/*
 * Drives one device's MQTT session end to end: a second Paho client connects to the broker from
 * TestServers, subscribes to everything under the device's topic prefix and records each message
 * as "subtopic payload". Setting an EngConfig with AES-wrapped credentials makes the device
 * connect and report itself. The test then publishes a record, resends offline data, sends
 * function/invoke commands and takes over the device's client id, checking replies, the DAO row
 * count, EventBus count events and the face user table after each step. Both await helpers poll
 * while idling the Robolectric main looper, so callbacks posted there get to run.
 */
package com.torbenex.attendance.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.datalibrary.db.DBManager;
import com.torbenex.attendance.TestServers;
import com.torbenex.attendance.data.download.AppConfig;
import com.torbenex.attendance.event.MessageEvent;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.attendance.utils.EncryptionUtils;
import com.torbenex.lib_common.db.DaoManager;
import com.torbenex.stub.BackendServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The device's MQTT session against the real broker, with a second client in the server's place.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTSessionTest {

    /**
     * The same id is the topic segment, the value signed into processSign, and the client id the
     * intruder reuses later to break the session.
     */
    private static final String DEVICE = "dev-mqtt-session";
    private static final String PROCESS_KEY = "process-key-01";
    /**
     * Stripped from every received topic, so messages() matches short subtopics such as
     * "event/faceScan".
     */
    private static final String PREFIX = "/qr-face-gate/" + DEVICE + "/";

    /**
     * A copy-on-write list because the Paho callback adds from the client's thread while the test
     * thread streams over it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Expected to read 1 after the published record is stored and 2 after the type 1 command
     * deletes it.
     */
    private final AtomicInteger countUpdates = new AtomicInteger();

    /**
     * Receives events only between the register and unregister calls on the default EventBus.
     */
    @Subscribe
    public void onCountChanged(MessageEvent.UpdateOffLineAttendanceNum event) {
        countUpdates.incrementAndGet();
    }

    @Test
    public void sessionReportsAnswersCommandsAndSendsRecords() throws Exception {
        TestServers.start();
        String broker = System.getProperty("attendance.mqtt.url", "tcp://127.0.0.1:18883");
        // The "server-" prefix keeps this client id apart from the device's own, so only the
        // intruder collides with it.
        MqttClient server = new MqttClient(broker, "server-" + DEVICE, new MemoryPersistence());
        server.connect();
        server.subscribe(PREFIX + "#", (topic, message) -> received.add(topic.substring(PREFIX.length())
                + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        EventBus.getDefault().register(this);
        EngConfig config = new EngConfig();
        // Each field goes through BackendServer.aes, so EngConfig carries encrypted values exactly
        // as a registration answer would.
        config.deviceId = BackendServer.aes(DEVICE);
        config.processKey = BackendServer.aes(PROCESS_KEY);
        config.mqttHost = BackendServer.aes(broker);
        config.mqttUsername = BackendServer.aes("dev_" + DEVICE);
        config.mqttPassword = BackendServer.aes("secret");

        // Connect: the device reports itself, signed with md5(processKey + deviceId + timestamp).
        EngConfigManager.getInstance().setEngConfig(config);
        // Returns every report seen so far; the first is the one sent when the session connected.
        JSONObject report = await("properties/report").get(0);
        assertEquals(DEVICE, report.getString("deviceId"));
        // The sign is recomputed from the report's own timestamp, so the check does not depend on
        // when the message was sent.
        assertEquals(EncryptionUtils.getMD5(PROCESS_KEY + DEVICE + report.getLongValue("timestamp")), report.getString("processSign"));

        // An attendance record is published and stored; uploadOfflineData sends it again.
        long stored = DaoManager.getFaceResultInfoEntityListCount();
        // The record is both published and stored; the await below expects the row count to grow
        // by one and one count event.
        MQTTManager.getInstance().publicAttendanceMsg("u9");
        JSONObject record = await("event/faceScan").get(0);
        assertEquals("u9", record.getJSONObject("data").getString("faceId"));
        await(() -> DaoManager.getFaceResultInfoEntityListCount() == stored + 1 && countUpdates.get() == 1);
        // The resend keeps the messageId, so the filter below must find two faceScan messages
        // carrying it.
        MQTTManager.getInstance().uploadOfflineData();
        await(() -> messages("event/faceScan").stream()
                .filter(m -> m.getString("messageId").equals(record.getString("messageId"))).count() == 2);

        // A payload that is not JSON is ignored; then a type 1 command: reply, record deleted, users added.
        server.publish(PREFIX + "function/invoke", "not json".getBytes(StandardCharsets.UTF_8), 1, false);
        // Reusing the record's messageId lets the command target that stored record; both inputs
        // are type 1 with files put on BackendServer.
        String invoke = "{\"messageId\":\"" + record.getString("messageId") + "\",\"functionId\":\"face\",\"inputs\":["
                + input("mqtt-u1", BackendServer.putFile("mqtt-a.jpg", new byte[]{1, 2, 3}), 1) + ","
                + input("mqtt-u2", BackendServer.putFile("mqtt-b.jpg", new byte[]{4, 5}), 1) + "]}";
        server.publish(PREFIX + "function/invoke", invoke.getBytes(StandardCharsets.UTF_8), 1, false);
        // The reply must echo the command's messageId and carry its own signed timestamp.
        JSONObject reply = await("function/invoke/reply").get(0);
        assertEquals(record.getString("messageId"), reply.getString("messageId"));
        assertEquals(EncryptionUtils.getMD5(PROCESS_KEY + DEVICE + reply.getLongValue("timestamp")), reply.getString("processSign"));
        // Back to the earlier count means the row with that messageId was removed, which also
        // raised the second count event.
        await(() -> DaoManager.getFaceResultInfoEntityListCount() == stored && countUpdates.get() == 2);
        // faceUsers sorts by user_id, so this comparison does not depend on the order the users
        // were added.
        await(() -> faceUsers().equals("mqtt-u1,mqtt-u2"));
        File picture = new File(AppConfig.getInstance().getDownloadPath(), "mqtt-u1.jpg");
        // Three bytes, the size of the array put as mqtt-a.jpg, shows the picture was fetched
        // whole into the download path.
        assertEquals(3, picture.length());
        assertEquals(1, DaoManager.getFaceInfoEntity("mqtt-u1").getType());

        // Type 3 deletes the user's picture and face user; its row is stored as deleted (type 3).
        // Only the pictures of the users added in the same message are fetched.
        server.publish(PREFIX + "function/invoke", ("{\"messageId\":\"m-del\",\"inputs\":["
                + input("mqtt-u1", BackendServer.putFile("mqtt-a.jpg", new byte[]{1, 2, 3}), 3) + ","
                + input("mqtt-u3", BackendServer.putFile("mqtt-c.jpg", new byte[]{6}), 1) + "]}")
                .getBytes(StandardCharsets.UTF_8), 1, false);
        // mqtt-u1 is removed and mqtt-u3 added, while mqtt-u2 from the earlier command stays.
        await(() -> faceUsers().equals("mqtt-u2,mqtt-u3"));
        // The row for mqtt-u1 remains in the face table, now marked with type 3.
        assertEquals(3, DaoManager.getFaceInfoEntity("mqtt-u1").getType());
        // The session stayed up throughout: a reconnect would have reported the device again.
        assertEquals(1, messages("properties/report").size());
        // A lost connection (another client takes the device's id) is connected again and reported.
        MqttClient intruder = new MqttClient(broker, DEVICE, new MemoryPersistence());
        // With two clients on one id the broker keeps one; the await needs the intruder dropped
        // and the device to have reported a second time.
        intruder.connect();
        await(() -> messages("properties/report").size() == 2 && !intruder.isConnected());
        intruder.close();
        // By now every picture of the message has been handled: the deleted user stays deleted.
        assertEquals("mqtt-u2,mqtt-u3", faceUsers());
        // The type 3 input removed mqtt-u1.jpg, and the reconnect did not bring it back.
        assertTrue(!picture.exists());

        // Unregistering and clearing the config end the device session, so later tests in the same
        // JVM do not see it.
        EventBus.getDefault().unregister(this);
        EngConfigManager.getInstance().setEngConfig(null);
        // The face table outlives the test (DbHelper keeps one database per process).
        DaoManager.deleteAll();
        server.disconnect();
        server.close();
    }

    /**
     * fileMd5 is a fixed "md5-" + userId string, not a hash of the served bytes.
     */
    private static String input(String userId, String picture, int type) {
        JSONObject input = new JSONObject();
        input.put("userId", userId);
        input.put("picture", picture);
        input.put("type", type);
        input.put("fileMd5", "md5-" + userId);
        return input.toJSONString();
    }

    /**
     * The trailing space matters: "function/invoke " does not match "function/invoke/reply ...",
     * so commands and replies stay apart.
     */
    private List<JSONObject> messages(String subTopic) {
        return received.stream().filter(m -> m.startsWith(subTopic + " "))
                .map(m -> JSON.parseObject(m.substring(subTopic.length() + 1))).collect(Collectors.toList());
    }

    /**
     * Waits for at least one message on the subtopic, then returns them all in arrival order.
     */
    private List<JSONObject> await(String subTopic) throws InterruptedException {
        await(() -> !messages(subTopic).isEmpty());
        return messages(subTopic);
    }

    /**
     * At most 200 rounds of 50 ms, about 10 s; each round idles the main looper, and the final
     * assert fails the test on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The face users registered with the face SDK stand-in, in order. */
    private static String faceUsers() {
        // Opens the face user database by name in the Robolectric application; it is closed in
        // finally on every path.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBManager.DB_NAME, 0, null);
        List<String> users = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("select user_id from " + DBManager.TABLE_USER + " order by user_id", null)) {
            while (cursor.moveToNext()) {
                users.add(cursor.getString(0));
            }
        } catch (RuntimeException noTableYet) {
            return "";
        } finally {
            db.close();
        }
        return String.join(",", users);
    }
}
