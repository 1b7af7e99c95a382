package com.drarelio.api.iminect;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class ImiDevice {

    /**
     * These constants have no native value attached, unlike ImiStreamType. Any code that depends
     * on ordinal() will see different numbers if the order is changed or a constant is inserted.
     */
    public enum ImiGroupFrameType
    {
        NONE,
        DEPTH_COLOR,
        IR_COLOR,
        COLOR,
        IR,
        DEPTH,
    }

    /**
     * Holds one status code with its separate errCode, and looks up a readable message for the
     * code. A new instance reports status 0 ("no error") until setStatus is called.
     */
    public static class ImiStatus
    {
        public static final int IMI_STATUS_NO_ERROR	                                            = 0;
        public static final int IMI_STATUS_open_context_is_null	                                = 1;
        public static final int IMI_STATUS_open_streamFlags_invalid	                            = 2;
        public static final int IMI_STATUS_open_listener_is_null	                            = 3;
        public static final int IMI_STATUS_open_is_opening	                                    = 4;
        public static final int IMI_STATUS_open_no_device_found	                                = 5;
        public static final int IMI_STATUS_open_not_support_streams	                            = 6;
        public static final int IMI_STATUS_open_not_support_Color	                            = 7;
        public static final int IMI_STATUS_open_not_support_Color_IR_together	                = 8;
        public static final int IMI_STATUS_open_not_support_Depth_IR_together	                = 9;
        public static final int IMI_STATUS_open_not_support_Depth_5_together	                = 10;
        public static final int IMI_STATUS_open_was_opened	                                    = 11;
        public static final int IMI_STATUS_open_Device_already_PermissionGranted	                = 12;
        public static final int IMI_STATUS_open_Camera_already_PermissionGranted	            = 13;
        public static final int IMI_STATUS_open_Device_PermissionDenied	                        = 14;
        public static final int IMI_STATUS_open_Camera_PermissionDenied	                        = 15;
        public static final int IMI_STATUS_open_Device_openFailed	                            = 16;
        public static final int IMI_STATUS_open_Camera_openFailed	                            = 17;
        public static final int IMI_STATUS_open_ImiDevice_was_destroyed	                        = 18;
        public static final int IMI_STATUS_open_start_UVC_Stream_Failed	                        = 19;
        public static final int IMI_STATUS_open_start_Color_Stream_Failed	                    = 20;
        public static final int IMI_STATUS_open_start_Depth_Stream_Failed	                    = 21;
        public static final int IMI_STATUS_open_start_IR_Stream_Failed                           = 22;
        public static final int IMI_STATUS_open_start_Depth_IR_Stream_Failed                   = 23;
        public static final int IMI_STATUS_open_start_UserIndex_Stream_Failed	                = 24;
        public static final int IMI_STATUS_open_start_DepthSK_Stream_Failed	                    = 25;
        public static final int IMI_STATUS_open_start_Skeleton_Stream_Failed	                = 26;
        /**
         * Codes are not numbered in declaration order: the FLOOD_IR entries use 36, 37, 69 and 70,
         * after the other groups. Values 38 to 43 are unused. When adding a code, check that its
         * number is not already taken, or two names will share one message.
         */
        public static final int IMI_STATUS_open_start_FLOOD_IR_Stream_Failed	                = 36;
        public static final int IMI_STATUS_open_SyncFrames_Failed	                            = 27;
        public static final int IMI_STATUS_open_setFrameMode_UVC_Failed	                        = 28;
        public static final int IMI_STATUS_open_setFrameMode_Color_Failed	                    = 29;
        public static final int IMI_STATUS_open_setFrameMode_Depth_Failed	                    = 30;
        public static final int IMI_STATUS_open_setFrameMode_IR_Failed	                        = 31;
        public static final int IMI_STATUS_open_setFrameMode_Depth_IR_Failed	                = 32;
        public static final int IMI_STATUS_open_setFrameMode_UserIndex_Failed	                = 33;
        public static final int IMI_STATUS_open_setFrameMode_DepthSK_Failed	                    = 34;
        public static final int IMI_STATUS_open_setFrameMode_Skeleton_Failed	                = 35;
        public static final int IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed	                = 37;

        /**
         * The startStream group starts at 44, not right after the open group, so there are no
         * shared numbers between the two groups.
         */
        public static final int IMI_STATUS_startStream_device_not_opened	                    = 44;
        public static final int IMI_STATUS_startStream_streamFlags_invalid	                    = 45;
        public static final int IMI_STATUS_startStream_not_support_streams	                    = 46;
        public static final int IMI_STATUS_startStream_not_support_Color_IR_together	        = 47;
        public static final int IMI_STATUS_startStream_not_support_Depth_IR_together	        = 48;
        public static final int IMI_STATUS_startStream_not_support_Depth_5_together	            = 49;
        public static final int IMI_STATUS_startStream_UVC_Failed	                            = 50;
        public static final int IMI_STATUS_startStream_Color_Failed	                            = 51;
        public static final int IMI_STATUS_startStream_Depth_Failed	                            = 52;
        public static final int IMI_STATUS_startStream_IR_Failed                                 = 53;
        public static final int IMI_STATUS_startStream_Depth_IR_Failed                         = 54;
        public static final int IMI_STATUS_startStream_UserIndex_Failed	                        = 55;
        public static final int IMI_STATUS_startStream_DepthSK_Failed	                        = 56;
        public static final int IMI_STATUS_startStream_Skeleton_Failed	                        = 57;
        public static final int IMI_STATUS_startStream_FLOOD_IR_Failed	                        = 69;
        public static final int IMI_STATUS_startStream_SyncFrames_Failed	                    = 58;
        public static final int IMI_STATUS_startStream_setFrameMode_UVC_Failed	                = 59;
        public static final int IMI_STATUS_startStream_setFrameMode_Color_Failed	            = 60;
        public static final int IMI_STATUS_startStream_setFrameMode_Depth_Failed	                = 61;
        public static final int IMI_STATUS_startStream_setFrameMode_IR_Failed                   = 62;
        public static final int IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed              = 63;
        public static final int IMI_STATUS_startStream_setFrameMode_UserIndex_Failed            = 64;
        public static final int IMI_STATUS_startStream_setFrameMode_DepthSK_Failed              = 65;
        public static final int IMI_STATUS_startStream_setFrameMode_Skeleton_Failed             = 66;
        public static final int IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed             = 70;
        public static final int IMI_STATUS_startStream_setFrameMode_mode_invalid                = 67;
        public static final int IMI_STATUS_startStream_setFrameMode_stream_is_running            = 68;

        /**
         * This map is static but only filled by the instance constructor. Every new ImiStatus puts
         * the same key/value pairs again, which changes nothing. A lookup gives a message only
         * after at least one instance has been built, and getStatusInfo, being an instance method,
         * always has one.
         */
        private static HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

        private int status  = 0;
        private String statusInfo = "no error";
        private int errCode = 0;

        /**
         * Only the codes listed here get a message. Any status with no entry, whether a declared
         * constant left out or an unknown number passed to setStatus, makes getStatusInfo return
         * null.
         */
        public ImiStatus(){
            statusMap.put(IMI_STATUS_NO_ERROR	                         , "no error");
            statusMap.put(IMI_STATUS_open_context_is_null	             , "[open] parameter context is null");
            statusMap.put(IMI_STATUS_open_streamFlags_invalid	         , "[open] parameter streamFlags invalid");
            statusMap.put(IMI_STATUS_open_listener_is_null	             , "[open] parameter listener is null");
            statusMap.put(IMI_STATUS_open_is_opening	                 , "[open] Device is opening");
            statusMap.put(IMI_STATUS_open_no_device_found	             , "[open] no device found");
            statusMap.put(IMI_STATUS_open_not_support_streams	         , "[open] not support streams");
            statusMap.put(IMI_STATUS_open_not_support_Color	             , "[open] not support Color");
            statusMap.put(IMI_STATUS_open_not_support_Color_IR_together	 , "[open] not support Color+IR together");
            statusMap.put(IMI_STATUS_open_not_support_Depth_IR_together	 , "[open] not support Depth+IR together");
            statusMap.put(IMI_STATUS_open_not_support_Depth_5_together	 , "[open] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            statusMap.put(IMI_STATUS_open_was_opened	                 , "[open] Device was opened");
            statusMap.put(IMI_STATUS_open_Device_already_PermissionGranted	          , "[open] Device already PermissionGranted");
            statusMap.put(IMI_STATUS_open_Camera_already_PermissionGranted	          , "[open] Camera already PermissionGranted");
            statusMap.put(IMI_STATUS_open_Device_PermissionDenied	                  , "[open] Device PermissionDenied");
            statusMap.put(IMI_STATUS_open_Camera_PermissionDenied	                  , "[open] Camera PermissionDenied");
            statusMap.put(IMI_STATUS_open_Device_openFailed	                          , "[open] Device openFailed");
            statusMap.put(IMI_STATUS_open_Camera_openFailed	                          , "[open] Camera openFailed");
            statusMap.put(IMI_STATUS_open_ImiDevice_was_destroyed	                 , "[open] ImiDevice was destroyed");
            statusMap.put(IMI_STATUS_open_start_UVC_Stream_Failed	                  , "[open] start UVC Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Color_Stream_Failed	                  , "[open] start Color Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Depth_Stream_Failed	                  , "[open] start Depth Stream Failed");
            statusMap.put(IMI_STATUS_open_start_IR_Stream_Failed                       , "[open] start IR Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Depth_IR_Stream_Failed              , "[open] start Depth_IR Stream Failed");
            statusMap.put(IMI_STATUS_open_start_UserIndex_Stream_Failed	              , "[open] start UserIndex Stream Failed");
            statusMap.put(IMI_STATUS_open_start_DepthSK_Stream_Failed	              , "[open] start DepthSK Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Skeleton_Stream_Failed	              , "[open] start Skeleton Stream Failed");
            statusMap.put(IMI_STATUS_open_SyncFrames_Failed	                          , "[open] SyncFrames Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_UVC_Failed	                  , "[open] setFrameMode UVC Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Color_Failed	                  , "[open] setFrameMode Color Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Depth_Failed	                  , "[open] setFrameMode Depth Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_IR_Failed                       , "[open] setFrameMode IR Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Depth_IR_Failed              , "[open] setFrameMode Depth_IR Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_UserIndex_Failed	              , "[open] setFrameMode UserIndex Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_DepthSK_Failed	              , "[open] setFrameMode DepthSK Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Skeleton_Failed	              , "[open] setFrameMode Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_device_not_opened	                  , "[startStream] device not opened");
            statusMap.put(IMI_STATUS_startStream_streamFlags_invalid	              , "[startStream] streamFlags invalid");
            statusMap.put(IMI_STATUS_startStream_not_support_streams	              , "[startStream] not support streams");
            statusMap.put(IMI_STATUS_startStream_not_support_Color_IR_together	      , "[startStream] not support Color+IR together");
            statusMap.put(IMI_STATUS_startStream_not_support_Depth_IR_together	      , "[startStream] not support Depth+IR together");
            statusMap.put(IMI_STATUS_startStream_not_support_Depth_5_together	      , "[startStream] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            statusMap.put(IMI_STATUS_startStream_UVC_Failed	                          , "[startStream] start UVC Failed");
            statusMap.put(IMI_STATUS_startStream_Color_Failed	                      , "[startStream] start Color Failed");
            statusMap.put(IMI_STATUS_startStream_Depth_Failed	                      , "[startStream] start Depth Failed");
            statusMap.put(IMI_STATUS_startStream_IR_Failed                             , "[startStream] start IR Failed");
            statusMap.put(IMI_STATUS_startStream_Depth_IR_Failed                    , "[startStream] start Depth_IR Failed");
            statusMap.put(IMI_STATUS_startStream_UserIndex_Failed	                  , "[startStream] start UserIndex Failed");
            statusMap.put(IMI_STATUS_startStream_DepthSK_Failed	                      , "[startStream] start DepthSK Failed");
            statusMap.put(IMI_STATUS_startStream_Skeleton_Failed	                  , "[startStream] start Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_SyncFrames_Failed	                  , "[startStream] SyncFrames Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_UVC_Failed	          , "[startStream] setFrameMode UVC Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Color_Failed	      , "[startStream] setFrameMode Color Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_Failed	      , "[startStream] setFrameMode Depth Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_IR_Failed               , "[startStream] setFrameMode IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed      , "[startStream] setFrameMode Depth_IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_UserIndex_Failed	      , "[startStream] setFrameMode UserIndex Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_DepthSK_Failed	      , "[startStream] setFrameMode DepthSK Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Skeleton_Failed	      , "[startStream] setFrameMode Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_mode_invalid	      , "[startStream] setFrameMode mode invalid");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_stream_is_running	      , "[startStream] setFrameMode stream is running, please stop first");
        }

        /**
         * Stores both values as given, with no range check. errCode is kept apart from status, and
         * getStatusInfo never reads it.
         */
        public void setStatus(int status, int errCode){
            this.status = status;
            this.errCode = errCode;
        }

        public int getStatus(){
            return status;
        }

        /**
         * Each call overwrites statusInfo with the map lookup. The initial "no error" survives
         * only until the first call, and the field becomes null if the code has no entry. Callers
         * should be ready for a null return.
         */
        public String getStatusInfo(){
            return statusInfo = statusMap.get(status);
        }

        public int getErrCode(){
            return errCode;
        }
    }

    /**
     * Plain mutable holder with public fields. All four are 0 until assigned, and nothing here
     * checks that width or height is positive.
     */
    public static class ImiIRRect
    {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * Each constant is a distinct single bit (1, 2, 4 ... 0x80), so several types can be OR-ed
     * into one int mask. For example, COLOR | DEPTH = 0x03. Keep new values as unused single bits,
     * or masks will become ambiguous.
     */
    public enum ImiStreamType {

        /**
         * The Color stream
         */
        COLOR(0x00000001),
        /**
         * The Depth stream
         */
        DEPTH(0x00000002),
        /**
         * The IR stream
         */
        IR(0x00000004),
        /**
         * The depth and skeleton stream
         */
        DEPTH_SKELETON(0x00000008),
        /**
         * The user index and skeleton stream
         */
        USER_INDEX_SKELETON(0x00000010),
        /**
         * The skeleton stream
         */
        SKELETON(0x00000020),

        /**
         * Continues the bit sequence: 0x40 sits right after SKELETON's 0x20.
         */
        DEPTH_IR(0x00000040),

        /**
         * 0x80 is the highest bit in use, so the full set of flags fits within the low byte.
         */
        FLOOD_IR(0x00000080);

        /**
         * @param value an integer representing the value
         */
        ImiStreamType(final int value) {
            mValue = value;
        }

        // Member Variables
        private final int mValue;

        /**
         * returns the int value of enum
         *
         * @return int value of enum
         */
        public int toNative() {
            // Returns the bit value itself, not ordinal(). Reordering the constants does not
            // change what is sent across.
            return mValue;
        }

        /**
         * returns the enum Type based on the value given
         *
         * @param value int value of the enum
         * @return the matching ImiStreamType
         * @throws NoSuchElementException If the value was not found
         */
        public static ImiStreamType fromNative(int value) {
            // Linear scan over the eight constants, matching by exact equality. A combined mask
            // such as 0x03 (COLOR | DEPTH) matches nothing and ends in the exception below. Split
            // a mask into single bits before converting it.
            for (ImiStreamType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            // Unknown values, including 0 and any multi-bit mask, throw NoSuchElementException
            // instead of returning null. Callers decoding values from outside must catch it or
            // check the value first.
            throw new NoSuchElementException();
        }

    }
}
