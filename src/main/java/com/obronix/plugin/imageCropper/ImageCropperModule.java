/*
 * Lets a uni-app JS call crop an image with uCrop and get the result back through JS callbacks.
 * cropper stores the two callbacks and builds URIs for the source image and for a new, randomly
 * named output file in a cache subfolder. It then converts the JS options with setUCropOptions and
 * starts the crop activity. onActivityResult later reads the stored callbacks and cacheImage, so a
 * second cropper call before the result arrives replaces them. clearCacheDir removes the output
 * files.
 */
package com.obronix.plugin.imageCropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class ImageCropperModule extends UniModule {
    /**
     * Both are set by cropper and read in onActivityResult. confirmCallback also reports a failure
     * to create the cache folder.
     */
    private UniJSCallback confirmCallback, cancelCallback;
    /**
     * Output file of the most recent cropper call; onActivityResult reads its path and size.
     */
    private File cacheImage;

    public static File getCacheDir(Context context) {
        // Subfolder of the app cache directory, shared by cropper output and clearCacheDir.
        return new File(context.getCacheDir(), "cropper_cache");
    }

    public static String getSuffix(JSONObject options) {
        if (options.containsKey("format")) {
            // The value is trimmed and lowercased, so " PNG " gives png. Any other value, or a
            // missing key, falls through to jpeg.
            switch (options.getString("format").trim().toLowerCase()) {
                case "png":
                    return "png";
                case "webp":
                    return "webp";
            }
        }
        return "jpeg";
    }

    public static long getFileSizeFromPath(String filePath) {
        File file = new File(filePath);
        // A missing path or a directory gives -1, which onActivityResult reports as size 0.
        if (file.exists() && file.isFile()) {
            return file.length(); // 获取文件大小（字节）
        } else {
            return -1; // 文件不存在或不是一个普通文件
        }
    }

    public UCrop.Options setUCropOptions(JSONObject options) {
        UCrop.Options ucrop_options = new UCrop.Options();

        // 标题
        String title = "";
        if (options.containsKey("title")) {
            title = options.getString("title");
        }
        ucrop_options.setToolbarTitle(title);
        // 圆形或正方形的剪切区域
        boolean ucrop_circular = false;
        // Circular mode fixes the crop to 1:1, and the ratio option below is skipped while
        // isCircular is true.
        if (options.containsKey("isCircular")) {
            ucrop_circular = options.getBoolean("isCircular");
            // 设置剪切比例为1:1
            ucrop_options.withAspectRatio(1, 1);
        }
        ucrop_options.setCircleDimmedLayer(ucrop_circular);
        // 剪切区域能否旋转
        if (options.containsKey("rotateGesture")) {
            // Gestures change only when rotateGesture is true: the scale tab allows all gestures
            // and the other tabs allow none. Otherwise uCrop's defaults stay.
            if (options.getBoolean("rotateGesture")) {
                ucrop_options.setAllowedGestures(
                        UCropActivity.ALL, // When 'scale'-tab active
                        UCropActivity.NONE, // When 'rotate'-tab active
                        UCropActivity.NONE  // When 'aspect ratio'-tab active
                );
            }
        }
        // 是否能[自由剪切]方块拉伸,锁定比例剪切
        boolean ucrop_lock_ratio = false;
        if (options.containsKey("lockRatio")) {
            ucrop_lock_ratio = options.getBoolean("lockRatio");
        }
        // The crop frame can be dragged freely unless lockRatio is true.
        ucrop_options.setFreeStyleCropEnabled(!ucrop_lock_ratio);
        // 保持固定的比例
        if (options.containsKey("ratio") && !ucrop_circular) {
            // The ratio is width over a height of 1, so ratio 1.5 gives a 1.5:1 crop.
            ucrop_options.withAspectRatio(options.getFloatValue("ratio"), 1);
        }
        // 压缩比例，0.00-1.00，float类型，默认为100.f 不压缩
        int quality = 100;
        if (options.containsKey("quality")) {
            // Quality from 0.0 to 1.0 is scaled to 0 to 100 and truncated, so 0.856 gives 85.
            quality = (int) (options.getFloatValue("quality") * 100);
        }
        ucrop_options.setCompressionQuality(quality);
        // 剪切图片格式 只支持jpeg,png,webp格式
        Bitmap.CompressFormat ucrop_format = Bitmap.CompressFormat.JPEG;
        switch (getSuffix(options)) {
            case "png":
                ucrop_format = Bitmap.CompressFormat.PNG;
                break;
            case "webp":
                ucrop_format = Bitmap.CompressFormat.WEBP;
                break;
        }
        ucrop_options.setCompressionFormat(ucrop_format);
        // 剪切区域网格线，默认为隐藏
        ucrop_options.setShowCropGrid(false);
        //隐藏底部按钮
        ucrop_options.setHideBottomControls(true);
        //锁定比例的圆形剪切模式下隐藏边框
        ucrop_options.setShowCropFrame(!(ucrop_lock_ratio && ucrop_circular));

        // 颜色设置 #1C1C1F 黑样式
        int statusBar = Color.parseColor("#1C1C1F");
        // The same colour with alpha CC, used for the overlay outside the crop area.
        int darkLayer = Color.parseColor("#CC1C1C1F");
        // 顶部栏的字体图标等颜色为白色
        ucrop_options.setStatusBarColor(statusBar);
        ucrop_options.setToolbarColor(statusBar);
        ucrop_options.setRootViewBackgroundColor(statusBar);
        ucrop_options.setToolbarWidgetColor(Color.rgb(255, 255, 255));
        // 剪切框与遮罩颜色
        ucrop_options.setCropFrameColor(Color.rgb(255, 255, 255));
        ucrop_options.setDimmedLayerColor(darkLayer);

        return ucrop_options;
    }

    @UniJSMethod(uiThread = false)
    public void clearCacheDir() {
        File cacheDir = getCacheDir(mUniSDKInstance.getContext());
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            // Deletes each direct entry and then the folder; the delete results are ignored. If
            // listFiles returns null, requireNonNull throws NullPointerException.
            for (File file : Objects.requireNonNull(cacheDir.listFiles())) {
                file.delete(); // 删除目录下的所有文件
            }
            cacheDir.delete(); // 删除空目录
        }
    }

    @UniJSMethod(uiThread = false)
    public void cropper(JSONObject options, UniJSCallback successCallback,
                        UniJSCallback errorCallback) {
        // 确认与取消回调
        this.confirmCallback = successCallback;
        this.cancelCallback = errorCallback;
        // 要剪切的图片
        String originalImagePath = options.getString("imagePath");
        File sourceFile = new File(originalImagePath);
        // The context must be an Activity, because uCrop is started from it and its result comes
        // back to onActivityResult.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Uri source;
        // From Android N the path is exposed as a content URI through FileProvider, with an
        // authority of the package name plus ".fileprovider". Earlier versions use a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = activity.getPackageName() + ".fileprovider";
            source = FileProvider.getUriForFile(mUniSDKInstance.getContext(),
                    authority, sourceFile);
        } else {
            source = Uri.fromFile(sourceFile);
        }
        File cacheDir = getCacheDir(mUniSDKInstance.getContext());
        if (!cacheDir.exists()) {
            // If the folder cannot be created, the error goes to the success callback with status
            // 400, and uCrop is never started.
            if (!cacheDir.mkdirs()) {
                // 创建目录失败处理
                JSONObject error = new JSONObject();
                error.put("status", 400);
                error.put("data", "");
                error.put("msg", "Failed to create cache folder");
                confirmCallback.invoke(error);
                return;
            }
        }
        String suffix = getSuffix(options);
        // A random UUID gives each crop its own file, for example cache_<uuid>.png, so earlier
        // results are not overwritten.
        String cacheName = UUID.randomUUID().toString();
        cacheImage = new File(cacheDir, "cache_" + cacheName + "." + suffix);
        Uri destinationUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = activity.getPackageName() + ".fileprovider";
            destinationUri = FileProvider.getUriForFile(mUniSDKInstance.getContext(),
                    authority, cacheImage);
        } else {
            destinationUri = Uri.fromFile(cacheImage);
        }
        UCrop.Options ucrop_options = setUCropOptions(options);
        UCrop ucrop = UCrop.of(source, destinationUri);
        ucrop.withOptions(ucrop_options);
        // uCrop runs in its own activity. Its result arrives later in onActivityResult with
        // UCrop.REQUEST_CROP.
        ucrop.start(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject res = new JSONObject();
        // Every result code except RESULT_ERROR enters this branch, including cancel. A cancelled
        // crop has no output URI and takes the 400 branch below.
        if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) {
            // 用户取消剪切时没有返回数据
            Uri resultUri = data != null ? UCrop.getOutput(data) : null;
            if (resultUri != null) {
                JSONObject result = new JSONObject();
                // 剪切后图片路径,File格式
                result.put("fileURL", "file://" + cacheImage.getPath());
                // 剪切后图片路径,Uri格式
                result.put("filePath", resultUri.toString());
                // 图片文件大小
                long length = getFileSizeFromPath(cacheImage.getPath());
                // If the output file is missing, size is reported as 0.
                if (length != -1) {
                    result.put("size", length);
                } else {
                    result.put("size", 0);
                }
                // 剪切后图片宽度
                result.put("width", UCrop.getOutputImageWidth(data));
                // 剪切后图片高度
                result.put("height", UCrop.getOutputImageHeight(data));

                res.put("status", 200);
                res.put("data", result);
                res.put("msg", "success");
                confirmCallback.invoke(res);
            } else {
                res.put("status", 400);
                res.put("data", "");
                res.put("msg", "Image cropping failed");
                cancelCallback.invoke(res);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // 剪切失败
            Throwable cropError = UCrop.getError(data);
            res.put("status", 400);
            res.put("data", "");
            res.put("msg", cropError.toString());
            cancelCallback.invoke(res);
        }
    }
}
