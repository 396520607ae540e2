package ru.veltalin.irveinviewer;

import java.nio.ByteBuffer;

/**
 * Worker thread that sleeps until notify(), then runs one frame through the native filter and
 * hands the result to ScaleThread.
 */
class AvrgThread extends Thread{
    static {
        System.loadLibrary("native-lib");
    }

    private final static String TAG = "myLogs";
    final static int NUM_AGC_AVRG = 15;
    /**
     * Used as the padding added to each frame side in the filter part of avrgBufR.
     */
    final static byte FILTER_SIZE = 32;
    final static int DEBUG_FILTER_NUM = 3;

    public int i;
    public boolean flagBusy = false; // Признак готовности потока к приёму данных
    private ScaleThread mScaleThread; // данный поток также как-бы владеет Scale
    private byte mOnFreezeOld; // Режим заморозки на прошлом кадре
    public boolean oldFlagBusy; // предыдущее состояние возможности принять данные потоком

    private int[] maxPixelBuf = new int[NUM_AGC_AVRG]; // Буфер максимальных значений исходных информативных пикселей для усреднения максимума
    private int[] minPixelBuf = new int[NUM_AGC_AVRG]; // Буфер минимальных значений исходных информативных пикселей

    public int pixelMax; // AGC выбранный максимум
    public int pixelMin;
    private int frameWidth;
    private int frameHeight;

    public int[][] inFrameR = new int [MainActivity.NUM_THREADS][]; // Входные буферы кадров
    public byte[] mImageMode = new byte[MainActivity.IMAGE_MODE_SIZE]; // Массив настроек режима

    private ByteBuffer avrgFilterCore; // ядро конвеерного фильтра
    private ByteBuffer avrgBufR; // Общий буфер усреднения
    private long[] filterDebugData; // Информация для отладки фильтра
    int avrgBufCnt; // Число фреймов в общем буфере
    public byte inFrameCnt; // номер входного буфера inFrameR для обработки
    byte outFrameCnt; // Кто там следующий будет читать из потока?
    private int bufCntAGC; // Текущая позиция в буферах AGC

    public AvrgThread(int frW, int frH,  ScaleThread ScaleT){
        mScaleThread = ScaleT;
        frameWidth = frW;
        frameHeight = frH;

        // создаём экземпляр фильтра
        avrgFilterCore = ByteBuffer.allocateDirect(6528);
        // Three regions of 8-byte cells; the middle one is padded by FILTER_SIZE. For 160x120:
        // 768000 + 192*3*8*152 = 700416 + 153600, so 1622016 bytes.
        avrgBufR = ByteBuffer.allocateDirect(frameWidth * MainActivity.AVRG_SLOW * 8 * frameHeight + (frameWidth + FILTER_SIZE) * 3 * 8 * (frameHeight + FILTER_SIZE) + frameWidth * 1 * 8 * frameHeight);
        avrgBufCnt = 0;
        // outFrameCnt serves as the loop index here and is reset to 0 just below.
        for (outFrameCnt = 0; outFrameCnt < MainActivity.NUM_THREADS; outFrameCnt++)
            inFrameR[outFrameCnt] = new int[frameWidth * frameHeight];
        outFrameCnt = 0;
        bufCntAGC = 0;
        avrgBufCnt = 0;
        filterDebugData = new long[DEBUG_FILTER_NUM]; // Информация для отладки фильтра
        InitFilterFromJNI(avrgFilterCore, filterDebugData);
    }

    /**
     * After this, mScaleThread is null, so the thread must not be woken again.
     */
    public void ClearMem(){
        for (outFrameCnt = 0; outFrameCnt < MainActivity.NUM_THREADS; outFrameCnt++)
            inFrameR[outFrameCnt] = null;
        avrgFilterCore = null;
        avrgBufR = null;
        mScaleThread = null;

    }

    @Override
    public void run() {
        while (true){
            // Остановка потока до вызова notify
            synchronized (this) {try {wait();   } catch (InterruptedException e) {}}
            // The frame is processed only if ScaleThread was free before or is free now; otherwise
            // it is dropped.
            if(!mScaleThread.oldFlagBusy || !mScaleThread.flagBusy){

            // Ring position 0..NUM_AGC_AVRG-1 in the min/max buffers.
            if (bufCntAGC < (NUM_AGC_AVRG - 1)) bufCntAGC++; else bufCntAGC = 0;
            // Cycles 0..mImageMode[AVERAGE_NUM_INDEX]-1; with 1 or less there it stays 0.
            if (avrgBufCnt < (mImageMode[MainActivity.AVERAGE_NUM_INDEX] - 1)) avrgBufCnt++; else avrgBufCnt = 0;     // выбираем режим усреднения

            // REQ_FILTER_INDEX is 1 only on the frame where ON_FREEZE_INDEX goes from 0 to 1.
            if (mImageMode[MainActivity.ON_FREEZE_INDEX] == 1 && mOnFreezeOld == 0) mImageMode[MainActivity.REQ_FILTER_INDEX] = 1;  else mImageMode[MainActivity.REQ_FILTER_INDEX] = 0;
            // Заморозка изображения. Только если была нажата - переключение режима
            mOnFreezeOld = mImageMode[MainActivity.ON_FREEZE_INDEX];

                BWFrameFromJNI(MainActivity.AVRG_SLOW, mImageMode[MainActivity.AVERAGE_NUM_INDEX], avrgBufCnt, pixelMax, pixelMin, bufCntAGC,
                        maxPixelBuf, minPixelBuf, frameWidth, frameHeight, // inFrameW, inFrameH

                        mImageMode, avrgBufR, avrgFilterCore,
                        inFrameR[inFrameCnt], mScaleThread.intBW[outFrameCnt]);
            // Отправляем запрос в работу
                if (mScaleThread != null && !mScaleThread.flagBusy) { // Если не тормозим scale thread
                    // Busy is set before interrupt() so the next frame cannot be handed over while
                    // this one is being scaled.
                    mScaleThread.flagBusy = true;
                        mScaleThread.inFrameCnt = outFrameCnt;
                        mScaleThread.oldFlagBusy = mScaleThread.flagBusy;
                        mScaleThread.interrupt();
                        // Toggled only after a handoff, so an unsent result is overwritten in the
                        // same buffer next time.
                        if (outFrameCnt == 0) outFrameCnt = 1; else outFrameCnt = 0;
                }

            }
            // Cleared on every wake, including dropped frames.
            flagBusy = false;
        }

    }

    // Native
    public native void InitFilterFromJNI(ByteBuffer filterCore, long[] in);
    public native void BWFrameFromJNI(byte numAvrg, byte avrgMode, int avrgBufCnt, int pixelMax, int pixelMin,
                                      int bufCntAGC, int[] maxPixelBuf, int[] minPixelBuf, int frW, int frH, // inFrameW, inFrameH
                                      byte[] mImageMode, ByteBuffer avrgBufR, ByteBuffer mAvrgFilterCore,
                                      int[] inFrameR, int[] outFrameBW);
}
