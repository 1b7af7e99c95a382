package com.torbenex.lib_common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbenex.lib_common.db.table.FaceInfoEntity;
import com.torbenex.lib_common.db.table.FaceResultReportEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * DaoManager over the database DbHelper opens with the context the manifest's Application set up.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    @Test
    public void facesAndReportsAreStoredReplacedAndDeleted() {
        // Faces: rows are keyed by user; the stored picture is the user id (as MQTTManager stores them).
        assertTrue(DaoManager.insertFaceInfoEntityList(Arrays.asList(
                new FaceInfoEntity("u1", "u1", 1, "md5-a"), new FaceInfoEntity("u2", "u2", 1, "md5-b"))));
        assertTrue(DaoManager.insertFaceInfoEntity(new FaceInfoEntity("u1", "u1", 3, "md5-c")));
        assertEquals(2, DbHelper.getInstance().getDaoSession().getFaceInfoEntityDao().count());
        FaceInfoEntity u1 = DaoManager.getFaceInfoEntity("u1");
        assertEquals(3, u1.getType());
        assertEquals("md5-c", u1.getFileMd5());
        assertEquals("u2", DaoManager.getFaceInfoEntity("u2").getUserId());
        assertTrue(DaoManager.deleteAll());
        assertNull(DaoManager.getFaceInfoEntity("u2"));

        // Attendance records: the reply's message id deletes one through the given SQL. The
        // database outlives a test, so records other tests stored go first.
        DbHelper.getInstance().getDaoSession().getFaceResultReportEntityDao().deleteAll();
        assertTrue(DaoManager.insertFaceResultInfoEntity(report("m1", "f1")));
        assertTrue(DaoManager.insertFaceResultInfoEntity(report("m2", "f2")));
        assertTrue(DaoManager.deleteFaceResultInfoEntity("m1"));
        List<FaceResultReportEntity> left = DaoManager.getFaceResultInfoEntityList();
        assertEquals(1, left.size());
        assertEquals("m2", left.get(0).messageId);
        assertEquals("f2", left.get(0).data.faceId);
        assertEquals("2024-05-06 07:08:09", left.get(0).data.time);
        assertEquals(1, DaoManager.getFaceResultInfoEntityListCount());
    }

    private static FaceResultReportEntity report(String messageId, String faceId) {
        FaceResultReportEntity entity = new FaceResultReportEntity();
        entity.data = new FaceResultReportEntity.Data(faceId, "2024-05-06 07:08:09", 1);
        entity.timestamp = 1714950489000L;
        entity.messageId = messageId;
        entity.deviceId = "device-1";
        return entity;
    }
}
