/*
 * Contract for encoded data exposed as both bytes and chars.
 */
package com.eltefen.h5.app.esptouch.task;

public interface ICodeData {
    public byte[] getBytes();

    public char[] getU8s();
}
