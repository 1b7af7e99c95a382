/*
 * Wraps the greenDAO session from DbHelper in static helpers for two tables: face records looked
 * up by picture, and face-result reports deleted by messageId. Each write or lookup fetches the
 * shared session and runs one operation. In finally it then calls clear() to drop the session's
 * cached entities, so later reads go back to the database. Exceptions are printed and turned into
 * false, null, an empty list or 0 instead of being thrown; the two report queries at the end skip
 * the clear step.
 */
package com.torbenex.lib_common.db;

import com.torbenex.lib_common.db.dao.DaoSession;
import com.torbenex.lib_common.db.dao.FaceInfoEntityDao;
import com.torbenex.lib_common.db.table.FaceInfoEntity;
import com.torbenex.lib_common.db.table.FaceResultReportEntity;

import java.util.ArrayList;
import java.util.List;

public class DaoManager {

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private DaoManager(){

    }
    /**
     * 清除 FaceInfoEntity 表中的所有内容
     */
    public static boolean deleteAll (){
        DaoSession daoSession = null;
        try {
            daoSession = DbHelper.getInstance().getDaoSession();
            // Removes every row of the face table; when the catch returns false, the finally block
            // still clears the session first.
            daoSession.getFaceInfoEntityDao().deleteAll();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(daoSession != null) {
                try {
                    daoSession.clear();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return true;
    }


    /**
     * 在 FaceInfoEntity 表中插入一组对象
     * @param faceInfoEntityList 对象列表
     * @return true插入成功
     */
    public static boolean insertFaceInfoEntityList (List<FaceInfoEntity> faceInfoEntityList){
        DaoSession daoSession = null;
        try {
            daoSession = DbHelper.getInstance().getDaoSession();
             // insertOrReplaceInTx writes the whole list in one transaction and replaces rows
             // whose key already exists, so a failure partway rolls back and the method returns
             // false.
             daoSession.getFaceInfoEntityDao().insertOrReplaceInTx(faceInfoEntityList);

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(daoSession != null) {
                try {
                    daoSession.clear();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return true;
    }


    /**
     * 在 FaceInfoEntity 表中插入一个对象
     * @param faceInfoEntity 对象类
     * @return true插入成功
     */
    public static boolean insertFaceInfoEntity (FaceInfoEntity faceInfoEntity){
        DaoSession daoSession = null;
        try {
            daoSession = DbHelper.getInstance().getDaoSession();
            // The same replace-by-key transactional write, applied to a single entity.
            daoSession.getFaceInfoEntityDao().insertOrReplaceInTx(faceInfoEntity);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(daoSession != null) {
                try {
                    daoSession.clear();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 通过 picture 在 FaceInfoEntity 表中查询一个人脸信息
     * @param picture 人脸图片
     * @return 人脸信息
     */
    public static FaceInfoEntity getFaceInfoEntity (String picture){
        List<FaceInfoEntity> faceInfoEntityList = new ArrayList<>();
        DaoSession daoSession = null;
        try {
        daoSession = DbHelper.getInstance().getDaoSession();
          faceInfoEntityList = daoSession
                  .getFaceInfoEntityDao()
                  .queryBuilder()
                  .where(FaceInfoEntityDao.Properties.Picture.eq(picture))
                  .build()
                  .list();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(daoSession != null) {
                try {
                    daoSession.clear();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // If a query fails, the list keeps the empty ArrayList from above. If several rows share
        // the picture, only the first returned row is used, and no match gives null.
        if(faceInfoEntityList != null && faceInfoEntityList.size() >0) {
            return faceInfoEntityList.get(0);
        }
        return null;
    }


    /**
     * 在 FaceResultReportEntity 表中插入一个对象
     * @param faceResultReportEntity 对象类
     * @return true插入成功
     */
    public static boolean insertFaceResultInfoEntity(FaceResultReportEntity faceResultReportEntity){
        DaoSession daoSession = null;
        try {
            daoSession = DbHelper.getInstance().getDaoSession();
            // Replacing by key means a report whose key already exists is overwritten rather than
            // duplicated.
            daoSession.getFaceResultReportEntityDao().insertOrReplaceInTx(faceResultReportEntity);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            if(daoSession != null) {
                try {
                    daoSession.clear();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 通过 messageId 删除 FaceResultReportEntity 表中的一条数据
     * @param messageId messageId
     * @return true删除成功
     */
    public static boolean deleteFaceResultInfoEntity(String messageId){
        DaoSession daoSession = null;
        try {
            daoSession = DbHelper.getInstance().getDaoSession();
            if(daoSession != null) {
                // Raw SQL with a bound ? parameter, so messageId is passed as an argument rather
                // than spliced into the text; deleting zero rows is not an error, so an unknown
                // messageId still returns true.
                daoSession.getDatabase().execSQL("delete from FaceResultReportEntity where messageId = ?", new Object[] {messageId});
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            if(daoSession != null) {
                try {
                    daoSession.clear();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return true;
    }


    /**
     * 查询 FaceResultReportEntity 表中所有数据
     */
    public static List<FaceResultReportEntity> getFaceResultInfoEntityList(){
        List<FaceResultReportEntity> faceResultReportEntityList = new ArrayList<>();
        try {
            // On failure this returns the empty list created above rather than null; this query,
            // like the count below, does not clear the session afterwards.
            faceResultReportEntityList = DbHelper.getInstance()
                    .getDaoSession()
                    .getFaceResultReportEntityDao()
                    .queryBuilder()
                    .build()
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return faceResultReportEntityList;
    }


    /**
     * 查询 FaceResultReportEntity 表中数据的条数
     */
    public static long getFaceResultInfoEntityListCount(){
        // Stays 0 when counting throws, so callers cannot tell an empty table from a failed query.
        long count = 0;
        try {
            count = DbHelper.getInstance()
                    .getDaoSession()
                    .getFaceResultReportEntityDao()
                    .count();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }


}
