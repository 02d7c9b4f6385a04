/*
 * Dims the whole view except a transparent rectangular window, then draws a thin border and
 * thicker corner marks around that window, a moving line inside it and a hint string below it.
 * onSizeChanged sizes the window from the view's width, height and orientation, builds the line's
 * gradient from the window width, and starts the animator. The animator writes a 0–1 fraction into
 * scanLinePosition and invalidates, and onDraw uses that fraction to place the line. The public
 * methods switch between the scanning and success looks by changing isScanning, the border and
 * corner colours and hintText, and detaching stops the animator.
 */
package com.example.vinocr.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 扫描框遮罩视图
 * 功能：
 * 1. 绘制扫描框区域（中间镂空）
 * 2. 绘制四角高亮边框
 * 3. 扫描线动画效果
 * 4. 成功/识别中状态切换
 * 5. 提示文字显示
 */
public class ScannerOverlayView extends View {

    // ==================== 画笔 ====================
    /** 遮罩背景画笔 */
    private Paint maskPaint;
    /** 镂空区域画笔（透明） */
    private Paint clearPaint;
    /** 边框画笔 */
    private Paint borderPaint;
    /** 四角高亮画笔 */
    private Paint cornerPaint;
    /** 扫描线画笔 */
    private Paint scanLinePaint;
    /** 提示文字画笔 */
    private Paint hintPaint;

    // ==================== 扫描框参数 ====================
    /** 扫描框矩形区域 */
    private RectF scanRect = new RectF();
    /** 主题色 */
    private int primaryColor = Color.WHITE;
    /** 成功色 */
    private int successColor = Color.parseColor("#4CAF50");

    // ==================== 动画参数 ====================
    /** 扫描动画值 (0~1) */
    private float scanLinePosition = 0f;
    /** 是否正在扫描 */
    private boolean isScanning = true;
    /** 动画器 */
    private ValueAnimator scanAnimator;

    // ==================== 扫描框尺寸 ====================
    /** 扫描框宽度比例 - 竖屏 */
    private float scanBoxWidthRatioPortrait = 0.88f;
    /** 扫描框宽度比例 - 横屏（扫描框更细） */
    private float scanBoxWidthRatioLandscape = 0.55f;
    /** 扫描框高度 dp */
    private float scanBoxHeightDp = 80f;
    /** 四角线长度 px */
    private float cornerLength = 35f;
    /** 四角线向外延伸的偏移 px */
    private float cornerOffset = 3f;
    /** 提示文字 */
    private String hintText = "请将VIN码置于框内";

