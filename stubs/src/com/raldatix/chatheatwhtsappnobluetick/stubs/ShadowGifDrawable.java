package com.raldatix.chatheatwhtsappnobluetick.stubs;

import android.os.Handler;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the render thread of pl.droidsonroids.gif under Robolectric. GifDrawable hands each
 * next frame to its ScheduledThreadPoolExecutor, which waits on the wall clock, out of reach of
 * Robolectric's main looper clock. Here scheduleNextRender posts the same RenderTask, at the same
 * time, to the drawable's own main-looper handler, so that idling the looper plays the GIF; the
 * rest (RenderTask, invalidation, AnimationListener calls) stays the library's.
 */
@Implements(className = "pl.droidsonroids.gif.GifDrawable", isInAndroidSdk = false)
public class ShadowGifDrawable extends ShadowDrawable {
    @RealObject
    Object gifDrawable;

    @Implementation
    protected void scheduleNextRender() {
        long next = ReflectionHelpers.getField(gifDrawable, "mNextFrameRenderTime");
        if (!(boolean) ReflectionHelpers.getField(gifDrawable, "mIsRenderingTriggeredOnDraw")
                || !(boolean) ReflectionHelpers.getField(gifDrawable, "mIsRunning") || next == Long.MIN_VALUE)
            return;
        ReflectionHelpers.setField(gifDrawable, "mNextFrameRenderTime", Long.MIN_VALUE);
        Handler handler = ReflectionHelpers.getField(gifDrawable, "mInvalidationHandler");
        Runnable renderTask = ReflectionHelpers.getField(gifDrawable, "mRenderTask");
        handler.removeCallbacks(renderTask);
        // Sent as message -1, the library's invalidation, which stop() removes as it cancels the
        // executor's task.
        Message message = Message.obtain(handler, renderTask);
        message.what = -1;
        handler.sendMessageAtTime(message, next);
    }
}
