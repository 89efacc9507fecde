package com.zenvobex.android.taxista.genericdriver.model;

/**
 * A chat message: its content (text, or Base64 audio), file name and type (0 voice, 1 text).
 */
public class Message {

    private String mBytes;
    private String mFileName;
    private int mTypeMessage;

    public Message setBytes(String bytes) {
        mBytes = bytes;
        return this;
    }

    public Message setFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    public Message setTypeMessage(int typeMessage) {
        mTypeMessage = typeMessage;
        return this;
    }

    public String getBytes() {
        return mBytes;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getTypeMessage() {
        return mTypeMessage;
    }
}
