/*
 * Runs ML Kit Latin text recognition on one still image, given either as a Bitmap with a rotation
 * or as a content Uri, and hands the recognized Text to VinRecognitionProcessor.processForImage.
 * Each recognize method blocks its caller on a one-count latch for up to 10 seconds while the
 * asynchronous Task finishes, then returns whatever the success listener stored, so failure,
 * timeout or an exception all give null. The listeners are added without an executor, so the Tasks
 * API runs them on the main thread; a caller on the main thread can only be released by the
 * timeout. getExifRotation turns a Uri's EXIF orientation tag into 0, 90, 180 or 270 degrees.
 */
package com.example.vinocr.analyzer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.example.vinocr.model.VinResult;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 单张图像 VIN 识别器
 */
public class ImageVinRecognizer {

    private static final String TAG = "ImageVinRecognizer";

    /**
     * One processor serves every call on this instance, so its processForImage may be reached from
     * overlapping calls.
     */
    private final VinRecognitionProcessor processor;
    private TextRecognizer recognizer;

    public ImageVinRecognizer() {
        this.processor = new VinRecognitionProcessor();
        this.recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    /**
     * Uses the given client instead of building one with default options; the constructors differ
     * only in this.
     */
    public ImageVinRecognizer(TextRecognizer recognizer) {
        this.processor = new VinRecognitionProcessor();
        this.recognizer = recognizer;
    }

    /**
     * 从 Bitmap 识别 VIN
     *
     * @param bitmap           图片
     * @param rotationDegrees  旋转角度（0/90/180/270）
     * @return 识别结果，失败或超时返回 null
     */
    public VinResult recognizeFromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Atomic holders because the listeners set them on another thread while the caller reads
        // after the latch.
        AtomicReference<VinResult> resultRef = new AtomicReference<>();
        AtomicReference<Exception> exRef = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        try {
            InputImage inputImage = InputImage.fromBitmap(bitmap, rotationDegrees);

            recognizer.process(inputImage)
                    .addOnSuccessListener(text -> {
                        resultRef.set(processor.processForImage(text));
                        latch.countDown();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Recognition failed", e);
                        exRef.set(e);
                        latch.countDown();
                    });

            // The boolean from await is ignored: on timeout resultRef is still empty and null is
            // returned, and a result that arrives later is dropped.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Error in recognizeFromBitmap", e);
        }

        // Also null when processForImage itself returned null.
        return resultRef.get();
    }

    /**
     * 从 URI 识别 VIN
     *
     * @param context 上下文
     * @param imageUri 图片 URI
     * @return 识别结果，失败或超时返回 null
     */
    public VinResult recognizeFromUri(Context context, Uri imageUri) {
        AtomicReference<VinResult> resultRef = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        try {
            InputImage inputImage = InputImage.fromFilePath(context, imageUri);

            recognizer.process(inputImage)
                    .addOnSuccessListener(text -> {
                        resultRef.set(processor.processForImage(text));
                        latch.countDown();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Recognition failed", e);
                        // Counts down without keeping the exception, so the caller only sees null.
                        latch.countDown();
                    });

            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Error in recognizeFromUri", e);
        }

        return resultRef.get();
    }

    /**
     * 从 URI 读取 EXIF 旋转角度
     */
    public int getExifRotation(Context context, Uri imageUri) {
        InputStream inputStream = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            inputStream = resolver.openInputStream(imageUri);
            // A null stream means nothing could be opened, which is treated as no rotation.
            if (inputStream == null) return 0;
            ExifInterface exif = new ExifInterface(inputStream);
            // A missing tag falls back to ORIENTATION_NORMAL and so yields 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            inputStream.close();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and transposed orientations also map to 0, not to an angle.
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading EXIF", e);
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ignored) {}
            }
            return 0;
        }
    }

    /**
     * Has an empty body; the recognizer stays open and usable after the call.
     */
    public void release() {
    }
}
