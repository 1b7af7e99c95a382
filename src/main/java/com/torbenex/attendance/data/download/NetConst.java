/*
 * Holds shared timing constants and the integer codes used for local and server failures.
 * NET_SCENE_ERROR_HIDE is the code NetworkException substitutes when an error is not to be shown.
 * SERVER_ERROR is the code NormalDownload uses for a download response that is not successful.
 */
package com.torbenex.attendance.data.download;

/**
 * 网络错误描述以及状态
 */

public class NetConst {

    /**
     * 默认超时 15 秒
     */
    public static final int DEFAULT_TIMEOUT_MILLS = 15 * 1000;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int arithmetic, where it fits, and widened
     * to long.
     */
    public static final long DAY_MILLS = 24 * 60 * 60 * 1000;

    /**
     * 不向用户显示的错误
     */
    public static final int NET_SCENE_ERROR_HIDE = 1999;

    /**
     * 正常状态
     */
    public static final int NORMAL = 0;
    /**
     * 挂起
     */
    public static final int LOADING = 1;
    /**
     * Json解析错误
     */
    public static final int JSON_PARSE_ERROR = 1001;
    /**
     * 其他错误
     */
    public static final int OTHER_ERROR = 1003;
    /**
     * 需要登录
     */
    public static final int NEED_LOGIN = 1004;
    /**
     * 文件读取失败
     */
    public static final int FILE_IO_ERROR = 1005;
    /**
     * 连接请求超过指定时间.
     */
    public static final int TIME_OUT = 1006;
    /**
     * 未知代码本地错误
     */
    public static final int LOCAL_ERROR = 1007;
    /**
     * 服务器内部错误
     */
    public static final int SERVER_ERROR = 1008;
    /**
     * 服务器忙
     */
    public static final int BUSY_SERVER = 1009;
    /**
     * 请求环境不安全
     */
    public static final int ENV_UNSAFE = 1010;
    /**
     * 安全校验失败
     */
    public static final int SSL_ERROR = 1011;
    /**
     * 主机名校验失败
     */
    public static final int HOST_ERROR = 1012;
    /**
     * 连接异常
     */
    public static final int CONNECT_ERROR = 1013;
    /**
     * 返回空数据
     */
    public static final int EMPTY_DATA = 1014;
    /**
     * 限流
     */
    public static final int CURRENT_LIMITING = 1015;
    /**
     * 主机无法验证
     */
    public static final int HOST_UNVERIFIED_ERROR = 1016;

    public static final int IS_BIND_OTHER_WX = 10231405;

    public static final int NEED_UPDATE = 19002072;



}
