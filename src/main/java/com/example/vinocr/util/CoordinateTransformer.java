/*
 * Converts a region of interest drawn on the camera preview into pixel coordinates of the analysis
 * image, and tests whether recognised text boxes fall inside such a region. The mapping scales the
 * view into the possibly rotated image with a fit-inside scale and centring offsets, optionally
 * mirrors it, then undoes the rotation and clamps to the image bounds. The overlap and centre
 * tests expect both rectangles already in image pixels, such as the one viewToImageRect returns.
 */
package com.example.vinocr.util;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

/**
 * 坐标变换工具
 * 用于屏幕/取景框坐标 <-> 分析图像坐标的映射
 */
public class CoordinateTransformer {

    /**
     * 将取景框中的 ROI 矩形映射到分析图像坐标系
     * 
     * @param roiRectF ROI 相对于取景框的矩形
     * @param viewSize 取景框尺寸
     * @param imageSize 分析图像尺寸
     * @param rotationDegrees 旋转角度
     * @param mirroredX 是否水平镜像
     * @return 映射到图像坐标系的 Rect
     */
    public Rect viewToImageRect(RectF roiRectF,
                               Size viewSize,
                               Size imageSize,
                               int rotationDegrees,
                               boolean mirroredX) {
        // 确定实际的分析图像方向
        Size analysisSize = imageSize;
        // At 90 and 270 degrees the image is displayed on its side, so width and height are
        // swapped before scaling; any other value keeps imageSize.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            // 旋转 90/270 度后宽高互换
            analysisSize = new Size(imageSize.getHeight(), imageSize.getWidth());
        }

        // 计算缩放系数
        float scaleX = (float) analysisSize.getWidth() / viewSize.getWidth();
        float scaleY = (float) analysisSize.getHeight() / viewSize.getHeight();

        // PreviewView 通常使用 CENTER_CROP 或 FIT_CENTER
        // 这里使用 FIT_CENTER 的情况（保持比例，可能有黑边）
        float scale = Math.min(scaleX, scaleY);
        // Example: a 1080x1920 view and a 640x480 image at 90 degrees give analysis 480x640,
        // scaleX 0.444 and scaleY 0.333, so scale is 0.333; offsetX = (480 - 360) / 2 = 60 and
        // offsetY = 0, so a view x of 0 lands at 60.
        float offsetX = (analysisSize.getWidth() - viewSize.getWidth() * scale) / 2;
        float offsetY = (analysisSize.getHeight() - viewSize.getHeight() * scale) / 2;

        // 映射坐标
        float left = roiRectF.left * scale + offsetX;
        float top = roiRectF.top * scale + offsetY;
        float right = roiRectF.right * scale + offsetX;
        float bottom = roiRectF.bottom * scale + offsetY;

        // 应用镜像
        if (mirroredX) {
            // Reflects across the analysis width and swaps the two edges so left stays the smaller
            // value.
            float tmp = left;
            left = analysisSize.getWidth() - right;
            right = analysisSize.getWidth() - tmp;
        }

        // 应用旋转
        Rect result;
        // Each case turns the rectangle back into unrotated image axes. 90 and 270 use imageSize,
        // whose height and width are the analysis width and height. Any other value, including 0,
        // leaves the coordinates as they are.
        switch (rotationDegrees) {
            case 90:
                // Analysis x becomes image y counted from the bottom: with image height 480, left
                // 60 and right 300 give top 180 and bottom 420, while analysis top and bottom
                // become image left and right.
                result = new Rect(
                    (int) top,
                    (int) (imageSize.getHeight() - right),
                    (int) bottom,
                    (int) (imageSize.getHeight() - left)
                );
                break;
            case 180:
                result = new Rect(
                    (int) (analysisSize.getWidth() - right),
                    (int) (analysisSize.getHeight() - bottom),
                    (int) (analysisSize.getWidth() - left),
                    (int) (analysisSize.getHeight() - top)
                );
                break;
            case 270:
                result = new Rect(
                    (int) (imageSize.getWidth() - bottom),
                    (int) left,
                    (int) (imageSize.getWidth() - top),
                    (int) right
                );
                break;
            case 0:
            default:
                result = new Rect((int) left, (int) top, (int) right, (int) bottom);
                break;
        }

        // 边界裁剪
        result.left = Math.max(0, Math.min(result.left, imageSize.getWidth()));
        result.top = Math.max(0, Math.min(result.top, imageSize.getHeight()));
        result.right = Math.max(0, Math.min(result.right, imageSize.getWidth()));
        result.bottom = Math.max(0, Math.min(result.bottom, imageSize.getHeight()));

        return result;
    }

    /**
     * 简化版本：不考虑镜像
     */
    public Rect viewToImageRect(RectF roiRectF,
                               Size viewSize,
                               Size imageSize,
                               int rotationDegrees) {
        return viewToImageRect(roiRectF, viewSize, imageSize, rotationDegrees, false);
    }

    /**
     * 判断文本框是否落在 ROI 内（允许部分重叠）
     * 
     * @param textBoxPixels 文本框矩形（像素坐标）
     * @param roiRectPixels ROI 矩形（像素坐标）
     * @param minInsideRatio 最小交集比例（如 0.5 表示至少 50% 在 ROI 内）
     * @return 是否合格
     */
    public boolean isInRoi(Rect textBoxPixels, Rect roiRectPixels, float minInsideRatio) {
        // A null text box counts as outside.
        if (textBoxPixels == null) return false;

        Rect intersection = new Rect();
        // setIntersect returns false when the boxes do not overlap, so there is no area to
        // measure.
        if (!intersection.setIntersect(textBoxPixels, roiRectPixels)) {
            return false;
        }

        float textBoxArea = textBoxPixels.width() * textBoxPixels.height();
        float intersectionArea = intersection.width() * intersection.height();

        // A zero-area box is rejected before the division.
        if (textBoxArea <= 0) return false;

        // The ratio is relative to the text box, not the ROI: a 100x20 box with a 60x20 part
        // inside gives 0.6 and passes at 0.5, however large the ROI.
        float ratio = intersectionArea / textBoxArea;
        return ratio >= minInsideRatio;
    }

    /**
     * 简化版本：要求 50% 重叠
     */
    public boolean isInRoi(Rect textBoxPixels, Rect roiRectPixels) {
        return isInRoi(textBoxPixels, roiRectPixels, 0.5f);
    }

    /**
     * 中心点检测（更严格）
     */
    public boolean isCenterInRoi(Rect textBoxPixels, Rect roiRectPixels) {
        if (textBoxPixels == null) return false;

        // Centres are integer midpoints, and Rect.contains treats the right and bottom edges as
        // outside, so a box whose centre lies exactly on the ROI's right edge fails.
        int centerX = textBoxPixels.centerX();
        int centerY = textBoxPixels.centerY();

        return roiRectPixels.contains(centerX, centerY);
    }
}
