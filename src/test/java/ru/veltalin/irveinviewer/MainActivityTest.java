/*
 * Robolectric tests that drive MainActivity through its lifecycle, its camera permission flow, its
 * buttons, the consent form and the path of a preview frame into the grey picture. Each test calls
 * start() first, which grants the permission or not and gives the back camera a torch mode, then
 * builds the activity. The activity's private state, such as its camera, stage threads and consent
 * form, is read through field() and stageBusy(). Frames reach the activity only by calling
 * surfaceCreated() first and then deliverFrame(), and picture() waits until every stage is idle
 * before reading the result.
 */
package ru.veltalin.irveinviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * The jobs of MainActivity, as Robolectric starts it; its shadows are the camera, the surfaces and
 * the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both to grant the permission and as the permissions argument of
     * onRequestPermissionsResult, so the two always match.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Luma levels for the synthetic scene; as a signed byte 200 is stored negative, and the
     * picture is expected to show BRIGHT as white and DARK as black.
     */
    private static final int BRIGHT = 200, DARK = 20;

    /**
     * Looks only at fields declared by the runtime class itself, since getDeclaredField does not
     * search superclasses; NativeRulesTest reuses this through a static import.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Permission and flash modes are set before the activity is built, because setup() runs
     * onCreate through onResume, where the activity looks at both.
     */
    private static ActivityController<MainActivity> start(boolean granted) {
        // Left ungranted, the activity has to ask for the camera and opens no camera.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The back camera has a torch
        shadowOf(Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters())
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Camera camera(MainActivity activity) throws Exception {
        // Null while the camera permission is not granted.
        return (Camera) field(activity, "camera");
    }

    private static void touch(View view, int action) {
        // A touch at (0, 0) with zero times and meta state; it goes through the view's own touch
        // handling, so listeners see only the given action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * The button background must be a ColorDrawable, otherwise the cast throws ClassCastException.
     */
    private static void assertButton(Button button, String text, int color) {
        assertEquals(text, button.getText().toString());
        assertEquals(color, ((ColorDrawable) button.getBackground()).getColor());
    }

    /**
     * Robolectric creates no real surface, so the registered callbacks are called by hand; the
     * camera preview starts only from this.
     */
    private static void surfaceCreated(MainActivity activity) {
        SurfaceView preview = activity.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
    }

    /** Fills the queued buffer with a scene whose top half is bright, as the camera would, and hands it on. */
    private static void deliverFrame(Camera camera) {
        // The last buffer added is the one the activity queued most recently.
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        byte[] frame = buffers.get(buffers.size() - 1);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the Y plane, width times height bytes, is written and the chroma stays as queued;
        // for 176x144, rows 0 to 71 get BRIGHT and rows 72 to 143 get DARK.
        for (int i = 0; i < size.width * size.height; i++)
            frame[i] = (byte) (i / size.width < size.height / 2 ? BRIGHT : DARK);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The activity's own check, which onPause waits on. */
    private static boolean stageBusy(MainActivity activity) throws Exception {
        // The check is private, so it is reached through reflection.
        Method isStageBusy = MainActivity.class.getDeclaredMethod("isStageBusy");
        isStageBusy.setAccessible(true);
        return (Boolean) isStageBusy.invoke(activity);
    }

    /** The grey picture that the stages made of the frame, once all of them are idle again. */
    private static int[] picture(MainActivity activity) throws Exception {
        // The stages work on their own threads, so the loop polls every 5 ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (stageBusy(activity)) {
            // Fails instead of hanging if some stage never goes idle.
            assertTrue("the stages stay busy", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        ScaleThread scale = (ScaleThread) field(activity, "mScaleThread");
        // Reads the buffer at the index the scale thread currently holds in inFrameCnt.
        return scale.intBW[scale.inFrameCnt];
    }

    private static void assertBrightTop(int[] picture) {
        // Opaque white at the first pixel (top row) and opaque black at the last (bottom row),
        // matching the bright top half of the scene.
        assertEquals(0xFFFFFFFF, picture[0]);
        assertEquals(0xFF000000, picture[picture.length - 1]);
    }

    @Test
    public void startShowsTheThreeButtons() {
        MainActivity activity = start(true).get();
        assertButton(activity.findViewById(R.id.freezeBtn), "Run", 0xFF60FF60);
        assertButton(activity.findViewById(R.id.filterBtn), "IR source", 0xFFFFFFFF);
        assertButton(activity.findViewById(R.id.contrastBtn), "Thin", 0xFF4040FF);
    }

    @Test
    public void withoutPermissionCameraIsAskedForAndGrantRestarts() throws Exception {
        // Without the grant the activity asks for CAMERA at once and has no camera.
        MainActivity activity = start(false).get();
        assertEquals(CAMERA[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(camera(activity));

        // Request code 1 with a grant makes the activity finish and start its own intent again,
        // which restarts it.
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void denialShowsTheDialogOnlyWhenForGood() {
        MainActivity activity = start(false).get();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With a rationale still allowed, the denial is not final and no dialog appears.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        activity.onRequestPermissionsResult(1, CAMERA, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], false);
        activity.onRequestPermissionsResult(1, CAMERA, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You need to allow access to Camera &"));
        // Clears earlier starts so the null check below reflects only the negative button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A third final denial; its positive button opens the app's details page in Settings, for
        // result.
        activity.onRequestPermissionsResult(1, CAMERA, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.veltalin.irveinviewer", settings.getDataString());

        // Coming back from Settings with RESULT_CANCELED restarts the activity in the same way as
        // a grant.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void filterAndContrastButtonsSwitchOnRelease() {
        MainActivity activity = start(true).get();
        Button filter = activity.findViewById(R.id.filterBtn);
        // ACTION_DOWN leaves the filter button as it is; only ACTION_UP toggles it between its two
        // states.
        touch(filter, MotionEvent.ACTION_DOWN);
        assertButton(filter, "IR source", 0xFFFFFFFF);
        touch(filter, MotionEvent.ACTION_UP);
        assertButton(filter, "2D Filter", 0xFFFFFF00);
        touch(filter, MotionEvent.ACTION_UP);
        assertButton(filter, "IR source", 0xFFFFFFFF);

        Button contrast = activity.findViewById(R.id.contrastBtn);
        String[] texts = {"Thin Max", "Mid", "Mid Max", "Wide", "Wide Max", "Thin"};
        int[] colors = {0xFFFFFF00, 0xFF8080FF, 0xFFFFFF90, 0xFF8060FF, 0xFFCC22FF, 0xFF4040FF};
        // Six releases step through every contrast mode and wrap back to Thin.
        for (int mode = 0; mode < texts.length; mode++) {
            touch(contrast, MotionEvent.ACTION_UP);
            assertButton(contrast, texts[mode], colors[mode]);
        }
    }

    @Test
    public void freezeButtonSwitchesOnPressWithTheTorch() throws Exception {
        MainActivity activity = start(true).get();
        Button freeze = activity.findViewById(R.id.freezeBtn);
        Camera.Parameters parameters = camera(activity).getParameters();
        // Unlike the other buttons, freeze ignores ACTION_UP and toggles on ACTION_DOWN; Freeze
        // turns the torch off and Run turns it back on.
        touch(freeze, MotionEvent.ACTION_UP);
        assertButton(freeze, "Run", 0xFF60FF60);
        touch(freeze, MotionEvent.ACTION_DOWN);
        assertButton(freeze, "Freeze", 0xFFFF6060);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        touch(freeze, MotionEvent.ACTION_DOWN);
        assertButton(freeze, "Run", 0xFF60FF60);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
    }

    @Test
    public void consentFormIsShownAndItsChoiceReachesTheBanner() throws Exception {
        MainActivity activity = start(true).get();
        // The form is built and shown during setup(), so it is already marked shown here.
        ConsentForm form = (ConsentForm) field(activity, "form");
        assertTrue((Boolean) field(form, "shown"));

        ((ConsentFormListener) field(form, "listener")).onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
        AdRequest request = (AdRequest) field(activity.findViewById(R.id.adView), "request");
        Bundle extras = ((Map<?, Bundle>) field(request, "networkExtras")).get(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
    }

    @Test
    public void cameraIsSetUpForThePreview() throws Exception {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // Step 0.5 from -6: -3 is -1.5 EV, -2 the lowest at or above -1.2
        assertEquals(-2, parameters.getExposureCompensation());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        // The view has 320*470 pixels: 176x144 is the largest below half of that
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(176, 144);
        shadowOf(parameters).addSupportedPreviewSize(320, 240);
        shadowOf(parameters).addSupportedPreviewSize(160, 120);

        surfaceCreated(activity);
        assertEquals(176, parameters.getPreviewSize().width);
        assertEquals(144, parameters.getPreviewSize().height);
        assertEquals(800, parameters.getPictureSize().width);
        // Half size is 88x72, cut to the view's shape: 88 / (470 / 320.0) rows
        assertEquals(88 * 59, ((ScaleThread) field(activity, "mScaleThread")).intBW[0].length);
        assertEquals(android.graphics.ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
        // NV21 takes 12 bits per pixel: 176 * 144 * 3 / 2 = 38016 bytes.
        assertEquals(176 * 144 * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
        assertTrue(shadowOf(camera).isPreviewing());
        deliverFrame(camera);
        // After a frame is handled, a buffer is queued again, so the shadow's list grows to two.
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());

        // A camera whose only flash mode is off gets no torch
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        // Pause and resume open the camera anew and read the flash modes again, so without a torch
        // the flash stays off.
        controller.pause().resume();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void framesBecomeTheGreyPicture() throws Exception {
        MainActivity activity = start(true).get();
        surfaceCreated(activity);
        deliverFrame(camera(activity));
        assertBrightTop(picture(activity));
    }

    @Test
    public void tapOnThePictureFocusesOnceTheSurfaceExists() throws Exception {
        MainActivity activity = start(true).get();
        View picture = activity.findViewById(R.id.surfaceView_3);
        Camera camera = camera(activity);
        // Before any surface exists, a tap asks for no autofocus.
        touch(picture, MotionEvent.ACTION_UP);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        surfaceCreated(activity);
        touch(activity.findViewById(R.id.contrastBtn), MotionEvent.ACTION_UP);
        // Pressing down alone does not focus; the request goes out on release.
        touch(picture, MotionEvent.ACTION_DOWN);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        touch(picture, MotionEvent.ACTION_UP);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void pauseReleasesEverythingAndResumeRunsThePictureAgain() throws Exception {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        surfaceCreated(activity);
        Camera camera = camera(activity);
        deliverFrame(camera);
        ScaleThread scale = (ScaleThread) field(activity, "mScaleThread");

        // The frame is still in flight: pause lets it through before it clears the stages
        controller.pause();
        assertFalse(stageBusy(activity));
        // After pause the scale stage's buffers are dropped.
        assertNull(scale.intBW[0]);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.GONE, activity.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.surfaceView_3).getVisibility());

        controller.resume();
        // Resume opens a new camera; the local camera still refers to the released one.
        assertNotNull(camera(activity));
        assertFalse(shadowOf(camera(activity)).isReleased());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceView_3).getVisibility());
        // The surface callbacks have to run again after resume before frames are processed.
        surfaceCreated(activity);
        deliverFrame(camera(activity));
        assertBrightTop(picture(activity));
    }
}
