/*
 * Runs a full-screen back-camera viewer: it opens the camera with the torch on, picks preview and
 * picture sizes, and feeds each NV21 preview frame into a chain of worker stages whose output is
 * drawn on an overlay surface. Frames rotate through four callback buffers, each tied to one
 * RGBThread worker, and the workers hand off to AvrgThread, which passes to ScaleThread, which
 * passes to DrawThread. Three buttons set freeze, filter and contrast flags that are packed into a
 * byte array with each frame, and a tap elsewhere on the overlay requests autofocus. The camera is
 * opened in onResume and released in onPause, and stage memory is cleared only once the stages
 * report idle. A missing camera permission leads to a request and, once granted, a restart of the
 * activity, while an ad banner is loaded and, where consent rules apply, a consent form decides
 * whether ads are non-personalized.
 */
package ru.veltalin.irveinviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The activity is its own surface, touch and camera callback; only the touch and preview-frame
 * callbacks do any work.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener,
        Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * surfaceHolder belongs to the camera preview view; overlayHolder belongs to the overlay and
     * is handed to DrawThread for drawing.
     */
    private SurfaceHolder surfaceHolder, overlayHolder;
    private ConsentForm form;
    private AdView mAdView;
    /**
     * Byte length of one preview frame, and so the length of each entry in framesBuffer.
     */
    private int     size;
    private Button     freezeBtn;
    private boolean    mOnFreeze;
    private Button     filterBtn;
    private boolean    mOnFilter;
    private Button     contrastBtn;
    private byte       mContrastMode;
    /**
     * Full preview size in camera pixels, read back from the camera after its parameters are set.
     */
    private int camWidthSrc=0, camHeightSrc=0;
    /**
     * Offsets of the centred crop inside the full preview, set in surfaceCreated and passed to
     * each RGBThread.
     */
    private int startWidth, startHeight;
    /**
     * Crop size at half the preview resolution, trimmed on one side to match the view's aspect
     * ratio.
     */
    private int camWidth=0, camHeight=0;
    private int mPicWidthSrc=0, mPicHeightSrc=0;
    /**
     * Written into every frame's mode array at AVERAGE_NUM_INDEX.
     */
    public static final byte AVRG_SLOW = 5;
    private static final byte AVRG_MID = AVRG_SLOW;
    /**
     * Slot layout of the per-frame mode array: 0 freeze flag, 1 filter flag, 2 contrast mode, 3
     * averaging count; only these four slots are written in this class.
     */
    public static final byte IMAGE_MODE_SIZE = 8,
                             ON_FREEZE_INDEX = 0,
                             ON_FILTER_INDEX = 1,
                             REQ_FILTER_INDEX = 6,
                             CONTRAST_MODE_INDEX = 2,
                             FILTER_RESULT_INDEX = 7,
                             AVERAGE_NUM_INDEX  = 3;
    public static final byte CAM_SIZE_SCALE = 1;
    /**
     * Static, so one array serves every frame; it is refilled before each hand-off.
     */
    private static byte[] mImageMode = new byte[IMAGE_MODE_SIZE];
    private static final int COLOR_IR=0xFFFF6060,
                              COLOR_UV=0xFF4040FF,
                              COLOR_UV1=0xFF8080FF,
                              COLOR_WIDE=0xFF8060FF,
                              COLOR_WIDE_MAX=0xFFCC22FF,
                              COLOR_GRAY=0xFFF8F8F8,
                              COLOR_GRAY_DRK=0xFFA0A0A0,
                              COLOR_YELLOW=0xFFFFFF00,
                              COLOR_YELLOW1=0xFFFFFF90,
                              COLOR_PURPLE=0xFFFF00FF,
                              COLOR_GREEN=0xFF60FF60,
                              COLOR_WHITE=0xFFFFFFFF,
                              COLOR_BLUE_STRT=0xFF8040FF;
    /**
     * Sets both the number of RGB workers and the number of frame buffers; buffer i always goes to
     * worker i.
     */
    public static  final int NUM_THREADS=4;
    public byte[][] framesBuffer = new byte[NUM_THREADS][];
    private SurfaceView preview;
    private MySurfaceView overlay;
    private static final String TAG = "myLogs";
    private RGBThread[] mRGBThread = new RGBThread[NUM_THREADS];
    private AvrgThread mAvrgThread;
    private ScaleThread mScaleThread;
    private DrawThread mDrawThread;
    /**
     * Index of the buffer currently queued to the camera, which is also the worker that gets the
     * next frame; it runs 0, 1, 2, 3, 0, and so on.
     */
    private byte frameBufCnt;
    private Camera camera;
    /**
     * True only when the camera lists the torch flash mode; every torch change below is guarded by
     * it.
     */
    private boolean mLedIsSupported;

    List<String> mSupportedLedModes = null;
    private static final int ID_REQUEST_CAMERA = 1;
    /**
     * Enables tap-to-focus in onTouch; it turns true in the first surfaceCreated call.
     */
    private boolean mManualFocus = false;

    /**
     * Sets up the window, the ad and consent flow, the two surfaces and the three buttons; the
     * camera itself is opened later in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws because
        // content has already been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Devices below API 26 get a separate layout; both must provide the same view ids used
        // below.
        if (Build.VERSION.SDK_INT < 26) {
            setContentView(R.layout.activity_main);
        } else
            setContentView(R.layout.activity_main_new_ver);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this.getApplicationContext());
        MobileAds.initialize(MainActivity.this, "ca-app-pub-0000000000000000~0000000000");
        // The consent status arrives asynchronously in this listener; if the update fails, nothing
        // further happens.
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.
                        if(ConsentInformation.getInstance(MainActivity.this.getApplicationContext()).
                                isRequestLocationInEeaOrUnknown()) {
                            // Only requests judged to be in the EEA or of unknown location reach
                            // this choice.
                            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                Bundle extras = new Bundle();
                                // The "npa" extra set to "1" asks the ad network for
                                // non-personalized ads only.
                                extras.putString("npa", "1");

                                AdRequest request = new AdRequest.Builder()
                                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                        .build();
                                mAdView.loadAd(request);
                            } else {
                                // Any status other than NON_PERSONALIZED, including an unknown
                                // one, leads to the consent form.
                                URL privacyUrl = null;
                                try {
                                    privacyUrl = new URL("https://privacy-policy.example/ir_veinviewer_privacy_policy.html");
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                                form = new ConsentForm.Builder(MainActivity.this, privacyUrl)
                                        .withListener(new ConsentFormListener() {
                                            @Override
                                            public void onConsentFormLoaded() {
                                                // Consent form loaded successfully.
                                                form.show();
                                            }

                                            @Override
                                            public void onConsentFormOpened() {
                                            }

                                            @Override
                                            public void onConsentFormClosed(
                                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                                // A personalized choice reloads nothing here and
                                                // keeps the ad from the default request made in
                                                // onCreate.
                                                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                                    // The user has consented to allow the collection of
                                                    // data to show non-personalized ads.
                                                    Bundle extras = new Bundle();
                                                    extras.putString("npa", "1");

                                                    AdRequest request = new AdRequest.Builder()
                                                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                            .build();
                                                    mAdView.loadAd(request);
                                                }
                                            }

                                            @Override
                                            public void onConsentFormError(String errorDescription) {
                                            }
                                        })
                                        .withPersonalizedAdsOption()
                                        .withNonPersonalizedAdsOption()
                                        .build();
                                // Loading is asynchronous; the form appears when
                                // onConsentFormLoaded fires.
                                form.load();
                            }
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                    }
                }
        );
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // This default request is sent whatever the consent outcome; the consent branches may load
        // another one later.
        mAdView.loadAd(adRequest);
        overlay = findViewById(R.id.surfaceView_3);
        // Touches on the overlay reach onTouch, where a finger lifting off anything but a button
        // starts autofocus.
        overlay.setOnTouchListener(this);
        overlayHolder = overlay.getHolder();
        // Registering the activity on the preview holder makes surfaceCreated the place where the
        // camera is configured and the preview started.
        preview = findViewById(R.id.surfaceView);
        // Установим контейнер для демонстрации данных
        surfaceHolder = preview.getHolder();
        // привязываем Callback
        surfaceHolder.addCallback(this);
        // The frozen flag starts false, and the button then reads "Run" with a green background.
        mOnFreeze = false;
        freezeBtn = findViewById(R.id.freezeBtn);
        freezeBtn.setText("Run");
        freezeBtn.setBackgroundColor(COLOR_GREEN);
        freezeBtn.setOnTouchListener(this);

        mOnFilter = false;
        filterBtn = findViewById(R.id.filterBtn);
        filterBtn.setText("IR source");
        filterBtn.setBackgroundColor(COLOR_WHITE);
        filterBtn.setOnTouchListener(this);

        mContrastMode = 0;
        contrastBtn = findViewById(R.id.contrastBtn);
        contrastBtn.setText("Thin");
        contrastBtn.setBackgroundColor(COLOR_UV);
        contrastBtn.setOnTouchListener(this);
    }

    @Override
    protected void onResume() {
        // Each resume opens a fresh camera and resets the freeze state, so the torch comes back on
        // even if the user had frozen before leaving.
        super.onResume();
        mOnFreeze = false;
        freezeBtn.setText("Run");
        freezeBtn.setBackgroundColor(COLOR_GREEN);
        camera=null;
        // Returns null when the permission is missing (a request is then pending) or when the
        // camera cannot be opened; all camera setup below is skipped then.
        camera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
        // onPause hid both views, which destroyed their surfaces; showing them again recreates the
        // surfaces and so calls surfaceCreated with the new camera.
        preview.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        if (camera != null) {
            Camera.Parameters mParameters = camera.getParameters();
            // Picks the lowest exposure index whose EV is at least -1.2, or the device minimum if
            // that is already higher; with min -12 and step 1/6, the loop stops at -7, which is
            // about -1.17 EV.
            if (mParameters.getExposureCompensationStep() > 0) {
                int exposureCompensationMin = mParameters.getMinExposureCompensation();
                float step = mParameters.getExposureCompensationStep();
                float windowEv = -1.2f;
                if (exposureCompensationMin * step > windowEv) windowEv = exposureCompensationMin * step;
                while ((exposureCompensationMin <= 0) && (exposureCompensationMin * step < windowEv))
                    exposureCompensationMin++;
                mParameters.setExposureCompensation(exposureCompensationMin);
            }
            mSupportedLedModes = this.camera.getParameters().getSupportedFlashModes();
            // With no flash modes, or none that is the torch, every torch change is skipped.
            if (mSupportedLedModes == null || !mSupportedLedModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                mLedIsSupported = false;
            } else {
                mLedIsSupported = true;
                // The torch mode goes into the same parameter object as the exposure, and both are
                // applied together at the setParameters call below.
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            this.camera.setParameters(mParameters);
        }
        mAdView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the ad, turns the torch off, releases the camera, hides both views, waits for the
        // stages to go idle, then clears their memory.
        mAdView.pause();
        // The torch is switched off while the camera is still held, since it cannot be changed
        // after release.
        if (mLedIsSupported && camera != null) {
            Camera.Parameters mParameters = camera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(mParameters);
        }
        if(camera!=null)
        {
            // The preview is stopped and the buffer callback removed before release, so no new
            // frame is handed to a worker whose memory is about to be cleared.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        preview.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        // A frame still in flight finishes its stages, for at most a second, before their memory
        // is cleared.
        try {
            for (int wait = 0; wait < 100 && isStageBusy(); wait++)
                Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        // Workers are only asked to free memory here; new ones are created on the next
        // surfaceCreated.
        for (int indx = 0; indx < NUM_THREADS; indx++) {
            if (mRGBThread[indx] != null)
                mRGBThread[indx].RGBClearMem();
        }
        if (mAvrgThread != null)
            mAvrgThread.ClearMem();
        if (mScaleThread != null)
            mScaleThread.ClearMem();
        if (mDrawThread != null)
            mDrawThread.ClearMem();
        super.onPause();
    }

    /**
     * Returns true while any stage reports busy; stages that do not exist yet count as idle, so it
     * returns false before startThreads has run.
     */
    private boolean isStageBusy() {
        // Read front to back: each stage marks the next one busy before it goes idle itself.
        boolean busy = false;
        for (int indx = 0; indx < NUM_THREADS; indx++)
            busy |= mRGBThread[indx] != null && mRGBThread[indx].flagBusy;
        return busy || (mAvrgThread != null && mAvrgThread.flagBusy) || (mScaleThread != null && mScaleThread.flagBusy)
                || (mDrawThread != null && mDrawThread.flagBusy);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set even when there is no camera; onTouch checks the camera separately before focusing.
        mManualFocus = true;
        // без камеры (нет разрешения) настраивать нечего
        if (camera == null)
            return;
        Camera.Parameters parameters=null;
        List<Camera.Size>  supportedPreviewSizes=null;
        List<Camera.Size>  supportedPictureSizes=null;
        if (camera != null) {
            parameters = camera.getParameters();
            supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            supportedPictureSizes = parameters.getSupportedPictureSizes();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Any listed focus mode whose name contains "auto" makes the camera use
            // FOCUS_MODE_AUTO, which autoFocus in onTouch relies on.
            if (supportedFocusModes != null) {
                for (int i=0; i<supportedFocusModes.size(); i++) {
                    String focusMode = supportedFocusModes.get(i);
                    if (focusMode != null) {
                        if (focusMode.contains("auto")) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    }
                }
            }
        }
        int w = preview.getWidth();
        int h = preview.getHeight();
        // View height over width; on a 1080x1920 portrait view this gives about 1.778.
        float dispRatio=(float)h/w;
        int index = 0;
        int surf = 0;
        // Keeps the largest preview that has under half the view's pixels and at most 760*1024
        // pixels; on a 1080x1920 view, 1280x720 (921600) is too big while 800x480 (384000) fits.
        // If nothing fits, index stays 0 and the first listed size is used.
        for (int i = 0; i < supportedPreviewSizes.size(); i++){
            Camera.Size size = supportedPreviewSizes.get(i);
            if (h * w > 2 * size.height * size.width) { //число точек экрана более чем в 2 раза больше
                if (size.height * size.width <= 760 * 1024) {//ограничим примерно форматом 1024х768
                    if (surf < size.height * size.width) {//найдем количество точек
                        surf = size.height * size.width;
                        index = i;
                    }
                }
            }
        }
        parameters.setPreviewSize(supportedPreviewSizes.get(index).width, supportedPreviewSizes.get(index).height);
        index = 0;
        surf = 0;
        // Picks the largest picture size of at most 4096*3072 pixels, again falling back to the
        // first listed size.
        for (int i = 0; i < supportedPictureSizes.size(); i++){
            Camera.Size size = supportedPictureSizes.get(i);
            if (size.height * size.width <= 4096 * 3072) {//ограничим до формата 4096х3072
                if (surf < size.height * size.width) {//найдем количество точек
                    surf = size.height * size.width;
                    index = i;
                }
            }
        }
        parameters.setPictureSize(supportedPictureSizes.get(index).width, supportedPictureSizes.get(index).height);
        parameters.setJpegQuality(100);
        try {
            camera.setParameters(parameters);
        }
        catch (RuntimeException e) {
            // The camera kept its previous values, so the calls below start again from those.
            parameters = camera.getParameters();
        }
        // Sizes are read back from the camera, so they reflect what it accepted, including after a
        // rejected setParameters.
        mPicWidthSrc = camera.getParameters().getPictureSize().width;
        mPicHeightSrc = camera.getParameters().getPictureSize().height;
        Camera.Size cameraSize = camera.getParameters().getPreviewSize();
        camWidthSrc = cameraSize.width;
        camHeightSrc = cameraSize.height;
        // Example: a 640x480 preview gives a 320x240 half-size crop and a camRatio of 1.333;
        // against a dispRatio of 1.778 the else branch sets camHeight to (int)(320/1.778) = 180.
        float camRatio = camWidthSrc / (float) camHeightSrc;
        camWidth = camWidthSrc / 2;
        camHeight = camHeightSrc / 2;
        if(camRatio > dispRatio){
            camWidth = (int) (camHeight * dispRatio);
        }else{
            camHeight = (int) (camWidth / dispRatio);
        }
        // Continuing the example: startHeight = (640 - 640)/2 = 0 and startWidth = (480 - 360)/2 =
        // 60; startHeight comes from the width and startWidth from the height.
        startHeight = (camWidthSrc - camWidth * 2) / 2;
        startWidth  = (camHeightSrc - camHeight * 2) / 2;
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // NV21 uses 12 bits per pixel, so a 640x480 frame needs 640*480*12/8 = 460800 bytes.
        size = camWidthSrc * camHeightSrc * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
        // The threads must be started first, because startThreads allocates framesBuffer, and the
        // first buffer is queued just below.
        startThreads(mPicWidthSrc, mPicHeightSrc, size, camWidthSrc, camHeightSrc,
                     camWidth, camHeight, startWidth, startHeight);
        try {
            camera.setPreviewDisplay(holder);
            // Only buffer 0 is queued at first; onPreviewFrame queues each next buffer, so the
            // camera holds one buffer at a time.
            frameBufCnt=0;
            camera.addCallbackBuffer(framesBuffer[frameBufCnt]);
            camera.setPreviewCallbackWithBuffer(this);
        }  catch (Exception e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }
    /**
     * Allocates the frame buffers and builds the stages from the last one backwards, since each
     * constructor takes the stage it feeds: DrawThread, then ScaleThread, AvrgThread and the RGB
     * workers.
     */
    protected void startThreads(int mPicWidthSrc, int mPicHeightSrc, int size, int camWidthSrc, int camHeightSrc,
                                int camWidth, int camHeight, int startWidth, int startHeight) {
        // Buffers are newly allocated on each call, so a changed preview size after a resume gets
        // buffers of the right length.
        for (int indx = 0; indx < NUM_THREADS; indx++)
            framesBuffer[indx] = new byte[size];
        mDrawThread = new DrawThread(overlayHolder, preview.getWidth(), preview.getHeight());
        if (mDrawThread != null)
            mDrawThread.start();
        mScaleThread = new ScaleThread(camWidth, camHeight, mDrawThread);
        if (mScaleThread != null)
            mScaleThread.start();
        mAvrgThread = new AvrgThread(camWidth, camHeight, mScaleThread);
        if (mAvrgThread != null)
            mAvrgThread.start();
        for (int indx = 0; indx < NUM_THREADS; indx++) {
            mRGBThread[indx] = new RGBThread(camWidthSrc, camHeightSrc, camWidth, camHeight,
                                             startWidth, startHeight, mAvrgThread, this);
            if (mRGBThread[indx] != null) {
                mRGBThread[indx].start();
            }
        }
    }
    @Override
    public void onAutoFocus(boolean success, Camera camera) {

    }
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN) {
            if(v==freezeBtn) {
                if (mOnFreeze) {
                    mOnFreeze = false;
                    freezeBtn.setText("Run");
                    freezeBtn.setBackgroundColor(COLOR_GREEN);
                    if (mLedIsSupported && camera != null) {
                        Camera.Parameters mParameters = camera.getParameters();
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(mParameters);
                    }
                } else {
                    // Freezing switches the torch off, and running again switches it back on.
                    mOnFreeze = true;
                    freezeBtn.setText("Freeze");
                    freezeBtn.setBackgroundColor(COLOR_IR);
                    if (mLedIsSupported && camera != null) {
                        Camera.Parameters mParameters = camera.getParameters();
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(mParameters);
                    }
                }
            }
        }
        if ( event.getAction() == MotionEvent.ACTION_UP) {
            // Only touches outside the three buttons focus; autoFocus can throw a
            // RuntimeException, for example while a focus request is still in progress, and that
            // is caught here.
            if ((v != freezeBtn) && (v != filterBtn) && (v != contrastBtn) && mManualFocus && (camera != null))
                try {
                    camera.autoFocus(this); // активируем функцию автофокусировки.
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            if(v==filterBtn)
                if(mOnFilter) {
                    mOnFilter = false;
                    filterBtn.setText("IR source");
                    filterBtn.setBackgroundColor(COLOR_WHITE);
                }else {
                    mOnFilter = true;
                    filterBtn.setText("2D Filter");
                    filterBtn.setBackgroundColor(COLOR_YELLOW);
                }
            if (v==contrastBtn) {
                // Cycles through six modes, 0 to 5, and wraps from 5 back to 0; each mode sets its
                // own label and colour.
                if(mContrastMode<5) mContrastMode++; else mContrastMode=0;
                if(mContrastMode==0) {
                    contrastBtn.setText("Thin");
                    contrastBtn.setBackgroundColor(COLOR_UV);
                }
                if(mContrastMode==1) {
                    contrastBtn.setText("Thin Max");
                    contrastBtn.setBackgroundColor(COLOR_YELLOW);
                }
                if(mContrastMode==2) {
                    contrastBtn.setText("Mid");
                    contrastBtn.setBackgroundColor(COLOR_UV1);
                }
                if(mContrastMode==3) {
                    contrastBtn.setText("Mid Max");
                    contrastBtn.setBackgroundColor(COLOR_YELLOW1);
                }
                if(mContrastMode==4) {
                    contrastBtn.setText("Wide");
                    contrastBtn.setBackgroundColor(COLOR_WIDE);
                }
                if(mContrastMode==5) {
                    contrastBtn.setText("Wide Max");
                    contrastBtn.setBackgroundColor(COLOR_WIDE_MAX);
                }
            }

        }
        // Returning true consumes the press, so the same view also receives the matching lift
        // event.
        return true;
    }
    /**
     * Returns null without opening anything when the permission check fails, or when Camera.open
     * throws.
     */
    private Camera getCameraInstance(int index) {
        Camera c = null;
        if(!isCheckPermission())
            return null;
        try {
            c = Camera.open(index); // attempt to get a Camera instance
        }
        catch (RuntimeException e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }
    private boolean isCheckPermission() {
        // Below API 23 the permission is granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Проверка разрешения CAMERA
        int resultCamera = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (resultCamera != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; its outcome arrives in onRequestPermissionsResult with
            // ID_REQUEST_CAMERA.
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.CAMERA}, ID_REQUEST_CAMERA);
            return false;
        }
        return true;
    }
    private void showCamMessOKCancel(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", listenerCam)
                .setNegativeButton("Cancel", listenerCam)
                .create()
                .show();
    }
    /**
     * OK opens this app's system settings page and waits for its return in onActivityResult;
     * Cancel just closes the dialog.
     */
    DialogInterface.OnClickListener listenerCam = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, ID_REQUEST_CAMERA);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };
    /**
     * On returning from the settings page the activity restarts whatever the result code, so the
     * permission is checked again from onCreate onwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ID_REQUEST_CAMERA: {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ID_REQUEST_CAMERA: {
                // Once permission is granted the activity is restarted, so the camera is opened
                // and configured from the start.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }else {
                    camera = null;
                    // Проверяем почему нам отказано в доступе
                    // к данным устройства. Есть ли смысл
                    // снова запросить разрешения.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA)) {
                        showCamMessOKCancel("You need to allow access to Camera &" +
                                " Storage (Settings/Apps/SpectraCam/Permissions/)");
                    }
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // If that worker is still busy, the frame is dropped, but the index still moves on.
        if (!mRGBThread[frameBufCnt].flagBusy) {
            mRGBThread[frameBufCnt].flagBusy = true;
            // The worker receives only the buffer index together with the activity reference it
            // was built with, not the frame array itself.
            mRGBThread[frameBufCnt].bufNum = frameBufCnt;
            if (mOnFreeze) mImageMode[ON_FREEZE_INDEX] = 0x01;
            else mImageMode[ON_FREEZE_INDEX] = 0x00;
            if (mOnFilter) mImageMode[ON_FILTER_INDEX] = 0x01;
            else mImageMode[ON_FILTER_INDEX] = 0x00;
            mImageMode[CONTRAST_MODE_INDEX] = mContrastMode;
            mImageMode[AVERAGE_NUM_INDEX] = AVRG_SLOW;
            // Every worker gets a reference to the same static array, not a copy of it.
            mRGBThread[frameBufCnt].mImageMode = mImageMode;
            // interrupt() is the signal that passes the frame to the waiting worker.
            mRGBThread[frameBufCnt].interrupt();
        }

        // Example: after buffer 3 the index wraps to 0, so buffer 0 is queued next.
        if (frameBufCnt < NUM_THREADS - 1)
            frameBufCnt++;
        else
            frameBufCnt = 0;
        MainActivity.this.camera.addCallbackBuffer(framesBuffer[frameBufCnt]);
    }
}
