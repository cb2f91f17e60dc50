/*
 * Immutable event: the detail text is fixed at construction and only read through getDetail.
 */
package com.eltefen.h5.app.services.mqtt;

/**
 * Posted on the EventBus when the MQTT connection is lost.
 */
public class DataSynEvent {

    private final String detail;

    public DataSynEvent(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
