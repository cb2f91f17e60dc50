/*
 * Two FIFO string queues carry messages between the web page and native code. The add methods log
 * and enqueue, and the get methods dequeue in insertion order. Because poll is used, a get on an
 * empty queue returns null.
 */
package com.eltefen.h5.app.h5;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class H5MessageTool {

    private static final String TAG = "H5MessageTool";

    /**
     * H5CallApp fills this queue through H5Application.h5MessageTool.
     */
    private Queue<String> receiveMsg = new LinkedList<>();

    private Queue<String> sendMsg = new LinkedList<>();

    public H5MessageTool() {
    }

    public void addSendMsg(String msg) {
        Log.d(TAG, "OnSendMessage: " + msg);
        sendMsg.offer(msg);
    }

    public String getSendMsg() {
        return sendMsg.poll();
    }

    public void addReceiveMsg(String msg) {
        Log.d(TAG, "OnReceiveMessage: " + msg);
        receiveMsg.offer(msg);
    }

    public String getReceiveMsg() {
        return receiveMsg.poll();
    }

    public int getReceiveMsgCount() {
        return receiveMsg.size();
    }

    public int getSendMsgCount() {
        return sendMsg.size();
    }
}
