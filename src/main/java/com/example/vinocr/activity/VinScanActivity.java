/*
 * Live VIN scan screen started by VinScannerModule.startScan. CameraX shows the preview and feeds
 * the latest frames to a VinAnalyzer, whose scan box is the ScannerOverlayView's window once laid
 * out. A valid VIN, back, a camera failure or the optional timeout answers the module and closes
 * the screen. In manual mode the analyzer is stopped and the shutter hands the current preview
 * frame to ImageEditActivity with fromScanner set; its RESULT_OK becomes the scan result and a
 * cancel returns to automatic scanning.
 */
package com.example.vinocr.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.example.vinocr.R;
import com.example.vinocr.VinScannerModule;
import com.example.vinocr.analyzer.VinAnalyzer;
import com.example.vinocr.model.VinResult;
import com.example.vinocr.view.ScannerOverlayView;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实时扫描 Activity
 */
public class VinScanActivity extends AppCompatActivity {

    private static final String TAG = "VinScanActivity";
    /**
     * Request code for the edit screen; onActivityResult ignores results that carry any other
     * code, so only an edit result can answer the module from there.
     */
    private static final int REQUEST_EDIT_IMAGE = 1001;

    private PreviewView previewView;
    private ScannerOverlayView overlayView;
    private Button btnFlash;
    private Button btnMode;
    private Button btnShutter;

    private VinAnalyzer vinAnalyzer;
    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    /**
     * Main-looper handler that holds only the timeout; it is removed when a manual capture goes to
     * the edit screen and again in onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean enableFlash;
    /**
     * torchOn changes only when a camera with a flash unit exists, so the flash button toggles
     * from the state last applied.
     */
    private boolean torchOn = false;
    private boolean autoMode = true;
    /** 已向模块回传结果（成功、取消或错误），之后不再回传 */
    private boolean answered = false;

    /**
     * Goes through finishWith, so if a result or cancel has already answered, the timeout only
     * closes the screen.
     */
    private final Runnable timeoutRunnable = () -> {
        Log.d(TAG, "scan timeout");
        finishWith(() -> VinScannerModule.onScanError("扫描超时，未识别到VIN码"));
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_scan);

        enableFlash = getIntent().getBooleanExtra("enableFlash", false);
        // Milliseconds; a missing extra gives 0, and 0 or a negative value means no timeout.
        int scanTimeout = getIntent().getIntExtra("scanTimeout", 0);

        previewView = findViewById(R.id.previewView);
        overlayView = findViewById(R.id.overlayView);
        btnFlash = findViewById(R.id.btnFlash);
        btnMode = findViewById(R.id.btnMode);
        btnShutter = findViewById(R.id.btnShutter);

        // The close button and back both answer with a cancel.
        findViewById(R.id.btnClose).setOnClickListener(v -> finishWith(VinScannerModule::onScanCancel));
        btnFlash.setOnClickListener(v -> setTorch(!torchOn));
        btnMode.setOnClickListener(v -> setAutoMode(!autoMode));
        btnShutter.setOnClickListener(v -> takePicture());

        // One background thread for the analyzer; it is shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor();
        // The detection callback is invoked from the analyzer, which runs on cameraExecutor, so
        // onVinDetected moves its work to the UI thread.
        vinAnalyzer = new VinAnalyzer(this::onVinDetected, null);

        // 布局完成后，把扫描框位置告知分析器
        overlayView.post(() -> {
            vinAnalyzer.setScanBoxRect(overlayView.getScanRect());
            vinAnalyzer.setPreviewViewSize(new Size(previewView.getWidth(), previewView.getHeight()));
        });

        if (scanTimeout > 0) {
            // Counted from onCreate: with scanTimeout 15000, the module gets an error after 15 s
            // unless a result, cancel or manual capture came first.
            mainHandler.postDelayed(timeoutRunnable, scanTimeout);
        }
        startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and setTorch happen on the UI thread.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                imageAnalysis.setAnalyzer(cameraExecutor, vinAnalyzer);
                // Clears any earlier bindings on the shared provider before binding this screen's
                // use cases.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
                // Must follow the bind, since camera is null before it; with enableFlash false
                // this explicitly turns the torch off.
                setTorch(enableFlash);
            } catch (Exception e) {
                // Any failure getting the provider or binding ends the screen with an error
                // answer.
                Log.e(TAG, "startCamera failed", e);
                finishWith(() -> VinScannerModule.onScanError("相机启动失败: " + e.getMessage()));
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void setTorch(boolean on) {
        // Without a bound camera or a flash unit the call does nothing and torchOn keeps its old
        // value.
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            torchOn = on;
            camera.getCameraControl().enableTorch(on);
        }
    }

    private void onVinDetected(VinResult result) {
        runOnUiThread(() -> {
            overlayView.showSuccess();
            // Stopping the analyzer keeps later frames from reporting again; the answered flag in
            // finishWith guards a second answer as well.
            vinAnalyzer.stop();
            finishWith(() -> VinScannerModule.onScanResult(result));
        });
    }

    /**
     * 自动识别 / 手动拍照切换
     */
    private void setAutoMode(boolean auto) {
        autoMode = auto;
        overlayView.setAutoMode(auto);
        if (auto) {
            vinAnalyzer.resume();
        } else {
            vinAnalyzer.stop();
        }
        // The shutter is shown only in manual mode, so takePicture runs only while the analyzer is
        // stopped.
        btnShutter.setVisibility(auto ? View.GONE : View.VISIBLE);
        btnMode.setText(auto ? "切换手动拍照" : "切换自动识别");
    }

    /**
     * 手动模式：截取当前预览画面，交给图片编辑页识别
     */
    private void takePicture() {
        // Null when the preview has no frame to copy yet; the user is asked to retry and nothing
        // changes.
        Bitmap frame = previewView.getBitmap();
        if (frame == null) {
            Toast.makeText(this, "无法获取画面，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fixed name in the cache dir, so each capture overwrites the previous one.
        File file = new File(getCacheDir(), "vin_capture.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            Log.e(TAG, "save capture failed", e);
            Toast.makeText(this, "保存画面失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Editing is not timed: the timeout is removed here and is not posted again if editing is
        // cancelled.
        mainHandler.removeCallbacks(timeoutRunnable);
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.setData(Uri.fromFile(file));
        intent.putExtra("fromScanner", true);
        startActivityForResult(intent, REQUEST_EDIT_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_EDIT_IMAGE) {
            return;
        }
        // Missing extras read as 0 confidence and false flags; a missing vin stays null.
        if (resultCode == RESULT_OK && data != null) {
            VinResult result = new VinResult(
                    data.getStringExtra("vin"),
                    data.getFloatExtra("confidence", 0f),
                    data.getBooleanExtra("isValid", false),
                    data.getBooleanExtra("checkDigitValid", false));
            overlayView.showSuccess();
            finishWith(() -> VinScannerModule.onScanResult(result));
        } else {
            // 编辑页取消：回到自动扫描
            setAutoMode(true);
            overlayView.resetToScanning();
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super; finishWith answers with a cancel and finish closes the screen.
        finishWith(VinScannerModule::onScanCancel);
    }

    /**
     * Always finishes, but runs the answer only for the first caller.
     */
    private void finishWith(Runnable answer) {
        if (!answered) {
            answered = true;
            answer.run();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the timeout from firing after destruction and releases the analyzer, its thread
        // and the camera bindings.
        mainHandler.removeCallbacks(timeoutRunnable);
        vinAnalyzer.release();
        cameraExecutor.shutdown();
        // Null if the screen is destroyed before the provider future completed.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }
}
