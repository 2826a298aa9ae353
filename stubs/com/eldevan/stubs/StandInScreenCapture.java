/*
 * Stand-in for the system's screen-capture consent, which Robolectric lacks: the result that the
 * consent screen hands back when the user agrees, carrying a projection that does nothing. The
 * app's own code takes it from there through MediaProjectionManager.
 */
package com.eldevan.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

public class StandInScreenCapture {

    public static Intent consent() {
        Binder projection = new Binder();
        projection.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        return new Intent().putExtras(extras);
    }
}
