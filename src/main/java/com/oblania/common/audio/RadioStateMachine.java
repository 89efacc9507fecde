package com.oblania.common.audio;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * App-wide push-to-talk radio state. Observers are notified on the main looper with the new State.
 */
public class RadioStateMachine extends Observable {

    public enum State { IDLE, RECORDING, UPLOADING, PLAYING }

    private volatile State mState = State.IDLE;
    private volatile RadioController mController;
    private Handler mMainHandler;

    public void setController(RadioController controller) {
        mController = controller;
    }

    public RadioController getController() {
        return mController;
    }

    public State getState() {
        return mState;
    }

    // Recording is not allowed while a message plays or an upload is under way.
    public boolean isRecordingEnabled() {
        State state = mState;
        return state != State.PLAYING && state != State.UPLOADING;
    }

    public void setState(final State state) {
        if (mState == state) return;
        mState = state;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyState(state);
        } else {
            synchronized (this) {
                if (mMainHandler == null) mMainHandler = new Handler(Looper.getMainLooper());
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyState(state);
                }
            });
        }
    }

    private void notifyState(State state) {
        setChanged();
        notifyObservers(state);
    }
}
