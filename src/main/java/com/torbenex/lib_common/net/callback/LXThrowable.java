/*
 * Throwable carrying an application error: a string code, a message, an optional data string, an
 * inner Throwable and an errorType from ErrorType. Each constructor fills a different subset of
 * these public fields, and the setters can change them afterwards.
 */
package com.torbenex.lib_common.net.callback;

public class LXThrowable extends Throwable {
    public String errorCode;
    public String message;
    public String data;

    public Throwable innerThrowable;
    /**
     * 错误类型
     */
    public int errorType;

    /**
     * Fields a constructor leaves unset stay null, and errorType stays 0, which equals
     * ErrorType.NO_DATA.
     */
    public LXThrowable(String errorCode) {
        this.errorCode = errorCode;
    }

    public LXThrowable(Throwable innerThrowable) {
        this.innerThrowable = innerThrowable;
    }

    /**
     * The inner throwable is kept in its own field rather than passed to Throwable as its cause.
     */
    public LXThrowable(Throwable innerThrowable, int errorType) {
        this.innerThrowable = innerThrowable;
        this.errorType = errorType;
    }

    public LXThrowable(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public LXThrowable(String errorCode, String message, int errorType) {
        this.errorCode = errorCode;
        this.message = message;
        this.errorType = errorType;
    }

    public LXThrowable(String errorCode, String message, String data) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getInnerThrowable() {
        return innerThrowable;
    }

    public void setInnerThrowable(Throwable innerThrowable) {
        this.innerThrowable = innerThrowable;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the same value as getMessage.
     */
    public String getMsg() {
        return this.message;
    }

    public @interface ErrorType {
        int NO_DATA = 0;
        int NETWORK_ERROR = 1;
        int SERVER_ERROR = 2;
    }
}