    // ==================== 构造函数 ====================
    public ScannerOverlayView(Context context) {
        super(context);
        init();
    }

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScannerOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // ==================== 初始化 ====================
    private void init() {
        // Drawing goes through a software layer, which renders the CLEAR-mode hole that drawMask
        // cuts and the hint text's shadow.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // 遮罩画笔 - 半透明黑色
        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#80000000"));
        maskPaint.setStyle(Paint.Style.FILL);

        // 镂空画笔 - 透明
        clearPaint = new Paint();
        // CLEAR ignores the paint colour and sets every pixel it covers to fully transparent,
        // which is how the window is cut out of the mask.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // 边框画笔
        borderPaint = new Paint();
        borderPaint.setColor(primaryColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setAntiAlias(true);

        // 四角高亮画笔
        cornerPaint = new Paint();
        cornerPaint.setColor(primaryColor);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(6f);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);

        // 扫描线画笔
        scanLinePaint = new Paint();
        scanLinePaint.setStyle(Paint.Style.FILL);
        scanLinePaint.setAntiAlias(true);

        // 提示文字画笔
        hintPaint = new Paint();
        hintPaint.setColor(Color.WHITE);
        hintPaint.setTextSize(40f);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setAntiAlias(true);
        hintPaint.setShadowLayer(4f, 0, 2f, Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // 计算扫描框区域
        calculateScanRect();
        // This must run after calculateScanRect because the gradient is as wide as the new
        // scanRect. A restart here is harmless, since startScanAnimation cancels any earlier
        // animator first.
        setupScanLineGradient();

        // 启动扫描动画
        if (isScanning) {
            startScanAnimation();
        }
    }

    /**
     * 计算扫描框位置和大小
     * 横屏时扫描框更窄，垂直居中；竖屏时位置偏上
     */
    private void calculateScanRect() {
        float density = getResources().getDisplayMetrics().density;
        // A view wider than it is tall counts as landscape, and equal sides count as portrait. The
        // box width follows the view width, but its height is a fixed dp value.
        boolean isLandscape = getWidth() > getHeight();
        
        // 根据屏幕方向选择扫描框宽度比例
        float widthRatio = isLandscape ? scanBoxWidthRatioLandscape : scanBoxWidthRatioPortrait;
        
        float scanWidth = getWidth() * widthRatio;
        float scanHeight = scanBoxHeightDp * density;

        float left = (getWidth() - scanWidth) / 2;
        // 横屏时垂直居中，竖屏时偏上
        float topRatio = isLandscape ? 0.5f : 0.35f;
        float top = getHeight() * topRatio - scanHeight / 2;

        // Example: a portrait view of 1080x1920 at density 3 gives width 0.88*1080=950.4, height
        // 80*3=240, left (1080-950.4)/2=64.8 and top 1920*0.35-120=552. The rect is therefore
        // (64.8, 552, 1015.2, 792).
        scanRect.set(left, top, left + scanWidth, top + scanHeight);
    }

    /**
     * 设置扫描线渐变
     */
    private void setupScanLineGradient() {
        // An empty rect comes from a zero-sized view. Returning here keeps whatever shader the
        // paint already had.
        if (scanRect.isEmpty()) return;

        int[] colors = {
            Color.TRANSPARENT,
            Color.argb(80, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)),
            primaryColor,
            Color.argb(80, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)),
            Color.TRANSPARENT
        };

        float[] positions = {0f, 0.15f, 0.5f, 0.85f, 1f};

        // The gradient starts at x=0 rather than scanRect.left because drawScanLine first
        // translates the canvas to the box's left edge. The colour fades from transparent at both
        // ends, through alpha 80 at 15% and 85%, to full primaryColor in the middle.
        LinearGradient gradient = new LinearGradient(
            0, 0, scanRect.width(), 0,
            colors, positions,
            Shader.TileMode.CLAMP
        );

