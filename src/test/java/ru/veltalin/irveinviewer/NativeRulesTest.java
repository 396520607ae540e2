package ru.veltalin.irveinviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.veltalin.irveinviewer.MainActivityTest.field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The rules the picture rests on, through the native methods of the app's own RGBThread and
 * AvrgThread. Robolectric runs these too, so that native-lib loads into one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
    private static final byte THIN = 0, THIN_MAX = 1, MID = 2, MID_MAX = 3, WIDE = 4, WIDE_MAX = 5;

    private final byte[] mode = new byte[MainActivity.IMAGE_MODE_SIZE];
    private int avrgBufCnt, bufCntAGC;

    /** One frame through BWFrameFromJNI with the thread's own buffers, counted on as its run() does. */
    private int[] frame(AvrgThread thread, int frW, int frH, int pixelMax, int pixelMin, int... inFrame) throws Exception {
        int[] out = new int[frW * frH];
        thread.BWFrameFromJNI(MainActivity.AVRG_SLOW, mode[MainActivity.AVERAGE_NUM_INDEX], avrgBufCnt, pixelMax, pixelMin, bufCntAGC,
                (int[]) field(thread, "maxPixelBuf"), (int[]) field(thread, "minPixelBuf"), frW, frH, mode,
                (ByteBuffer) field(thread, "avrgBufR"), (ByteBuffer) field(thread, "avrgFilterCore"), inFrame, out);
        avrgBufCnt = (avrgBufCnt + 1) % Math.max(1, mode[MainActivity.AVERAGE_NUM_INDEX]);
        bufCntAGC = (bufCntAGC + 1) % AvrgThread.NUM_AGC_AVRG;
        for (int i = 0; i < out.length; i++) {
            assertEquals(out[i] & 0xFF, (out[i] >> 8) & 0xFF);
            out[i] &= 0xFF;
        }
        return out;
    }

    private int grey(AvrgThread thread, int inFrame) throws Exception {
        return frame(thread, 1, 1, 1020, 0, inFrame)[0];
    }

    @Test
    public void lumaIsCroppedAndBinnedWithItsRange() {
        // 8x6 luma of value 40 * row + column, then the chroma; the crop starts at row 1, column 2
        byte[] nv21 = new byte[8 * 6 * 3 / 2];
        for (int i = 0; i < 8 * 6; i++)
            nv21[i] = (byte) (40 * (i / 8) + i % 8);
        int[] minMax = new int[2], binned = new int[4];
        new RGBThread(8, 6, 2, 2, 1, 2, null, null).BWFromJNI(8, 6, 2, 2, 1, 2, mode, minMax, nv21,
                ByteBuffer.allocateDirect(8 * 4 * 6), binned);
        assertArrayEquals(new int[]{250, 258, 570, 578}, binned);
        assertArrayEquals(new int[]{578, 250}, minMax);
    }

    @Test
    public void averageIsOfTheLastAvrgModeFrames() throws Exception {
        // Thin Max over the range 0..1020 shows 765..1020 as 0..255
        AvrgThread thread = new AvrgThread(1, 1, null);
        mode[MainActivity.AVERAGE_NUM_INDEX] = 3;
        mode[MainActivity.CONTRAST_MODE_INDEX] = THIN_MAX;
        assertEquals(800 - 765, grey(thread, 800));
        grey(thread, 900);
        grey(thread, 1000);
        assertEquals((1010 + 900 + 1000) / 3 - 765, grey(thread, 1010));
    }

    @Test
    public void agcRangeIsTheMeanOfTheRings() throws Exception {
        AvrgThread thread = new AvrgThread(1, 1, null);
        mode[MainActivity.AVERAGE_NUM_INDEX] = 1;
        frame(thread, 1, 1, 1000, 0, 0);
        // Maxima 14 * 1000 and 250: the range is 0..950, Thin shows its middle quarter, 475 in the middle
        assertEquals(127, frame(thread, 1, 1, 250, 0, 475)[0]);
    }

    @Test
    public void freezeHoldsThePictureAndFiltersOnRequest() throws Exception {
        AvrgThread thread = new AvrgThread(1, 1, null);
        mode[MainActivity.AVERAGE_NUM_INDEX] = 1;
        mode[MainActivity.CONTRAST_MODE_INDEX] = THIN_MAX;
        assertEquals(135, grey(thread, 900));
        mode[MainActivity.ON_FREEZE_INDEX] = 1;
        mode[MainActivity.REQ_FILTER_INDEX] = 1;
        assertEquals(135, grey(thread, 1000));
        assertEquals(1, mode[MainActivity.FILTER_RESULT_INDEX]);
        mode[MainActivity.REQ_FILTER_INDEX] = 0;
        assertEquals(135, grey(thread, 500));
        mode[MainActivity.ON_FREEZE_INDEX] = 0;
        assertEquals(235, grey(thread, 1000));
        assertEquals(0, mode[MainActivity.FILTER_RESULT_INDEX]);
    }

    @Test
    public void filterFlattensARampSoThatADarkLineStandsOut() throws Exception {
        // A ramp along the rows with a dark column in the middle
        int frW = 64, frH = 48;
        int[] scene = new int[frW * frH];
        for (int i = 0; i < scene.length; i++)
            scene[i] = 200 + 8 * (i % frW) - (i % frW == 32 ? 150 : 0);
        AvrgThread thread = new AvrgThread(frW, frH, null);
        mode[MainActivity.AVERAGE_NUM_INDEX] = 1;
        mode[MainActivity.CONTRAST_MODE_INDEX] = WIDE;
        int row = 24 * frW;
        int[] source = frame(thread, frW, frH, 704, 200, scene);
        assertTrue(source[row + 44] - source[row + 20] > 100);

        mode[MainActivity.ON_FILTER_INDEX] = 1;
        int[] filtered = frame(thread, frW, frH, 704, 200, scene);
        assertTrue(Math.abs(filtered[row + 44] - filtered[row + 20]) <= 2);
        assertTrue(filtered[row + 20] - filtered[row + 32] > 100);
    }

    @Test
    public void contrastModesMapTheSameFrameDifferently() throws Exception {
        AvrgThread thread = new AvrgThread(1, 1, null);
        mode[MainActivity.AVERAGE_NUM_INDEX] = 1;
        // Over 0..1020, 600 is 217 in Thin and 157 in Wide; the Max modes move the window to the top
        byte[] modes = {THIN, THIN_MAX, MID, MID_MAX, WIDE, WIDE_MAX};
        int[] greys = new int[modes.length];
        for (int i = 0; i < modes.length; i++) {
            mode[MainActivity.CONTRAST_MODE_INDEX] = modes[i];
            greys[i] = grey(thread, 600);
        }
        assertEquals("[217, 0, 172, 45, 157, 115]", Arrays.toString(greys));
    }
}
