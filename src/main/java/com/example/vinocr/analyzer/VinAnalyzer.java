/*
 * Serves as a CameraX ImageAnalysis analyzer that feeds live frames to ML Kit text recognition and
 * reports VINs that the processor judges valid. Each frame must pass three gates in order: the
 * active flag, a 150 ms throttle, and a compare-and-set flag allowing one recognition in flight.
 * An accepted frame has the on-screen scan box mapped by CoordinateTransformer to an image rect,
 * is cropped there through NV21, JPEG and Bitmap, and the recognized text goes to
 * processForRealtime. If cropping is off or fails the whole frame is used, and after 10 straight
 * ROI frames without a candidate the analyzer stays on whole frames until resume(). Every path
 * closes the ImageProxy: rejected frames at once, recognized frames in the Task's completion
 * listener.
 */
package com.example.vinocr.analyzer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.example.vinocr.VinScannerModule;
import com.example.vinocr.model.VinResult;
import com.example.vinocr.util.CoordinateTransformer;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * VIN 分析器，集成 ML Kit 文字识别
 */
public class VinAnalyzer implements ImageAnalysis.Analyzer {

    private static final String TAG = "VinAnalyzer";
    /** ROI 裁剪开关：true = 优先用框内 ROI 识别，失败则回退整帧 */
    private static final boolean ENABLE_ROI_CROP = true;
    /**
     * Enables the ROI diagnostic log on frames 1 to 3 and on every 30th frame.
     */
    private static final boolean DEBUG_ROI = true;
    /**
     * Measured from the start of the last accepted frame, not from when its recognition finished.
     */
    private static final long THROTTLE_INTERVAL_MS = 150;
    /** 连续无候选达到该帧数后，自动回退整帧识别（避免 ROI 偏移导致长期识别不到） */
    private static final int ROI_MISS_FALLBACK_THRESHOLD = 10;

    private final VinRecognitionProcessor processor;
    private final TextRecognizer recognizer;
    private final OnVinDetectedListener onVinDetectedListener;
    private final OnAnalyzingListener onAnalyzingListener;
    /**
     * Volatile because the setters run on another thread than analyze, which reads these on each
     * frame.
     */
    private volatile RectF scanBoxRect;
    private volatile Size previewViewSize;
    /**
     * Counts consecutive frames recognized from the crop that produced no candidate; reset by a
     * candidate frame or resume().
     */
    private int consecutiveRoiMissFrames = 0;
    /**
     * Once set by the miss threshold it stays set until resume() clears it.
     */
    private volatile boolean forceFullFrame = false;

    /**
     * Set by compareAndSet when a frame is accepted and cleared in the completion listener or on
     * the error paths; without the clearing no later frame would ever be analyzed.
     */
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    private final AtomicLong lastAnalysisTime = new AtomicLong(0);

    private final CoordinateTransformer transformer;
    private volatile boolean isActive = true;

    public interface OnVinDetectedListener {
        void onVinDetected(VinResult result);
    }

    public interface OnAnalyzingListener {
        /**
         * 分析状态回调
         * @param isAnalyzing true 表示正在分析，false 表示分析完成
         */
        void onAnalyzing(boolean isAnalyzing);
    }

    /**
     * Counts every delivered frame, including dropped ones, and paces the logging below.
     */
    private int frameCount = 0;

    /**
     * Either listener may be null; each call site checks before using it.
     */
    public VinAnalyzer(OnVinDetectedListener listener, OnAnalyzingListener analyzingListener) {
        this.processor = new VinRecognitionProcessor();
        this.recognizer = VinScannerModule.getTextRecognizer();
        this.transformer = new CoordinateTransformer();
        this.onVinDetectedListener = listener;
        this.onAnalyzingListener = analyzingListener;
    }

    /**
     * Until both this and the preview size are set, calculateRoiRect returns null and whole frames
     * are recognized.
     */
    public void setScanBoxRect(RectF scanBoxRect) {
        this.scanBoxRect = scanBoxRect;
    }

