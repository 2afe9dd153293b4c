package com.galnotia.prumobile.view.myprudential.ocrCardScanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galnotia.prumobile.R;
import com.galnotia.prumobile.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Camera screen for card scanning. It shows the back camera's preview with a card-shaped guide
 * frame and hands every preview frame (NV21) to {@link #detectBorder}, on a worker thread, with
 * the guide rectangle in image coordinates. When a border is found the frame goes on to
 * {@link #recognizeCard}; a positive result ends the scanning, and the subclass finishes the
 * activity with its result.
 *
 * Reads the extras EXTRA_KEY_ORIENTATION ("ORIENTATION_VERTICAL" for portrait, landscape
 * otherwise), EXTRA_KEY_COLOR_NORMAL / EXTRA_KEY_COLOR_MATCH (guide colour without / with a
 * detected border), EXTRA_KEY_TIPS (text under the guide), EXTRA_KEY_SHOW_CLOSE (a close button
 * that finishes with RESULT_CANCELED) and EXTRA_KEY_SHOW_FLASH (a torch toggle).
 */
public abstract class ISBaseScanActivity extends Activity {

    private static final String TAG = "ISBaseScanActivity";

    public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";
    public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
    public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
    public static final String EXTRA_KEY_TIPS = "EXTRA_KEY_TIPS";
    public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";
    public static final String EXTRA_KEY_SHOW_FLASH = "EXTRA_KEY_SHOW_FLASH";

    public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL";

    /**
     * Width / height of an ID-1 card (85.6 mm x 54 mm).
     */
    private static final float CARD_RATIO = 85.6f / 54f;

    /**
     * Preview size asked for; the supported size with the nearest pixel count is used.
     */
    private static final int WANTED_PREVIEW_PIXELS = 1280 * 720;

    private SurfaceView mPreview;
    private View mGuideView;
    private View mLoading;
    private GradientDrawable mGuideDrawable;

    private Camera mCamera;
    private boolean mSurfaceReady = false;
    private boolean mTorchOn = false;

    private boolean mVertical;
    private int mColorNormal;
    private int mColorMatch;

    /**
     * Rotation of the preview on screen: back cameras are mounted with the sensor's long side
     * along the device's long side, so a portrait screen turns the image by 90 degrees.
     */
    private int mDisplayOrientation;

    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Guide rectangle in image coordinates: left, top, right, bottom.
     */
    private final int[] mGuide = new int[4];

    private HandlerThread mWorkerThread;
    private Handler mWorker;
    /**
     * True while a frame is being processed; frames that arrive meanwhile are dropped.
     */
    private volatile boolean mBusy = false;
    /**
     * Set once recognizeCard reports a card; no further frames are processed.
     */
    private volatile boolean mRecognized = false;

    /**
     * Returns the 8 corner coordinates of the card found inside the given rectangle, or null.
     */
    public abstract int[] detectBorder(byte[] data, int imageWidth, int imageHeight,
                                       int left, int top, int right, int bottom);

    /**
     * Recognizes the card in the frame; a positive return means a card was read.
     */
    public abstract int recognizeCard(byte[] data, int imageWidth, int imageHeight);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        mVertical = ORIENTATION_VERTICAL.equals(intent.getStringExtra(EXTRA_KEY_ORIENTATION));
        mColorNormal = intent.getIntExtra(EXTRA_KEY_COLOR_NORMAL, Color.WHITE);
        mColorMatch = intent.getIntExtra(EXTRA_KEY_COLOR_MATCH, Color.GREEN);
        setRequestedOrientation(mVertical ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mDisplayOrientation = mVertical ? 90 : 0;

        setContentView(R.layout.activity_is_base_scan);
        mPreview = (SurfaceView) findViewById(R.id.is_scan_preview);
        mGuideView = findViewById(R.id.is_scan_guide);
        mLoading = findViewById(R.id.is_scan_loading);

        mGuideDrawable = new GradientDrawable();
        mGuideDrawable.setColor(Color.TRANSPARENT);
        mGuideDrawable.setStroke(dp(3), mColorNormal);
        mGuideView.setBackground(mGuideDrawable);

        TextView tips = (TextView) findViewById(R.id.is_scan_tips);
        tips.setText(intent.getStringExtra(EXTRA_KEY_TIPS));

        View close = findViewById(R.id.is_scan_close);
        if (intent.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, false)) {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        ToggleButton flash = (ToggleButton) findViewById(R.id.is_scan_flash);
        if (intent.getBooleanExtra(EXTRA_KEY_SHOW_FLASH, false)) {
            flash.setVisibility(View.VISIBLE);
            flash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mTorchOn = isChecked;
                    applyTorch();
                }
            });
        }

        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceReady = false;
                if (mCamera != null) {
                    mCamera.stopPreview();
                }
            }
        });
        mPreview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeGuideView();
            }
        });

        mWorkerThread = new HandlerThread("ISScanWorker");
        mWorkerThread.start();
        mWorker = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        startPreview();
    }

    @Override
    protected void onPause() {
        // Frames still queued are dropped; one being processed finishes on the worker.
        mWorker.removeCallbacksAndMessages(null);
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWorkerThread.quit();
        super.onDestroy();
    }

    public void setCardType(int cardType) {
    }

    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    private void openCamera() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera open failed: " + e);
        }
        if (mCamera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - WANTED_PREVIEW_PIXELS)
                        < Math.abs(best.width * best.height - WANTED_PREVIEW_PIXELS)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(params);
        mCamera.setDisplayOrientation(mDisplayOrientation);

        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        computeGuide();
        placeGuideView();
        applyTorch();

        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                onFrame(data);
            }
        });
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed: " + e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void applyTorch() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        params.setFlashMode(mTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
    }

    /**
     * Called on the camera's thread for every preview frame. The frame's buffer is not reused by
     * the camera (setPreviewCallback), so it can be handed to the worker as it is.
     */
    private void onFrame(final byte[] data) {
        if (mBusy || mRecognized || data == null) {
            return;
        }
        mBusy = true;
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        final int left = mGuide[0];
        final int top = mGuide[1];
        final int right = mGuide[2];
        final int bottom = mGuide[3];
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int[] border = detectBorder(data, width, height, left, top, right, bottom);
                    final boolean found = border != null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGuideDrawable.setStroke(dp(3), found ? mColorMatch : mColorNormal);
                        }
                    });
                    if (found && recognizeCard(data, width, height) > 0) {
                        mRecognized = true;
                    }
                } finally {
                    mBusy = false;
                }
            }
        });
    }

    /**
     * A card-shaped rectangle centred in the image, 80% of the image's width (or of its height
     * where that is the tighter bound).
     */
    private void computeGuide() {
        int guideWidth = mPreviewWidth * 4 / 5;
        int guideHeight = (int) (guideWidth / CARD_RATIO);
        if (guideHeight > mPreviewHeight * 4 / 5) {
            guideHeight = mPreviewHeight * 4 / 5;
            guideWidth = (int) (guideHeight * CARD_RATIO);
        }
        mGuide[0] = (mPreviewWidth - guideWidth) / 2;
        mGuide[1] = (mPreviewHeight - guideHeight) / 2;
        mGuide[2] = mGuide[0] + guideWidth;
        mGuide[3] = mGuide[1] + guideHeight;
    }

    /**
     * Places the guide frame over the part of the preview that shows the guide rectangle. The
     * preview fills the SurfaceView, turned by mDisplayOrientation.
     */
    private void placeGuideView() {
        int viewWidth = mPreview.getWidth();
        int viewHeight = mPreview.getHeight();
        if (viewWidth == 0 || viewHeight == 0 || mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }
        int left;
        int top;
        int right;
        int bottom;
        if (mDisplayOrientation == 90) {
            // image (x, y) is shown at (viewWidth * (h - y) / h, viewHeight * x / w)
            left = viewWidth * (mPreviewHeight - mGuide[3]) / mPreviewHeight;
            right = viewWidth * (mPreviewHeight - mGuide[1]) / mPreviewHeight;
            top = viewHeight * mGuide[0] / mPreviewWidth;
            bottom = viewHeight * mGuide[2] / mPreviewWidth;
        } else {
            left = viewWidth * mGuide[0] / mPreviewWidth;
            right = viewWidth * mGuide[2] / mPreviewWidth;
            top = viewHeight * mGuide[1] / mPreviewHeight;
            bottom = viewHeight * mGuide[3] / mPreviewHeight;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mGuideView.getLayoutParams();
        if (lp.leftMargin == left && lp.topMargin == top
                && lp.width == right - left && lp.height == bottom - top) {
            return;
        }
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.width = right - left;
        lp.height = bottom - top;
        mGuideView.setLayoutParams(lp);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
