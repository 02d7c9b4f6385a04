/*
 * Hosts a VIN recognition workspace: the image named by the intent's data URI is decoded off the
 * main thread with power-of-two downsampling and shown in a CropImageView, where the user rotates,
 * zooms and crops it. Recognition runs on the same single background thread, first on the crop and
 * then on the whole displayed bitmap, and every outcome is posted back to the UI through a
 * main-looper Handler. A success closes the activity and hands the VIN on. With the intent flag
 * fromScanner set, it goes to the caller via setResult; otherwise it goes to VinScannerModule,
 * which also hears about cancels.
 */
package com.example.vinocr.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.example.vinocr.R;
import com.example.vinocr.VinScannerModule;
import com.example.vinocr.analyzer.ImageVinRecognizer;
import com.example.vinocr.model.VinResult;
import com.example.vinocr.view.CropImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片编辑Activity - VIN识别工作区
 */
public class ImageEditActivity extends AppCompatActivity {

    private static final String TAG = "ImageEditActivity";
    /**
     * Target width and height passed to calculateInSampleSize. Only power-of-two downsampling is
     * applied, so a decoded bitmap can still exceed this on one side: a 4000x3000 image gets
     * sample size 1 and decodes at full size.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    // UI组件
    private CropImageView cropImageView;
    private ImageButton btnBack;
    private LinearLayout btnRotateLeft;
    private LinearLayout btnRotateRight;
    private LinearLayout btnResetRotation;
    private LinearLayout btnReset;
    private SeekBar seekBarRotation;
    private TextView tvRotationValue;
    private TextView tvZoomIndicator;
    private Button btnRecognize;
    private ProgressBar progressRecognizing;
    private LinearLayout resultCard;
    private TextView tvVinValue;
    private TextView tvConfidence;
    private TextView tvValidation;
    private TextView tvCandidates;
    private Button btnCopy;

    // 处理
    private ImageVinRecognizer vinRecognizer;
    /**
     * A single background thread, so bitmap loading and recognition tasks run one at a time in
     * submission order; their results return to the UI through mainHandler.
     */
    private ExecutorService executorService;
    private Handler mainHandler;

    // 状态
    private VinResult currentResult;
    /**
     * True while the user drags the rotation slider; the rotation listener skips slider updates
     * then, so the view's callback does not move the thumb under the user's finger.
     */
    private boolean isSeekBarDragging = false;
    /**
     * Set in showResult and after a back press reports a cancel; onDestroy reads it to decide
     * whether to report a cancel.
     */
    private boolean hasResult = false;
    /**
     * Read from the boolean intent extra "fromScanner". It chooses between returning the VIN via
     * setResult and reporting it through VinScannerModule.
     */
    private boolean fromScanner = false; // 标记是否来自扫描界面

