/*
 * Empty marker classes used as event types; they carry no data, so receivers tell them apart by
 * class alone.
 */
package com.torbenex.attendance.event;

public class MessageEvent {
    /**
     * 人脸注册成功事件
     */
    public static class RegisterSucceedEvent {
    }
    /**
     * 人脸注销成功事件
     */
    public static class UnRegisterSucceedEvent {
    }
    /**
     * 图片下载成功事件
     */
    public static class ImageDownloadSuccessEvent {
    }
    /**
     * 更新离线考勤记录数通知
     */
    public static class UpdateOffLineAttendanceNum {
    }
}
