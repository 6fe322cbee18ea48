/*
 * Stand-in for the libv2 barcode scanner library's BarcodeFragment (outside code that no registry
 * serves): the camera preview, decoded with zxing.
 */
package com.ralvatec.barcode.frag.libv2;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Shows the camera preview and decodes its frames with zxing on a background thread. A hit goes
 * to the IScanResultHandler on the main thread, and decoding then pauses until restart(). The
 * camera is held only between onResume and onPause; without a camera the fragment shows an empty
 * preview and never reports anything.
 */
public class BarcodeFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = BarcodeFragment.class.getSimpleName();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IScanResultHandler scanResultHandler;
    private volatile EnumSet<BarcodeFormat> decodeFor;

    private SurfaceView surfaceView;
    private boolean surfaceReady;

    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    // True after a hit until restart(); no frame is decoded meanwhile.
    private volatile boolean paused;
    // True while a frame is being decoded; frames arriving meanwhile are dropped.
    private volatile boolean decoding;

    public void setScanResultHandler(IScanResultHandler scanResultHandler) {
        this.scanResultHandler = scanResultHandler;
    }

    /**
     * Limits decoding to these formats. Null decodes every format zxing knows.
     */
    public void setDecodeFor(EnumSet<BarcodeFormat> decodeFor) {
        this.decodeFor = decodeFor == null ? null : EnumSet.copyOf(decodeFor);
    }

    /**
     * Resumes decoding after a hit.
     */
    public void restart() {
        paused = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        decodeThread = new HandlerThread(TAG);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        openCamera();
    }

    @Override
    public void onPause() {
        releaseCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        decoding = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
        }
        surfaceReady = false;
        super.onDestroyView();
    }

    private void openCamera() {
        try {
            // Null when the device has no back-facing camera.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
            camera = null;
        }
        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera parameters not set", e);
        }

        // The preview starts even before the surface exists; surfaceCreated attaches it later.
        if (surfaceReady && surfaceView != null) {
            attachPreviewDisplay(surfaceView.getHolder());
        }
        camera.setPreviewCallback(this);
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera preview could not start", e);
        }
    }

    private void attachPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera preview display not set", e);
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera preview could not stop", e);
        }
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            attachPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Each preview frame (NV21) goes to the decode thread, unless decoding is paused or the
     * previous frame is still being decoded.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Handler handler = decodeHandler;
        if (data == null || paused || decoding || handler == null || camera == null) {
            return;
        }
        final int width;
        final int height;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        } catch (RuntimeException e) {
            Log.e(TAG, "Preview size unknown", e);
            return;
        }

        decoding = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeFrame(data, width, height);
                } finally {
                    decoding = false;
                }
            }
        });
    }

    /**
     * Decodes one NV21 (or any Y-first planar) frame of the given size on the calling thread. A
     * hit pauses decoding and is handed to the handler on the main thread.
     */
    public void decodeFrame(byte[] data, int width, int height) {
        if (paused || data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> formats = decodeFor;
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        final Result result;
        try {
            result = new MultiFormatReader().decode(bitmap, hints);
        } catch (ReaderException e) {
            // No barcode in this frame.
            return;
        }

        paused = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scanResultHandler != null) {
                    scanResultHandler.scanResult(new ScanResult(result));
                }
            }
        });
    }
}
