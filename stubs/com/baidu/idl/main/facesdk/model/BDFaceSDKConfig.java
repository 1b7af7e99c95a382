/*
 * Stand-in for com.baidu.idl.main.facesdk.model.BDFaceSDKConfig, the model settings of a licensed face
 * SDK. The callers only pass it on to model loading, so it holds nothing.
 */
package com.baidu.idl.main.facesdk.model;

public class BDFaceSDKConfig {
}
