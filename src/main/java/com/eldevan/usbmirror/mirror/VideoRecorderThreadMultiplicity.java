/*
 * Lifecycle operations a screen-recorder thread offers: thread control plus restarting and
 * stopping the recording.
 */
package com.eldevan.usbmirror.mirror;

public interface VideoRecorderThreadMultiplicity {

    void start();

    void interrupt();

    void stop();

    void restartRecorder();

    void stopRecorder();

    boolean isAlive() ;
}
