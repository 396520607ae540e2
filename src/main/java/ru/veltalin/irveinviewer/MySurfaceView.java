/*
 * Provides the overlay SurfaceView that the layout inflates and whose holder the activity gives to
 * the drawing stage. Each constructor registers the view as its own surface callback, and all
 * three of its handlers are empty.
 */
package ru.veltalin.irveinviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "myLogs";

    public MySurfaceView(Context context) {
        super(context);
        // устанавливаем SurfaceHolder
        getHolder().addCallback(this);
        // This type setting is deprecated and ignored from API 11 onwards, where the platform sets
        // it automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // устанавливаем SurfaceHolder
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // устанавливаем SurfaceHolder
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
