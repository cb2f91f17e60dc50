/*
 * Holds one sub-packet of a frame: its number, read from hex, and its hex payload. Equality and
 * hash use only the number, so a contains check finds a repeated sub-packet. The natural order
 * sorts by number, so payloads can be joined in sequence.
 */
package com.eltefen.h5.app.utils;

public class DataBean implements Comparable<DataBean> {
    /*16进制顺序放置*/
    public int index;
    public String data;

    public DataBean(String index, String data) {
        // For example "0A" gives 10; text that is not hex throws NumberFormatException.
        this.index = Integer.parseInt(index, 16);
        this.data = data;
    }

    @Override
    public String toString() {
        return "DataBean [index=" + index + ", data=" + data + "]";
    }

    @Override
    public boolean equals(Object object) {
        // Sub-packets with the same number are the same part of a frame.
        return object instanceof DataBean && ((DataBean) object).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public int compareTo(DataBean object) {
        return this.index - object.index;
    }

}