    public void setPreviewViewSize(Size size) {
        this.previewViewSize = size;
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        frameCount++;
        if (frameCount % 100 == 1) {
            Log.d(TAG, "分析帧 #" + frameCount + ", isActive=" + isActive);
        }
        // Frames must be closed even when ignored, or CameraX stops delivering new ones.
        if (!isActive) {
            imageProxy.close();
            return;
        }

        long now = System.currentTimeMillis();
        // Example: last accepted at 1000 ms, a frame at 1100 ms is dropped (100 < 150), one at
        // 1150 ms is accepted.
        if (now - lastAnalysisTime.get() < THROTTLE_INTERVAL_MS) {
            imageProxy.close();
            return;
        }
        // A frame arriving while the previous one is still being recognized is dropped; since
        // lastAnalysisTime is set only after this succeeds, dropped frames do not move the
        // throttle window.
        if (!isProcessing.compareAndSet(false, true)) {
            imageProxy.close();
            return;
        }
        lastAnalysisTime.set(now);

        // 通知开始分析
        if (onAnalyzingListener != null) {
            onAnalyzingListener.onAnalyzing(true);
        }

        try {
            @SuppressWarnings("UnsafeOptInUsageError")
            Image mediaImage = imageProxy.getImage();
            if (mediaImage != null) {
                Rect roiRect = calculateRoiRect(imageProxy);
                int rotation = imageProxy.getImageInfo().getRotationDegrees();
                boolean useRoi = ENABLE_ROI_CROP && !forceFullFrame;
                // Crops only for a non-empty rect; cropRoiToBitmap returns null on any failure,
                // which falls through to the full frame.
                Bitmap croppedBitmap = (useRoi && roiRect != null && roiRect.width() > 0 && roiRect.height() > 0)
                        ? cropRoiToBitmap(imageProxy, roiRect) : null;
                boolean cropOk = croppedBitmap != null;
                if (DEBUG_ROI && (frameCount <= 3 || frameCount % 30 == 0)) {
                    Log.d(TAG, "[ROI诊断] frame=" + frameCount
                            + " image=" + imageProxy.getWidth() + "x" + imageProxy.getHeight()
                            + " rotation=" + rotation
                            + " previewView=" + previewViewSize
                            + " scanBox=" + scanBoxRect
                            + " roiRect=" + roiRect
                            + " useRoi=" + useRoi
                            + " cropOK=" + cropOk
                            + (useRoi && cropOk ? " roiBmp=" + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight() : "")
                            + " forceFullFrame=" + forceFullFrame);
                }
                // The crop is cut from the unrotated buffer, so the same rotation applies to it as
                // to the full frame.
                final InputImage image = (useRoi && cropOk)
                        ? InputImage.fromBitmap(croppedBitmap, rotation)
                        : InputImage.fromMediaImage(mediaImage, rotation);
                
                if (frameCount % 50 == 0) {
                    Log.d(TAG, "图像: " + mediaImage.getWidth() + "x" + mediaImage.getHeight()
                            + ", 旋转: " + rotation + "°");
                }
                final boolean usedRoi = useRoi && cropOk;
                // Listeners without an executor run on the main thread, so closing the proxy and
                // clearing isProcessing happen there.
                Task<Text> task = recognizer.process(image);
                task.addOnSuccessListener(text -> {
                    if (text.getTextBlocks().size() > 0) {
                        if (frameCount % 20 == 0) {
                            // 记录识别到的所有文字块
                            StringBuilder sb = new StringBuilder();
                            for (Text.TextBlock block : text.getTextBlocks()) {
                                for (Text.Line line : block.getLines()) {
                                    if (sb.length() > 0) sb.append(" | ");
                                    sb.append(line.getText());
                                }
                            }
                            Log.d(TAG, "识别到文字: " + sb);
                        }
                    }
                    // roiRect is passed whether the crop or the full frame was recognized, and may
                    // be null.
                    VinResult result = processor.processForRealtime(text, roiRect);
                    // Only frames actually recognized from the crop count; e.g. the tenth straight
                    // ROI frame with no candidate sets forceFullFrame, and later frames use the
                    // whole image.
                    if (usedRoi && !forceFullFrame) {
                        if (processor.lastFrameHadCandidate()) {
                            consecutiveRoiMissFrames = 0;
                        } else {
                            consecutiveRoiMissFrames++;
                            if (consecutiveRoiMissFrames >= ROI_MISS_FALLBACK_THRESHOLD) {
                                forceFullFrame = true;
                                Log.w(TAG, "ROI 连续 " + consecutiveRoiMissFrames + " 帧无 VIN 候选，疑似裁剪区域偏移，自动回退为全图识别");
                            }
                        }
                    }
                    // Only valid results reach the listener; null or invalid ones are silently
                    // dropped.
                    if (result != null && result.isValid()) {
                        Log.d(TAG, "✓ VIN 识别成功: " + result.getVin()
                                + ", 置信度: " + result.getConfidence()
                                + ", 来源: " + (usedRoi ? "ROI" : "全图"));
                        if (onVinDetectedListener != null) {
                            onVinDetectedListener.onVinDetected(result);
                        }
                    }
                }).addOnFailureListener(e -> 
                    Log.e(TAG, "文字识别失败: " + e.getMessage(), e)
                ).addOnCompleteListener(completedTask -> {
                    // Runs after success or failure alike, so this is where the crop bitmap, the
                    // proxy and the in-flight flag are released on the Task path.
                    if (croppedBitmap != null) croppedBitmap.recycle();
                    imageProxy.close();
                    isProcessing.set(false);
                    // 分析完成，通知结束
                    if (onAnalyzingListener != null) {
                        onAnalyzingListener.onAnalyzing(false);
                    }
                });
            } else {
                // Without an image no Task is started, so cleanup must happen here instead of in
                // the completion listener.
                Log.w(TAG, "mediaImage 为空");
                imageProxy.close();
                isProcessing.set(false);
                if (onAnalyzingListener != null) {
                    onAnalyzingListener.onAnalyzing(false);
                }
            }
        } catch (Exception e) {
            // Handles exceptions thrown inside analyze itself, before any listener owns the
            // cleanup.
            Log.e(TAG, "分析异常: " + e.getMessage(), e);
            imageProxy.close();
            isProcessing.set(false);
            if (onAnalyzingListener != null) {
                onAnalyzingListener.onAnalyzing(false);
            }
        }
    }

