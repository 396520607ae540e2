/*
 * Turns pixel arrays into rotated bitmaps for drawing on a background thread that waits until
 * interrupted or notified. Each wake-up takes intBW[inFrameCnt] and builds a frameWidth x
 * frameHeight ARGB_8888 bitmap. It rotates the bitmap by 90 degrees, stores it in the draw
 * thread's picture slot with the same index, and interrupts the draw thread if it is idle. intBW
 * holds two buffers, so inFrameCnt must be 0 or 1.
 */
package ru.veltalin.irveinviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class ScaleThread extends Thread {

    public byte inFrameCnt;

    private Matrix matrix;

    private int frameWidth, frameHeight;

    /**
     * Double buffer chosen by inFrameCnt; any other index throws ArrayIndexOutOfBoundsException.
     */
    public int intBW[][] = new int[2][];

    public boolean flagBusy = false;
    public boolean oldFlagBusy;

    private DrawThread mDrawThread;

    private static final String TAG = "myLogs";



    public ScaleThread(int inFrameWidth, int inFrameHeight, DrawThread inThread) {
        matrix = new Matrix();
        // Built once and reused for every frame.
        matrix.postRotate(90);
        mDrawThread =  inThread;
        frameWidth = inFrameWidth;
        frameHeight = inFrameHeight;
        intBW[0] = new int[frameWidth * frameHeight];
        intBW[1] = new int[frameWidth * frameHeight];
    }

    public void ClearMem() {
        intBW[0] = null;
        intBW[1] = null;
        matrix = null;
        mDrawThread =  null;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            if (mDrawThread != null) {
                // Same gating as the producer side: go ahead if the draw thread was idle last time
                // or is idle now.
                if ((mDrawThread.oldFlagBusy == false) || (mDrawThread.flagBusy == false)) {
                    // Build the bitmap from the pixel buffer and rotate it by 90 degrees
                    mDrawThread.picture[inFrameCnt] = Bitmap.createBitmap(intBW[inFrameCnt], frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                    // Rotation swaps the dimensions, so a 160x120 frame becomes 120x160; true
                    // enables filtering.
                    mDrawThread.picture[inFrameCnt] = Bitmap.createBitmap(mDrawThread.picture[inFrameCnt], 0, 0,
                            mDrawThread.picture[inFrameCnt].getWidth(), mDrawThread.picture[inFrameCnt].getHeight(), matrix, true);
                    // The picture slot is written even when the draw thread is busy; only the
                    // hand-off is skipped.
                    if (mDrawThread.flagBusy == false) {
                        mDrawThread.flagBusy = true;
                        mDrawThread.picBufCnt = inFrameCnt;
                        mDrawThread.oldFlagBusy = mDrawThread.flagBusy;
                        mDrawThread.interrupt();
                    }
                }
            }
            flagBusy = false;
        }
    }
}
