/*
 * Common response envelope with a numeric code and a message, extended by HomeTabRsp.
 */
package com.eltefen.h5.app.models.response;

public class BackModel {

    public int code;
    public String msg;

    @Override
    public String toString() {
        return "BackModel{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
