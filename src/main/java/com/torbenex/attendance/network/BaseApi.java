/*
 * Declares the Retrofit POST endpoints for system configuration, the report address, device
 * registration and unregistration, and device reporting, each sending an ApiRequestBody and
 * returning an Observable of BaseResponse. Endpoints that take a MODULE_TYPE header let
 * UrlInterceptor send the call to the system host when the value is "system".
 */
package com.torbenex.attendance.network;

import com.torbenex.attendance.Constants;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.attendance.model.SystemConfig;
import com.torbenex.lib_common.base.BaseResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface BaseApi {

    //系统配置
    @POST("/simple/config/getConfig")
    Observable<BaseResponse<SystemConfig>> getSystemConfig(@Header(Constants.NetRequest.MODULE_TYPE) String host, @Body ApiRequestBody body);

    //获取设备上报地址
    @POST("/simple/config/getReport")
    Observable<BaseResponse<String>> getReportDevice(@Header(Constants.NetRequest.MODULE_TYPE) String host, @Body ApiRequestBody body);

    //注册设备
    @POST("/api/v2/devRegister")
    Observable<BaseResponse<EngConfig>> register(@Body ApiRequestBody body);

    //反注册设备
    @POST("/api/v2/devUnRegister")
    Observable<BaseResponse<Void>> unRegister(@Body ApiRequestBody body);

    //上报设备
    @POST("/simple/config/reportDevice")
    Observable<BaseResponse<Void>> reportDevice(@Header(Constants.NetRequest.MODULE_TYPE) String host, @Body ApiRequestBody body);
}
