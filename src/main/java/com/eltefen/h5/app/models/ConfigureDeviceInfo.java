/*
 * Serializable holder for a configured device's bssid and host address details, with a string form
 * for logging.
 */
package com.eltefen.h5.app.models;

import java.io.Serializable;

public class ConfigureDeviceInfo implements Serializable {

    public String bssid;

    public String hostAddress;

    public String canonicalHostName;

    public String hostName;

    /**
     * toString prints this array's identity rather than its bytes, because arrays inherit
     * Object.toString.
     */
    public byte address[];

    public ConfigureDeviceInfo() {
    }

    @Override
    public String toString() {
        return "ConfigureDeviceInfo{" +
                "bssid='" + bssid + '\'' +
                ", hostAddress='" + hostAddress + '\'' +
                ", canonicalHostName='" + canonicalHostName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
