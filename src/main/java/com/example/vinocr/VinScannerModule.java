/*
 * Connects uni-app JavaScript calls to VIN recognition by one of two paths. In the first, it
 * launches a scan or image-edit activity and keeps the JS callback in a static field, and the
 * static on* methods answer that callback later. In the second, it decodes an image from a URI or
 * a Base64 string and runs ML Kit text recognition right away, passing the text to
 * VinRecognitionProcessor. warmUp prepares a shared TextRecognizer that getTextRecognizer hands
 * out. Every reply is a JSON object with a success flag plus either VIN fields or a message.
 */
package com.example.vinocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSONObject;
import com.example.vinocr.activity.ImageEditActivity;
import com.example.vinocr.activity.VinScanActivity;
import com.example.vinocr.analyzer.VinRecognitionProcessor;
import com.example.vinocr.model.VinResult;
import com.example.vinocr.util.VinValidator;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;

/**
 * VIN 扫描器 UniApp 插件模块
 * <p>
 * 提供实时相机扫描和图片识别功能。
 * <p>
 * 使用方式:
 * <pre>
 * // 预热 ML Kit 和相机
 * scanner.warmUp()
 *
 * // 实时扫描
 * scanner.startScan(options, (result) => {
 *     console.log('VIN:', result.vin)
 * })
 *
 * // 图片编辑识别
 * scanner.openImageEditor(imagePath, (result) => {
 *     console.log('VIN:', result.vin)
 * })
 * </pre>
 */
public class VinScannerModule extends UniModule {

    private static final String TAG = "VinScannerModule";


    // 全局回调引用 (用于 Activity 结果回传)
    private static UniJSCallback sScanCallback;
    /**
     * The callback fields are static, so they are shared by all module instances and hold one
     * pending caller each; a second startScan or openImageEditor replaces the earlier callback,
     * and that earlier caller then gets no reply.
     */
    private static UniJSCallback sImageCallback;

    // 复用的 TextRecognizer
    private static TextRecognizer sTextRecognizer;

    // 预热状态标志
    private static boolean sIsWarmedUp = false;

