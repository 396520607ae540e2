/*
 * Converts camera frames for display on a background thread that sleeps in wait() until another
 * thread interrupts or notifies it. On each wake-up it checks whether the averaging thread is
 * free. If so, and the freeze flag in mImageMode is zero, it calls native BWFromJNI on the
 * parent's framesBuffer[bufNum], writing into frameBW and the averaging thread's inFrameR[bufNum].
 * If the averaging thread is idle, it then receives the buffer index, mode and min/max values and
 * is interrupted. Callers set bufNum and mImageMode before waking the thread, and the busy flags
 * are shared fields read and written without locks.
 */
package ru.veltalin.irveinviewer;

import java.nio.ByteBuffer;

class RGBThread extends Thread {

    private static final String TAG = "myLogs";

    private MainActivity mParent;
    private AvrgThread mAvrgThread;


    /**
     * Source size, destination size and start offsets are stored once and passed unchanged to
     * native code on every frame.
     */
    private int frameWidth, frameHeight, frameWidthDst, frameHeightDst, startWidth, startHeight;

    /**
     * run clears this at the end of every pass, whether or not a frame was converted.
     */
    public boolean flagBusy = false;

    public byte bufNum;
    /**
     * The array reference itself is handed to the averaging thread, so both threads see the same
     * mode bytes.
     */
    public byte[] mImageMode = new byte[4]; // Image mode
    private ByteBuffer frameBW, frameRGB;
    /**
     * Filled by native code, then read as index 0 for the maximum and index 1 for the minimum
     * pixel value.
     */
    private int valMinMax[];

    static {
        System.loadLibrary("native-lib");
    }

    public RGBThread(int inFrameWidth, int inFrameHeight, int inFrameWidthDst, int inFrameHeightDst, int inStartWidth, int inStartHeight,
                     AvrgThread inThread, MainActivity parent) {
        mParent = parent;
        mAvrgThread = inThread;
        frameWidth = inFrameWidth;
        frameHeight = inFrameHeight;
        frameWidthDst = inFrameWidthDst;
        frameHeightDst = inFrameHeightDst;
        startWidth = inStartWidth;
        startHeight = inStartHeight;
        // Direct buffers at 4 and 3 bytes per source pixel; a 160x120 frame gives 76800 and 57600
        // bytes.
        frameBW =  ByteBuffer.allocateDirect(frameWidth * 4 * frameHeight);
        frameRGB =  ByteBuffer.allocateDirect(frameWidth * 3 * frameHeight);
        valMinMax = new int[2];
    }

    public void RGBClearMem() {
        frameBW = null;
        frameRGB = null;
        valMinMax = null;
        mParent = null;
        mAvrgThread = null;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    // The InterruptedException is swallowed, so an interrupt acts as the wake-up
                    // signal.
                    wait();
                } catch (InterruptedException e) {
                }
            }
            // Work only when the averaging thread was idle after the previous pass or is idle now.
            if ( (mAvrgThread.oldFlagBusy == false) || (mAvrgThread.flagBusy == false) ) {

                if (mImageMode[MainActivity.ON_FREEZE_INDEX] == 0) {
                    BWFromJNI(frameWidth,frameHeight,frameWidthDst,frameHeightDst,startWidth,startHeight,mImageMode,valMinMax,mParent.framesBuffer[bufNum],frameBW, mAvrgThread.inFrameR[bufNum]);
                }

                // Hand the frame over to the averaging thread if it is idle
                if (mAvrgThread.flagBusy == false) {
                    mAvrgThread.flagBusy = true;
                    mAvrgThread.inFrameCnt = bufNum;
                    mAvrgThread.mImageMode = mImageMode;
                    // When frozen, the min/max values from the last conversion are forwarded
                    // again.
                    mAvrgThread.pixelMax = valMinMax[0];
                    mAvrgThread.pixelMin = valMinMax[1];
                    mAvrgThread.oldFlagBusy = mAvrgThread.flagBusy;
                    mAvrgThread.interrupt();
                }
            }
            // Refreshes the snapshot that the next pass compares against.
            mAvrgThread.oldFlagBusy = mAvrgThread.flagBusy;
            flagBusy = false;
        }
    }

    public native void BWFromJNI(int width, int height, int widthDst, int heightDst, int startW, int startH, byte[] imageMode, int[] minMax, byte[] frameIn, ByteBuffer frameOut, int[] frameR);
}