    // 隐藏缩放指示器
    private final Runnable hideZoomIndicatorRunnable = () -> {
        if (tvZoomIndicator != null) {
            tvZoomIndicator.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate START");

        // Any exception during setup is logged and shown as a toast, but the activity is not
        // finished, so it stays open with whatever views were set up.
        try {
            setupFullscreen();
            Log.d(TAG, "setupFullscreen done");

            setContentView(R.layout.activity_image_edit);
            Log.d(TAG, "setContentView done");

            // 标记是否来自扫描界面
            fromScanner = getIntent().getBooleanExtra("fromScanner", false);
            Log.d(TAG, "fromScanner: " + fromScanner);

            // 检查 Intent 参数
            Uri uri = getIntent().getData();
            Log.d(TAG, "Intent URI: " + uri);
            Log.d(TAG, "编辑页面已启动, URI: " + (uri != null ? uri.toString() : "null"));

            // 初始化Handler
            mainHandler = new Handler(Looper.getMainLooper());
            // Created before loadImage or recognizeVin can run, since both submit work to it.
            executorService = Executors.newSingleThreadExecutor();
            vinRecognizer = new ImageVinRecognizer();

            Log.d(TAG, "Handlers initialized");

            initViews();
            Log.d(TAG, "initViews done");

            setupUI();
            Log.d(TAG, "setupUI done");

            // 加载图片（延迟加载，等待View布局完成）
            mainHandler.postDelayed(() -> {
                Log.d(TAG, "Delayed loadImage, cropImageView size: "
                        + (cropImageView != null ? cropImageView.getWidth() + "x" + cropImageView.getHeight() : "null"));
                loadImage();
            }, 500); // 延迟500ms，确保View布局完成
            Log.d(TAG, "loadImage scheduled");

        } catch (Exception e) {
            Log.e(TAG, "onCreate EXCEPTION", e);
            Toast.makeText(this, "初始化错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        Log.d(TAG, "onCreate END");
    }

    /**
     * 设置全屏模式 - 隐藏状态栏
     */
    private void setupFullscreen() {
        // Keeps the screen on while editing and draws edge to edge with the system bars hidden; a
        // swipe shows them briefly. Failures are only logged, so the layout still loads in a
        // normal window.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 隐藏状态栏和导航栏
            try {
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
                controller.hide(WindowInsetsCompat.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } catch (Exception e) {
                Log.w(TAG, "setupFullscreen: failed to hide system bars", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "setupFullscreen error", e);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        cropImageView = findViewById(R.id.cropImageView);
        btnBack = findViewById(R.id.btnBack);
        btnRotateLeft = findViewById(R.id.btnRotateLeft);
        btnRotateRight = findViewById(R.id.btnRotateRight);
        btnResetRotation = findViewById(R.id.btnResetRotation);
        btnReset = findViewById(R.id.btnReset);
        seekBarRotation = findViewById(R.id.seekBarRotation);
        tvRotationValue = findViewById(R.id.tvRotationValue);
        tvZoomIndicator = findViewById(R.id.tvZoomIndicator);
        btnRecognize = findViewById(R.id.btnRecognize);
        progressRecognizing = findViewById(R.id.progressRecognizing);
        resultCard = findViewById(R.id.resultCard);
        tvVinValue = findViewById(R.id.tvVinValue);
        tvConfidence = findViewById(R.id.tvConfidence);
        tvValidation = findViewById(R.id.tvValidation);
        tvCandidates = findViewById(R.id.tvCandidates);
        btnCopy = findViewById(R.id.btnCopy);

        Log.d(TAG, "initViews - cropImageView: " + (cropImageView != null) +
                ", btnBack: " + (btnBack != null) +
                ", btnRecognize: " + (btnRecognize != null) +
                ", seekBarRotation: " + (seekBarRotation != null));

        // 初始隐藏结果卡片
        if (resultCard != null) {
            resultCard.setVisibility(View.GONE);
        }

        // This only logs and toasts. setupUI runs next and dereferences the views, so a null here
        // ends in the exception caught by onCreate.
        if (cropImageView == null) {
            Log.e(TAG, "CRITICAL: cropImageView is null!");
            Toast.makeText(this, "布局初始化失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 设置UI交互
     */
    private void setupUI() {
        // 返回按钮
        btnBack.setOnClickListener(v -> {
            // A cancel is reported to the module only when the activity was not opened by the
            // scanner screen; scanner callers are answered through setResult in showResult.
            // hasResult then keeps onDestroy from reporting it again to a newer request.
            if (!fromScanner) {
                VinScannerModule.onImageCancel();
                hasResult = true;
            }
            finish();
        });

        // 左旋转
        btnRotateLeft.setOnClickListener(v -> {
            // Each quarter turn invalidates any shown result, flashes the new zoom ratio and
            // recentres the slider at 45, which is 0.0°.
            cropImageView.rotate90(false);
            clearResult();
            updateZoomIndicator();
            // 重置滑块位置
            resetRotationSlider();
        });

        // 右旋转
        btnRotateRight.setOnClickListener(v -> {
            cropImageView.rotate90(true);
            clearResult();
            updateZoomIndicator();
            // 重置滑块位置
            resetRotationSlider();
        });

        // 重置旋转
        btnResetRotation.setOnClickListener(v -> {
            // Only the free angle is zeroed and zoom is not touched, so the zoom indicator is not
            // refreshed here.
            cropImageView.setFreeRotation(0);
            clearResult();
            // 重置滑块位置到中间
            resetRotationSlider();
        });

        // 重置
        btnReset.setOnClickListener(v -> {
            // Full reset of the view's transform; the indicator then shows the resulting zoom
            // ratio and the slider returns to its midpoint.
            cropImageView.reset();
            clearResult();
            updateZoomIndicator();
            // 重置滑块位置到中间
            resetRotationSlider();
        });

        // 旋转滑块
        seekBarRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves drive the view. Programmatic setProgress calls from the rotation
                // listener or resetRotationSlider arrive with fromUser false and are ignored,
                // which avoids a feedback loop.
                if (fromUser) {
                    isSeekBarDragging = true;
                    // 滑块范围 0-90，对应旋转角度 -45°~+45°
                    float rotationDegrees = progress - 45;
                    // Example: progress 60 gives 60 - 45 = 15, shown as 15.0°; progress 0 gives
                    // -45.0°.
                    cropImageView.setFreeRotation(rotationDegrees);
                    // 显示度数（保留1位小数）
                    tvRotationValue.setText(String.format("%.1f°", rotationDegrees));
                    clearResult();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarDragging = false;
            }
        });

        // 识别按钮
        btnRecognize.setOnClickListener(v -> recognizeVin());

        // 复制按钮
        btnCopy.setOnClickListener(v -> {
            if (currentResult != null) {
                copyToClipboard(currentResult.getVin());
            }
        });

        // 裁剪区域变化监听
        cropImageView.setOnCropChangedListener(ratio -> updateZoomIndicator());

        // 旋转角度变化监听（拖动图片时更新滑块和显示）
        cropImageView.setOnRotationChangedListener(rotation -> {
            // Skipped while dragging. Mapping example: rotation 12.7 gives (int) 57.7 = 57;
            // rotation 50 gives 95, clamped to 90; rotation -60 gives -15, clamped to 0.
            if (!isSeekBarDragging) {
                // 滑块范围 0-90，对应旋转角度 -45°~+45°
                int progress = (int) (45 + rotation);
                progress = Math.max(0, Math.min(90, progress));
                seekBarRotation.setProgress(progress);
                // 显示度数（保留1位小数）
                tvRotationValue.setText(String.format("%.1f°", rotation));
            }
        });
    }

    /**
     * 重置旋转滑块位置到中间
     */
    private void resetRotationSlider() {
        // Progress 45 is the midpoint of 0-90 and maps to 0 degrees. This setProgress is not from
        // the user, so onProgressChanged does not rotate the view.
        seekBarRotation.setProgress(45);
        tvRotationValue.setText("0.0°");
    }

    /**
     * 更新缩放指示器
     */
    private void updateZoomIndicator() {
        // The ratio is truncated to a percentage, e.g. 1.257 becomes 125%. Removing the pending
        // hide before reposting restarts the 1.5 s timer, so repeated changes keep the label
        // visible until 1.5 s after the last one.
        float zoom = cropImageView.getZoomRatio();
        int percentage = (int) (zoom * 100);
        tvZoomIndicator.setText(percentage + "%");
        tvZoomIndicator.setVisibility(View.VISIBLE);

        // 1.5秒后隐藏
        tvZoomIndicator.removeCallbacks(hideZoomIndicatorRunnable);
        tvZoomIndicator.postDelayed(hideZoomIndicatorRunnable, 1500);
    }

    /**
     * 加载图片
     */
    private void loadImage() {
        // The URI is read again from the intent, not passed in from onCreate.
        Uri uri = getIntent().getData();
        Log.d(TAG, "loadImage uri: " + uri);

        if (uri == null) {
            Log.e(TAG, "URI is null!");
            Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 显示加载进度
        if (progressRecognizing != null) {
            progressRecognizing.setVisibility(View.VISIBLE);
        }
        if (btnRecognize != null) {
            btnRecognize.setEnabled(false);
        }

        executorService.execute(() -> {
            Log.d(TAG, "Loading bitmap in background...");
            // One-element arrays let the background lambda hand its bitmap or error message to the
            // main-thread lambda, since captured locals must be effectively final.
            Bitmap[] resultBitmap = new Bitmap[1];
            String[] errorMessage = new String[1];

            try {
                resultBitmap[0] = loadBitmapFromUri(uri);
            } catch (SecurityException e) {
                // A permission failure on the URI gets its own message. Any other failure,
                // including the exceptions thrown by loadBitmapFromUri, carries its message into
                // the toast.
                Log.e(TAG, "SecurityException loading bitmap", e);
                errorMessage[0] = "没有权限访问图片";
            } catch (Exception e) {
                Log.e(TAG, "Exception loading bitmap", e);
                errorMessage[0] = "加载图片失败: " + e.getMessage();
            }

            mainHandler.post(() -> {
                // 隐藏加载进度
                if (progressRecognizing != null) {
                    progressRecognizing.setVisibility(View.GONE);
                }
                if (btnRecognize != null) {
                    btnRecognize.setEnabled(true);
                }

                // The bitmap is handed to the view only here, on the main thread; on failure the
                // activity closes, which runs onDestroy's cancel reporting.
                if (resultBitmap[0] != null) {
                    Log.d(TAG, "Bitmap loaded: " + resultBitmap[0].getWidth() + "x" + resultBitmap[0].getHeight());
                    cropImageView.setImageBitmap(resultBitmap[0]);
                    Log.d(TAG, "Bitmap set to CropImageView, view size: "
                            + cropImageView.getWidth() + "x" + cropImageView.getHeight());
                } else {
                    String msg = errorMessage[0] != null ? errorMessage[0] : "图片加载失败";
                    Log.e(TAG, "Failed to load bitmap: " + msg);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        });
    }

    /**
     * 从URI加载Bitmap
     */
    private Bitmap loadBitmapFromUri(Uri uri) throws Exception {
        // Decodes in two passes over two separately opened streams. The first reads only the
        // bounds and the second decodes with the computed sample size, because the first pass
        // consumes its stream.
        Log.d(TAG, "loadBitmapFromUri: " + uri);
        Log.d(TAG, "URI scheme: " + uri.getScheme());

        // 先获取图片尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeStream returns no pixels and only fills outWidth and outHeight,
        // which stay -1 when the data cannot be parsed; the check below turns that into an
        // exception.
        options.inJustDecodeBounds = true;

        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            if (is == null) {
                throw new Exception("Cannot open input stream for URI: " + uri);
            }
            BitmapFactory.decodeStream(is, null, options);
            // Setting the stream to null after each normal close keeps the finally block from
            // closing it twice; finally only closes a stream left open by an exception.
            is.close();
            is = null;

            Log.d(TAG, "Original size: " + options.outWidth + "x" + options.outHeight);

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new Exception("Invalid image dimensions: " + options.outWidth + "x" + options.outHeight);
            }

            // 计算采样率
            int sampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
            Log.d(TAG, "Sample size: " + sampleSize);

            // 解码
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            // ARGB_8888 stores four bytes per pixel, so a 4000x3000 decode takes about 48 MB.
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            is = getContentResolver().openInputStream(uri);
            if (is == null) {
                throw new Exception("Cannot reopen input stream for URI: " + uri);
            }

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            is.close();
            is = null;

            if (bitmap == null) {
                throw new Exception("BitmapFactory.decodeStream returned null");
            }

            Log.d(TAG, "Decoded bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;

        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Doubles the sample size while both half-dimensions divided by it stay at or above the
     * targets, so the result is a power of two. Example: 8000x6000 against 2048 gives halves 4000
     * and 3000, both at least 2048, so the size becomes 2. Then 2000 and 1500 fail, so 2 is
     * returned and the decode is 4000x3000. Images within the target on both sides get 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 识别VIN
     * 优先识别裁剪区域，失败则识别整图
     */
    private void recognizeVin() {
        // 获取裁剪后的图片
        Bitmap croppedBitmap = cropImageView.getCroppedBitmap();
        // The crop and the display bitmap are fetched on the main thread before submitting, so the
        // background task never touches the view; a null crop stops here with a toast.
        if (croppedBitmap == null) {
            Toast.makeText(this, "请先调整裁剪区域", Toast.LENGTH_SHORT).show();
            return;
        }

        // 获取原始旋转后的图片用于备选识别
        Bitmap displayBitmap = cropImageView.getDisplayBitmap();

        Log.d(TAG, "Recognizing VIN from cropped bitmap: "
                + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight());

        // 禁用按钮
        btnRecognize.setEnabled(false);
        // With the button disabled until a posted callback re-enables it, only one recognition is
        // started from this screen at a time.
        progressRecognizing.setVisibility(View.VISIBLE);
        resultCard.setVisibility(View.GONE);

        executorService.execute(() -> {
            try {
                // 首先尝试识别裁剪区域
                VinResult result = vinRecognizer.recognizeFromBitmap(
                        croppedBitmap,
                        0); // 已经旋转过，不需要再旋转

                // 如果裁剪区域识别失败，尝试识别整图
                if (result == null && displayBitmap != null && displayBitmap != croppedBitmap) {
                    // The fallback runs only when the crop gave no result and the display bitmap
                    // is a different object; when the view returns the same bitmap for both, a
                    // second identical pass is skipped.
                    Log.d(TAG, "Cropped recognition failed, fallback to full image");
                    result = vinRecognizer.recognizeFromBitmap(displayBitmap, 0);
                }

                final VinResult finalResult = result;
                // A non-null result closes the activity inside showResult; null leaves the screen
                // open with the no-result card.
                mainHandler.post(() -> {
                    // A closed screen has already answered its caller, so its late result is dropped.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    btnRecognize.setEnabled(true);
                    progressRecognizing.setVisibility(View.GONE);

                    if (finalResult != null) {
                        Log.d(TAG, "VIN recognized: " + finalResult.getVin());
                        showResult(finalResult);
                    } else {
                        Log.d(TAG, "No VIN found");
                        showNoResult();
                    }
                });

            } catch (Exception e) {
                // On an exception the button and spinner are restored, but the result card stays
                // hidden and no cancel is reported.
                Log.e(TAG, "Recognition error", e);
                mainHandler.post(() -> {
                    btnRecognize.setEnabled(true);
                    progressRecognizing.setVisibility(View.GONE);
                    Toast.makeText(this, "识别失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 显示识别结果
     */
    private void showResult(VinResult result) {
        // hasResult is set before finish so onDestroy does not also report a cancel. Both branches
        // close the activity, so the result card is not shown for a success.
        currentResult = result;
        hasResult = true;
        Log.d(TAG, "VIN识别成功: " + result.getVin());

        if (fromScanner) {
            // 来自扫描界面，返回结果给调用者
            Intent resultIntent = new Intent();
            // The extras are vin, confidence, isValid and checkDigitValid, taken from the
            // VinResult.
            resultIntent.putExtra("vin", result.getVin());
            resultIntent.putExtra("confidence", result.getConfidence());
            resultIntent.putExtra("isValid", result.isValid());
            resultIntent.putExtra("checkDigitValid", result.isCheckDigitValid());
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // 识别成功后直接通过Module返回结果并关闭
            VinScannerModule.onImageResult(result);
            finish();
        }
    }

    /**
     * 显示未识别到结果
     */
    private void showNoResult() {
        // Clearing currentResult makes the copy listener a no-op; the copy button is hidden as
        // well.
        currentResult = null;
        resultCard.setVisibility(View.VISIBLE);
        tvVinValue.setText("未识别到VIN码");
        tvVinValue.setTextColor(getResources().getColor(android.R.color.darker_gray));
        tvConfidence.setText("请调整图片或裁剪区域后重试");
        tvValidation.setText("");
        tvCandidates.setVisibility(View.GONE);
        btnCopy.setVisibility(View.GONE);
    }

    /**
     * 清除结果
     */
    private void clearResult() {
        // Called after every edit, so a result shown for an earlier crop or angle never stays on
        // screen; hasResult is left unchanged.
        currentResult = null;
        resultCard.setVisibility(View.GONE);
    }

    /**
     * 复制到剪贴板
     */
    private void copyToClipboard(String text) {
        // The text goes on the system clipboard as plain text labelled VIN.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("VIN", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "VIN 已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar back button.
        if (!fromScanner) {
            VinScannerModule.onImageCancel();
            hasResult = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Drops the delayed loadImage and pending posts, releases the recognizer and stops the
        // executor from taking new tasks; shutdown does not interrupt a task that is already running.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (vinRecognizer != null) {
            vinRecognizer.release();
        }
        if (executorService != null) {
            executorService.shutdown();
        }

        // 如果没有成功识别结果且不是来自扫描界面，通知用户取消了
        if (!hasResult && !fromScanner && !isChangingConfigurations()) {
            // This covers every close without a success or a back press when not from the
            // scanner, including a failed image load; a rotation's new screen keeps the request.
            VinScannerModule.onImageCancel();
        }
    }
}
