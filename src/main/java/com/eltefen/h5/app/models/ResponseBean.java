/*
 * Plain mutable holder with public fields. The type of data is chosen per use, and toString prints
 * all three fields for logs.
 */
package com.eltefen.h5.app.models;

/**
 * The answer of the server and of the app to the page: code 0 means success.
 */
public class ResponseBean<T> {

    public int code;
    public String message;
    public T data;

    @Override
    public String toString() {
        return "ResponseBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
