/*
 * Fixed sequence of four lengths, not offset by EXTRA_LEN. getBytes writes each one as a
 * big-endian pair, e.g. 515 as 0x02, 0x03.
 */
package com.eltefen.h5.app.esptouch.protocol;

import com.eltefen.h5.app.esptouch.task.ICodeData;

/**
 * The ESPTouch guide code: datagrams of lengths 515, 514, 513 and 512, by which the device finds
 * the channel and the length offset.
 */
public class GuideCode implements ICodeData {

    @Override
    public byte[] getBytes() {
        return DatumCode.toBytes(getU8s());
    }

    @Override
    public char[] getU8s() {
        return new char[]{515, 514, 513, 512};
    }
}
