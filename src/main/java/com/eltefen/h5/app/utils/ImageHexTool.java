/*
 * Rebuilds an image sent as numbered hex sub-packets. Each call parses the fixed header and adds
 * the payload to the shared static list for the current frame. Once the list holds as many
 * distinct sub-packets as the header's count, it sorts them, joins the hex, converts it to bytes
 * and returns a base64 PNG data URI; otherwise it returns null. State carries across calls, so the
 * sub-packets of one frame must arrive one after another.
 */
package com.eltefen.h5.app.utils;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageHexTool {

    /**
     * Shared across calls: the frame number being collected and its sub-packets so far.
     */
    static String frameNo = "";
    static String frameSubCount = "";
    static String frameSubNo = "";
    static List<DataBean> tempData = new ArrayList<>();

    public static String handleImageData(String hex) {
        // Input shorter than the 30 hex digits of the header returns null.
        if (hex.length() < 30) {
            System.out.println("msg长度不够");
            return null;
        }
        // Fixed hex offsets: 14 digits of command, then 2 each for flag, frame number, sub-packet
        // count and sub-packet number, 4 each for the two lengths, and the payload after them;
        // only the frame number, count, sub-packet number and payload are used.
        String cmd = hex.substring(0, 14);
        String encryption_flag = hex.substring(14, 16);
        String frame_no = hex.substring(16, 18);
        String frame_sub_count = hex.substring(18, 20);
        String frame_sub_no = hex.substring(20, 22);
        String frame_length = hex.substring(22, 26);
        String business_data_length = hex.substring(26, 30);
        String frame_data = hex.substring(30);
        // 新的帧号或已收到的分包号时重新收集
        if (!frameNo.equals(frame_no) || tempData.contains(new DataBean(frame_sub_no, frame_data))){
            tempData.clear();
            frameNo = frame_no;
            DataBean bData = new DataBean(frame_sub_no, frame_data);
            tempData.add(bData);
        }else {
            if (frameNo.equals(frame_no)) {
                DataBean bData = new DataBean(frame_sub_no, frame_data);
                tempData.add(bData);
            }
        }

        Log.d("hexTool",hex);
        Log.d("hexTool","frame_sub_no:" + frame_sub_no);

        // With a count of "03", the image is returned once packets 01, 02 and 03 are all in, in
        // whatever order they came.
        if (tempData.size() == Integer.parseInt(frame_sub_count, 16)) {
            String header = "data:image/png;base64,";
            Collections.sort(tempData);

            StringBuffer imageRawData = new StringBuffer();
            for (int i = 0; i < tempData.size(); i++) {
                imageRawData.append(tempData.get(i).data);
            }

            byte[] data = HexTool.hexToByteArray(imageRawData.toString());
            // NO_WRAP keeps line breaks out of the data URI.
            byte[] encode = Base64.encode(data, Base64.NO_WRAP);
            String result = new String(encode);

            return (header + result);
        }
        return null;
    }
}