    /**
     * Returns a rect in the unrotated image's coordinates, built from the view rect, the view
     * size, the buffer size and the frame rotation.
     */
    private Rect calculateRoiRect(ImageProxy imageProxy) {
        if (scanBoxRect == null || previewViewSize == null) {
            return null;
        }
        Size imageSize = new Size(imageProxy.getWidth(), imageProxy.getHeight());
        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
        return transformer.viewToImageRect(scanBoxRect, previewViewSize, imageSize, rotationDegrees);
    }

    /**
     * 从 ImageProxy 生成 ROI Bitmap（按 roiRect 裁剪，再交给 ML Kit）。
     * 实现思路：YUV_420_888 -> NV21 -> YuvImage -> rect 裁剪 -> JPEG -> Bitmap。
     */
    private Bitmap cropRoiToBitmap(ImageProxy imageProxy, Rect roiRect) {
        // Any Throwable, including an out-of-memory error while encoding or decoding, gives null
        // and thus a full-frame fallback.
        try {
            byte[] nv21 = yuv420ToNv21(imageProxy);
            if (nv21 == null) return null;

            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();

            // Clamps the rect into the frame and keeps it at least one pixel wide and tall; e.g.
            // width 640 with left -20 and right 700 becomes 0 to 640.
            int left = Math.max(0, Math.min(roiRect.left, width - 1));
            int top = Math.max(0, Math.min(roiRect.top, height - 1));
            int right = Math.max(left + 1, Math.min(roiRect.right, width));
            int bottom = Math.max(top + 1, Math.min(roiRect.bottom, height));

            Rect cropRect = new Rect(left, top, right, bottom);
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 90; a false return from compressToJpeg also means fall back to the full
            // frame.
            if (!yuvImage.compressToJpeg(cropRect, 90, baos)) return null;
            byte[] jpegBytes = baos.toByteArray();
            return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        } catch (Throwable t) {
            Log.w(TAG, "cropRoiToBitmap failed, fallback to full frame", t);
            return null;
        }
    }

