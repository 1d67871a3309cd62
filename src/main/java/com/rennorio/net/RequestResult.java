/*
 * Holds the outcome of one HttpTask. Its public fields record success, the event, the raw response
 * text and an error type, and errorMessage() turns them into a message for display.
 */
package com.rennorio.net;

import com.valledex.sqlite.BaseResponse;
import com.rennorio.Const;

/**
 * 应该将此类继承于BaseRequestResult,因为每一个请求都有可能会多可能独特的字段,及其解析逻辑
 */
public final class RequestResult {

    /* 标示请求成功或失败 */
    public boolean success;

    /* 指示事件ID */
    public NetEvent event;

    /* 如果联网成功，将服务器返回的数据以string格式存储 */
    public String responseString;

    /* 如果失败,将失败的错误类型写入 */
    public ErrorType error;

    /**
     * Set once in the constructor; getTag() delegates to it, so it must not be null.
     */
    private HttpTask mHttpTask;

    public RequestResult(HttpTask httpTask) {
        mHttpTask = httpTask;
    }

    public HttpTask httpTask() {
        return mHttpTask;
    }

    /**
     * 返回请求传入的Tag参数
     */
    public Object getTag() {
        return mHttpTask.getTag();
    }

    public void setError(int code, String message) {
    }

    /**
     * Checked in this order: success returns null, a missing error type returns a generic
     * unknown-error text, ServiceLogicError reads the note field from the JSON in responseString,
     * and any other type uses its own description.
     */
    public String errorMessage() {
        if (success) {
            return null;
        }

        if (error == null) {
            return "未知错误";
        }

        String msg;
        switch (error) {
        case ServiceLogicError:
            BaseResponse response = Const.fromJson(responseString,
                    BaseResponse.class);
            // A null note falls back to a message saying the server reply format is wrong.
            msg = response.note == null ? "服务端报文格式错误" : response.note;
            break;
        default:
            msg = error.getDes();
            break;
        }

        return msg;
    }
}
