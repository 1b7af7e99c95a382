package com.torbenex.lib_common.net.callback;

/**
 * 错误码
 */
public @interface ErrorCode {
    /**
     * 授权失败，登录过期
     */
    String ERROR_AUTHORIZATION_FAILED = "401";
    /**
     * 验证码过期
     */
    String ERROR_VERIFICATION_CODE_EXPIRE = "18";
    /**
     * 验证码错误
     */
    String ERROR_VERIFICATION_CODE = "7";
    /**
     * 优惠券已被领取
     */
    String ERROR_COUPON_CLAIMED = "30001";
    /**
     * 乐卡打开失败
     */
    String ERROR_OPEN_LECARD_FAILED = "8002";

}