    /**
     * YUV_420_888 转 NV21（Y + VU 交错）字节数组。
     * 注意处理 rowStride / pixelStride，避免花屏或解码失败。
     */
    private byte[] yuv420ToNv21(ImageProxy imageProxy) {
        // Plane 0 is taken as Y and planes 1 and 2 as U and V, with the V plane read using the U
        // plane's strides.
        try {
            ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();

            // NV21 = Y + interleaved VU
            int ySize = width * height;
            // Example: 640x480 gives 307200 Y bytes plus 320*240*2 = 153600 chroma bytes, 460800
            // in all; odd sizes lose the last chroma column or row.
            int uvSize = (width / 2) * (height / 2) * 2;
            byte[] out = new byte[ySize + uvSize];

            // Y
            {
                // duplicate gives an independent position, so moving it leaves the plane buffer
                // untouched.
                ByteBuffer yBuffer = planes[0].getBuffer().duplicate();
                int rowStride = planes[0].getRowStride();
                int pixelStride = planes[0].getPixelStride();

                int dst = 0;
                for (int row = 0; row < height; row++) {
                    // rowStride can exceed width because of padding, so each row starts at its own
                    // offset.
                    int rowStart = row * rowStride;
                    // With pixel stride 1 a row is contiguous and copied in one bulk get.
                    if (pixelStride == 1) {
                        yBuffer.position(rowStart);
                        yBuffer.get(out, dst, width);
                        dst += width;
                    } else {
                        // 稀有情况处理（不同 stride）
                        for (int col = 0; col < width; col++) {
                            out[dst++] = yBuffer.get(rowStart + col * pixelStride);
                        }
                    }
                }
            }

            // UV (NV21 -> V then U)
            {
                ByteBuffer uBuffer = planes[1].getBuffer().duplicate();
                ByteBuffer vBuffer = planes[2].getBuffer().duplicate();

                int rowStride = planes[1].getRowStride();
                int pixelStride = planes[1].getPixelStride();

                int chromaWidth = width / 2;
                int chromaHeight = height / 2;

                int dst = ySize;
                for (int row = 0; row < chromaHeight; row++) {
                    int rowStart = row * rowStride;
                    for (int col = 0; col < chromaWidth; col++) {
                        // Absolute gets do not move the buffers' positions; each chroma sample is
                        // written as a V then U pair to match NV21 order.
                        int idx = rowStart + col * pixelStride;
                        // NV21: V then U
                        out[dst++] = vBuffer.get(idx);
                        out[dst++] = uBuffer.get(idx);
                    }
                }
            }

            return out;
        } catch (Throwable t) {
            Log.w(TAG, "yuv420ToNv21 failed", t);
            return null;
        }
    }

    /**
     * Later frames are closed unrecognized, but a Task already in flight still completes and can
     * still report a result.
     */
    public void stop() {
        isActive = false;
    }

    /**
     * Also clears the full-frame fallback, the miss count and the processor's state, so scanning
     * starts fresh from the crop.
     */
    public void resume() {
        isActive = true;
        forceFullFrame = false;
        consecutiveRoiMissFrames = 0;
        processor.reset();
    }

    /**
     * Has the same effect as stop() in this class.
     */
    public void release() {
        isActive = false;
    }
}
