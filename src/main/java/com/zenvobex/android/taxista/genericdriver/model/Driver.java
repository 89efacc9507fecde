/*
 * Passes each push-to-talk action straight to the RadioController given at construction. It keeps
 * no state of its own, so the order of start, stop and cancel calls is left to the controller.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.oblania.common.audio.RadioController;

/**
 * The driver's push-to-talk actions, handed on to the radio controller.
 */
public class Driver {

    private final RadioController mRadioController;

    public Driver(RadioController radioController) {
        mRadioController = radioController;
    }

    public void startRecording() {
        mRadioController.startRecording();
    }

    public void stopRecording() {
        mRadioController.stopRecording();
    }

    public void cancelRecording() {
        mRadioController.cancelRecording();
    }
}