    /**
     * 测试方法 - 验证插件是否正常加载
     */
    @UniJSMethod(uiThread = true)
    public void testPlugin(UniJSCallback callback) {
        Log.d(TAG, "testPlugin called");
        
        // 预热 ML Kit (已预热时直接返回)
        warmUp();
        
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "VinScanner 插件已加载");
        result.put("version", "2.0.0");
        // The value is read at once, but warmUp sets it only inside an asynchronous success
        // listener, so the first call may still report false.
        result.put("warmedUp", sIsWarmedUp);
        callback.invoke(result);
    }

    /**
     * 预热 ML Kit 和相机
     */
    @UniJSMethod(uiThread = false)
    public void warmUp() {
        // The flag becomes true only after warm-up recognition succeeds, so after a failed warm-up
        // a later call runs the whole sequence again.
        if (sIsWarmedUp) {
            Log.d(TAG, "Already warmed up");
            return;
        }

        Log.d(TAG, "Starting warm up...");
        
        try {
            // 预初始化 CameraX Provider
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                Context ctx = mUniSDKInstance.getContext();
                // The returned future is discarded; the call only starts CameraX provider
                // initialization on the application context.
                ProcessCameraProvider.getInstance(ctx.getApplicationContext());
            }
        } catch (Throwable t) {
            // Throwable is caught so that a camera initialization problem does not stop the ML Kit
            // warm-up below.
            Log.w(TAG, "preInit CameraX failed", t);
        }

        // 预初始化 ML Kit TextRecognizer
        new Thread(() -> {
            try {
                if (sTextRecognizer == null) {
                    // The recognizer is created lazily on this background thread and is the same
                    // field that getTextRecognizer returns.
                    sTextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                }
                
                // 用空白图片触发模型加载
                Bitmap warmUpBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                // A blank 100x100 image with rotation 0 has no text to find; running it through
                // the recognizer forces the model to load.
                InputImage image = InputImage.fromBitmap(warmUpBitmap, 0);
                
                sTextRecognizer.process(image)
                    .addOnSuccessListener(text -> {
                        // Both listeners recycle the bitmap because the task is finished with it,
                        // but only success marks the module as warmed up.
                        sIsWarmedUp = true;
                        Log.d(TAG, "Warm up completed!");
                        warmUpBitmap.recycle();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Warm up failed", e);
                        warmUpBitmap.recycle();
                    });
                    
            } catch (Exception e) {
                Log.e(TAG, "Warm up error", e);
            }
        }).start();
    }

    /**
     * 获取或创建复用的 TextRecognizer
     */
    public static TextRecognizer getTextRecognizer() {
        if (sTextRecognizer == null) {
            sTextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return sTextRecognizer;
    }

    /**
     * 启动实时扫描
     *
     * @param options  配置选项 (enableFlash, scanTimeout)
     * @param callback 回调函数，返回识别结果
     */
    @UniJSMethod(uiThread = true)
    public void startScan(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "startScan called");

        // With no instance or context, the caller gets an error and no callback is stored, so the
        // static on* methods will not answer it.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            Log.e(TAG, "Context is null");
            callbackError(callback, "SDK Context is null");
            return;
        }

        // 保存回调
        sScanCallback = callback;

        try {
            // The context is cast to Activity; if it is not one, the ClassCastException is caught
            // below and sent to the caller as a failure message.
            Activity activity = (Activity) mUniSDKInstance.getContext();

            // 构建 Intent
            Intent intent = new Intent(activity, VinScanActivity.class);

            // 传递配置参数
            if (options != null) {
                // fastjson's getBooleanValue and getIntValue give false and 0 for missing keys, so
                // {} sends enableFlash=false and scanTimeout=0; with null options neither extra is
                // set.
                intent.putExtra("enableFlash", options.getBooleanValue("enableFlash"));
                intent.putExtra("scanTimeout", options.getIntValue("scanTimeout"));
            }

            // 启动 Activity
            activity.startActivity(intent);
            // Zero resources turn off the enter and exit animations for this activity switch.
            activity.overridePendingTransition(0, 0);

            Log.d(TAG, "VinScanActivity started");

        } catch (Exception e) {
            Log.e(TAG, "startScan error", e);
            callbackError(callback, "启动扫描失败: " + e.getMessage());
            // The error has already been sent, so the stored callback is cleared to keep
            // onScanResult or onScanCancel from answering the same caller a second time.
            sScanCallback = null;
        }
    }

    /**
     * 打开图片编辑器
     *
     * @param imageUri 图片 URI 或本地路径
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void openImageEditor(String imageUri, UniJSCallback callback) {
        Log.d(TAG, "openImageEditor called: " + imageUri);

        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            callbackError(callback, "SDK Context is null");
            return;
        }

        // 保存回调
        sImageCallback = callback;

        try {
            Activity activity = (Activity) mUniSDKInstance.getContext();

            // 构建 Intent
            Intent intent = new Intent(activity, ImageEditActivity.class);
            intent.setData(Uri.parse(imageUri));
            // Gives the editor activity read access to the URI when it is a content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(intent);

            Log.d(TAG, "ImageEditActivity started");

        } catch (Exception e) {
            Log.e(TAG, "openImageEditor error", e);
            callbackError(callback, "打开图片编辑器失败: " + e.getMessage());
            // Clears the pending image callback after the error reply, for the same reason as in
            // startScan.
            sImageCallback = null;
        }
    }

    /**
     * 从图片识别 VIN (直接识别，不进入编辑器)
     *
     * @param imageUri 图片 URI 或本地路径
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void recognizeFromImage(String imageUri, UniJSCallback callback) {
        Log.d(TAG, "recognizeFromImage: " + imageUri);

        try {
            // Unlike the other entry points there is no null check on the instance here; a missing
            // instance or context throws inside the try and comes back as a "识别失败" message.
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Uri uri = Uri.parse(imageUri);

            // 读取图片
            InputStream is = activity.getContentResolver().openInputStream(uri);
            if (is == null) {
                callbackError(callback, "无法读取图片");
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // The stream is closed after decoding; a null bitmap means the data could not be
            // decoded as an image.
            is.close();

            if (bitmap == null) {
                callbackError(callback, "图片解码失败");
                return;
            }

            // 识别
            recognizeBitmap(bitmap, callback);

        } catch (Exception e) {
            Log.e(TAG, "recognizeFromImage error", e);
            callbackError(callback, "识别失败: " + e.getMessage());
        }
    }

    /**
     * 识别 Base64 图片
     *
     * @param base64 Base64 编码的图片
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void recognizeBase64(String base64, UniJSCallback callback) {
        Log.d(TAG, "recognizeBase64 called");

        try {
            // 去掉前缀
            String pureBase64 = base64;
            if (base64.contains(",")) {
                // Removes a data-URL prefix by keeping the text after the first comma, e.g.
                // "data:image/jpeg;base64,QUJD" becomes "QUJD".
                pureBase64 = base64.split(",")[1];
            }

            // Malformed Base64 throws IllegalArgumentException, which the catch below reports; a
            // null argument fails earlier at contains with a NullPointerException.
            byte[] decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            if (bitmap == null) {
                callbackError(callback, "Base64 解码失败");
                return;
            }

            recognizeBitmap(bitmap, callback);

        } catch (Exception e) {
            Log.e(TAG, "recognizeBase64 error", e);
            callbackError(callback, "识别失败: " + e.getMessage());
        }
    }

    /**
     * 验证 VIN 有效性 (本地验证)
     *
     * @param vin 待验证的 VIN 码
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void validateVin(String vin, UniJSCallback callback) {
        Log.d(TAG, "validateVin: " + vin);

        JSONObject result = new JSONObject();
        // Only the echoed value is upper-cased; every VinValidator call below receives the
        // original string, including null.
        result.put("vin", vin != null ? vin.toUpperCase() : "");
        result.put("isValidFormat", VinValidator.isValidFormat(vin));
        result.put("isCheckDigitValid", VinValidator.isCheckDigitValid(vin));
        result.put("wmi", VinValidator.getWMI(vin));
        result.put("vds", VinValidator.getVDS(vin));
        result.put("vis", VinValidator.getVIS(vin));
        
        // When calculateCheckDigit returns null, the correctCheckDigit key is left out of the
        // result rather than set to null.
        Character correctCheckDigit = VinValidator.calculateCheckDigit(vin);
        if (correctCheckDigit != null) {
            result.put("correctCheckDigit", String.valueOf(correctCheckDigit));
        }

        callback.invoke(result);
    }

    // ==================== 内部方法 ====================

    /**
     * 识别 Bitmap
     */
    private void recognizeBitmap(Bitmap bitmap, UniJSCallback callback) {
        // Each call builds its own recognizer instead of the shared one and closes it in both
        // listeners, so no client outlives a single recognition.
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        VinRecognitionProcessor processor = new VinRecognitionProcessor();

        InputImage image = InputImage.fromBitmap(bitmap, 0);

        recognizer.process(image)
            .addOnSuccessListener(text -> {
                // A null result from processForImage means no VIN was found in the text and is
                // reported as an error, not as success with an empty VIN.
                VinResult result = processor.processForImage(text);
                recognizer.close();

                if (result != null) {
                    callbackSuccess(callback, result);
                } else {
                    callbackError(callback, "未识别到VIN码");
                }
            })
            .addOnFailureListener(e -> {
                recognizer.close();
                Log.e(TAG, "Recognition failed", e);
                callbackError(callback, "识别失败: " + e.getMessage());
            });
    }

    /**
     * 扫描结果回调
     */
    public static void onScanResult(VinResult result) {
        // Answers the pending scan caller at most once and then clears the field; calls with
        // nothing pending have no effect.
        if (sScanCallback != null) {
            callbackSuccess(sScanCallback, result);
            sScanCallback = null;
        }
    }

    /**
     * 扫描取消回调
     */
    public static void onScanCancel() {
        // Cancellation is reported as success=false with a fixed message and ends the pending scan
        // in the same way as a result.
        if (sScanCallback != null) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("message", "用户取消");
            sScanCallback.invoke(result);
            sScanCallback = null;
        }
    }

    /**
     * 扫描错误回调
     */
    public static void onScanError(String errorMessage) {
        // Passes the given message straight through as the failure text and clears the pending
        // scan callback.
        if (sScanCallback != null) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("message", errorMessage);
            sScanCallback.invoke(result);
            sScanCallback = null;
        }
    }

    /**
     * 图片结果回调
     */
    public static void onImageResult(VinResult result) {
        // Image results go to the separate image callback, so a pending scan and a pending image
        // edit do not interfere with each other.
        if (sImageCallback != null) {
            callbackSuccess(sImageCallback, result);
            sImageCallback = null;
        }
    }

    /**
     * 图片取消回调
     */
    public static void onImageCancel() {
        // Ends the pending image request with a cancellation reply; no image error method is
        // defined, so result and cancel are the only ways to clear it here.
        if (sImageCallback != null) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("message", "用户取消");
            sImageCallback.invoke(result);
            sImageCallback = null;
        }
    }

    /**
     * The caller must pass a non-null VinResult, because its getters are called without a check;
     * candidates is placed in the JSON as returned.
     */
    private static void callbackSuccess(UniJSCallback callback, VinResult vinResult) {
        if (callback == null) return;

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("vin", vinResult.getVin());
        result.put("confidence", vinResult.getConfidence());
        result.put("isValid", vinResult.isValid());
        result.put("checkDigitValid", vinResult.isCheckDigitValid());
        result.put("candidates", vinResult.getCandidates());

        callback.invoke(result);
    }

    /**
     * This instance overload is the one the JS entry points use; like callbackSuccess, it ignores
     * a null callback.
     */
    private void callbackError(UniJSCallback callback, String message) {
        if (callback == null) return;

        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("message", message);

        callback.invoke(result);
    }

    /**
     * The boolean is never read; it only gives this static form a signature different from the
     * instance overload above.
     */
    private static void callbackError(UniJSCallback callback, String message, boolean dummy) {
        if (callback == null) return;

        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("message", message);

        callback.invoke(result);
    }
}