        scanLinePaint.setShader(gradient);
    }

    /**
     * 获取扫描区域
     */
    public RectF getScanRect() {
        // The caller gets a copy, so changing the returned rect does not move the drawn box.
        return new RectF(scanRect);
    }

    // ==================== 绘制 ====================
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the first size change scanRect is still empty, so nothing is drawn, not even the
        // mask.
        if (scanRect.isEmpty()) return;

        // 1. 绘制遮罩背景
        drawMask(canvas);

        // 2. 绘制边框
        canvas.drawRect(scanRect, borderPaint);

        // 3. 绘制四角
        drawCorners(canvas);

        // 4. 绘制扫描线
        if (isScanning) {
            drawScanLine(canvas);
        }

        // 5. 绘制提示文字
        drawHintText(canvas);
    }

    /**
     * 绘制遮罩背景（中间镂空）
     */
    private void drawMask(Canvas canvas) {
        // The offscreen layer makes CLEAR erase only the mask just drawn into it. Once the layer
        // is restored, the window shows whatever lies beneath this view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        // 绘制整个背景
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        // 在扫描区域镂空
        canvas.drawRect(scanRect, clearPaint);

        canvas.restoreToCount(saveCount);
    }

    /**
     * 绘制四角高亮
     */
    private void drawCorners(Canvas canvas) {
        RectF r = scanRect;
        // Each corner is two strokes along the box edges, reaching cornerLength inward and
        // cornerOffset outward past the corner, so the two 6px strokes overlap into a closed L.
        float off = cornerOffset;

        // 左上角
        canvas.drawLine(r.left - off, r.top, r.left + cornerLength, r.top, cornerPaint);
        canvas.drawLine(r.left, r.top - off, r.left, r.top + cornerLength, cornerPaint);

        // 右上角
        canvas.drawLine(r.right - cornerLength, r.top, r.right + off, r.top, cornerPaint);
        canvas.drawLine(r.right, r.top - off, r.right, r.top + cornerLength, cornerPaint);

        // 左下角
        canvas.drawLine(r.left - off, r.bottom, r.left + cornerLength, r.bottom, cornerPaint);
        canvas.drawLine(r.left, r.bottom - cornerLength, r.left, r.bottom + off, cornerPaint);

        // 右下角
        canvas.drawLine(r.right - cornerLength, r.bottom, r.right + off, r.bottom, cornerPaint);
        canvas.drawLine(r.right, r.bottom - cornerLength, r.right, r.bottom + off, cornerPaint);
    }

    /**
     * 绘制扫描线
     */
    private void drawScanLine(Canvas canvas) {
        // Example: with a box height of 240 and a position of 0.5, lineY is top+120. The line
        // sweeps from the top edge at 0 to the bottom edge at 1.
        float lineY = scanRect.top + scanRect.height() * scanLinePosition;

        canvas.save();
        // Shifting up by 1.5 centres the 3px bar on lineY, and shifting right by scanRect.left
        // lines the gradient's 0..width span up with the box.
        canvas.translate(scanRect.left, lineY - 1.5f);
        canvas.drawRect(0, 0, scanRect.width(), 3f, scanLinePaint);
        canvas.restore();
    }

    /**
     * 绘制提示文字
     */
    private void drawHintText(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // The baseline sits 50dp below the box, and the CENTER alignment set in init centres the
        // text on the view's midpoint.
        float textY = scanRect.bottom + 50 * density;
        canvas.drawText(hintText, getWidth() / 2f, textY, hintPaint);
    }

    // ==================== 动画 ====================
    private void startScanAnimation() {
        // Cancelling first means only one animator updates scanLinePosition at a time.
        stopScanAnimation();

        scanAnimator = ValueAnimator.ofFloat(0f, 1f);
        scanAnimator.setDuration(2500);
        // With a linear interpolator and RESTART, the line moves down at constant speed for 2.5 s,
        // then jumps back to the top.
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setRepeatMode(ValueAnimator.RESTART);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(animation -> {
            scanLinePosition = (float) animation.getAnimatedValue();
            invalidate();
        });
        scanAnimator.start();
    }

    private void stopScanAnimation() {
        if (scanAnimator != null) {
            // After cancel, no more updates arrive, so scanLinePosition keeps its last value until
            // the next start.
            scanAnimator.cancel();
            scanAnimator = null;
        }
    }

    // ==================== 公共方法 ====================

    /**
     * 设置是否扫描中
     */
    public void setScanning(boolean scanning) {
        this.isScanning = scanning;
        // Starting also replaces any running animator, so calling this with true twice restarts
        // the sweep from the top.
        if (scanning) {
            startScanAnimation();
        } else {
            stopScanAnimation();
        }
        invalidate();
    }

    /**
     * 设置提示文字
     */
    public void setHintText(String text) {
        this.hintText = text;
        invalidate();
    }

    /**
     * 显示成功状态
     */
    public void showSuccess() {
        // Clearing isScanning makes onDraw skip the line. The green colours and success text stay
        // until resetToScanning or setAutoMode changes them.
        isScanning = false;
        stopScanAnimation();

        // 变色
        cornerPaint.setColor(successColor);
        borderPaint.setColor(successColor);
        hintText = "✓ 识别成功";
        invalidate();
    }

    /**
     * 恢复扫描状态
     */
    public void resetToScanning() {
        // This method does not call invalidate itself; the restarted animator's update listener
        // triggers the redraw that shows the restored colours and text.
        cornerPaint.setColor(primaryColor);
        borderPaint.setColor(primaryColor);
        hintText = "请将VIN码置于框内";
        isScanning = true;
        startScanAnimation();
    }

    /**
     * 设置自动识别模式
     */
    public void setAutoMode(boolean isAutoMode) {
        // hintText is set before setScanning, so the invalidate in setScanning draws the new text.
        // Neither branch restores the border and corner colours.
        if (isAutoMode) {
            hintText = "请将VIN码置于框内";
            setScanning(true);
        } else {
            hintText = "对准VIN码后点击拍照";
            setScanning(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here ends the infinite animator so it no longer invalidates the detached view.
        stopScanAnimation();
    }
}
