package com.oblania.common.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.splunk.mint.Mint;

import java.io.File;

/**
 * Records the microphone (3GP / AMR-NB) into <cache dir>/<name>.3gp.
 */
public class SpeechRecorder {

    private final String mFilePath;
    private MediaRecorder mRecorder;

    public SpeechRecorder(Context context, String name) {
        mFilePath = new File(context.getCacheDir(), name + ".3gp").getAbsolutePath();
    }

    public String getFilePath() {
        return mFilePath;
    }

    // Returns false when the recorder could not start.
    public boolean start() {
        release();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mFilePath);
            recorder.prepare();
            recorder.start();
            mRecorder = recorder;
            return true;
        } catch (Exception e) {
            Mint.logException(e);
            recorder.release();
            return false;
        }
    }

    // Returns the recorded file's path, or null when nothing usable was recorded.
    public String stop() {
        if (mRecorder == null) return null;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() fails: no valid data.
            Mint.logException(e);
            release();
            new File(mFilePath).delete();
            return null;
        }
        release();
        return mFilePath;
    }

    public void cancel() {
        stop();
        new File(mFilePath).delete();
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
