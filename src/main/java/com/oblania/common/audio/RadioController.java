package com.oblania.common.audio;

import android.os.Handler;
import android.os.Looper;

import com.oblania.common.audio.RadioStateMachine.State;

import java.util.Queue;

/**
 * Push-to-talk: records through the SpeechRecorder, sends the recording through a prepared
 * AudioBroadcaster when recording stops, and plays the shared queue of received voice messages.
 */
public class RadioController {

    public interface UploadListener {
        void onSuccess();

        void onError();
    }

    private final RadioStateMachine mMachine;
    private final SpeechRecorder mRecorder;
    private final AudioPlayerWithCallback mPlayer;
    private final Queue<String> mPlayQueue;
    private AudioBroadcaster mBroadcaster;
    private UploadListener mUploadListener;

    private final AudioPlayerWithCallback.Listener mPlayerListener = new AudioPlayerWithCallback.Listener() {
        @Override
        public void onFinished(String path, boolean played) {
            playFromQueue();
        }
    };

    public RadioController(RadioStateMachine machine, SpeechRecorder recorder, AudioPlayerWithCallback player, Queue<String> playQueue) {
        mMachine = machine;
        mRecorder = recorder;
        mPlayer = player;
        mPlayQueue = playQueue;
    }

    public void startRecording() {
        if (!mMachine.isRecordingEnabled() || mMachine.getState() == State.RECORDING) return;
        mBroadcaster = null;
        mUploadListener = null;
        if (mRecorder.start()) mMachine.setState(State.RECORDING);
    }

    // The next stopRecording sends the recording through broadcaster and tells listener the outcome.
    public void prepareForUpload(AudioBroadcaster broadcaster, UploadListener listener) {
        if (mMachine.getState() != State.RECORDING) throw new IllegalStateException("No recording under way");
        mBroadcaster = broadcaster;
        mUploadListener = listener;
    }

    public void stopRecording() {
        if (mMachine.getState() != State.RECORDING) return;
        String path = mRecorder.stop();
        AudioBroadcaster broadcaster = mBroadcaster;
        UploadListener listener = mUploadListener;
        mBroadcaster = null;
        mUploadListener = null;
        if (broadcaster != null) {
            mMachine.setState(State.UPLOADING);
            boolean sent = path != null && broadcaster.send(path);
            mMachine.setState(State.IDLE);
            if (listener != null) {
                if (sent) listener.onSuccess();
                else listener.onError();
            }
        } else {
            mMachine.setState(State.IDLE);
        }
        playNext();
    }

    public void cancelRecording() {
        if (mMachine.getState() != State.RECORDING) return;
        mRecorder.cancel();
        mBroadcaster = null;
        mUploadListener = null;
        mMachine.setState(State.IDLE);
        playNext();
    }

    // Starts playing the queue when the radio is idle; otherwise the queue is picked up later.
    public void playNext() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    playNext();
                }
            });
            return;
        }
        if (mMachine.getState() == State.IDLE) playFromQueue();
    }

    private void playFromQueue() {
        String path = mPlayQueue.poll();
        if (path == null) {
            mMachine.setState(State.IDLE);
            return;
        }
        mMachine.setState(State.PLAYING);
        mPlayer.play(path, mPlayerListener);
    }
}
