package ru.veltalin.irveinviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * Waits for notify(), draws picture[picBufCnt] stretched to the whole surface, then recycles it.
 */
class DrawThread extends Thread {
    private final static String TAG = "myLogs";

    public boolean flagBusy = false;
    public boolean oldFlagBusy;
    private SurfaceHolder surfaceHolder;
    private Canvas canvas;
    public Bitmap picture[] = new Bitmap[2];
    public byte picBufCnt; // Какой буфер картинки отрисовывать
    private Rect dstRect;
    private int lcdWidth;
    private int lcdHeight;

    public DrawThread(SurfaceHolder surfaceHolder, int LcdWidth, int LcdHeight) {
        this.surfaceHolder = surfaceHolder;
        lcdWidth = LcdWidth;
        lcdHeight = LcdHeight;
        dstRect = new Rect(0, 0, lcdWidth, lcdHeight);
    }

    public void ClearMem(){
         if (picture[0] != null) picture[0].recycle();
         if (picture[1] != null) picture[1].recycle();
         surfaceHolder = null;
    }
    @Override
    public void run() {
        while (true){
            synchronized (this) {try {wait();   } catch (InterruptedException e) {}}
            canvas = null;
            try {
                // Returns null while the surface is unavailable; the frame is skipped but still
                // recycled.
                canvas = surfaceHolder.lockCanvas(); // получаем холст для отрисовки
                synchronized (surfaceHolder) {
                    if (canvas != null) { // отрисовываем кадр
                        try {
                            canvas.drawBitmap(picture[picBufCnt], null, dstRect, null);
                         } catch (java.lang.RuntimeException e) {
                            e.printStackTrace();  // убегаем от этого бага
                        }
                    }
                }
            } finally { if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas); }
            // Recycled after every pass, so each slot needs a fresh Bitmap before the next
            // notify(). Idle only after that, so ClearMem never recycles it at the same time.
            picture[picBufCnt].recycle();
            flagBusy = false;
        }
    }


}
