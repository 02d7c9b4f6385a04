/*
 * Runs the ImageCropper module's cropper call on a 400 x 300 solid blue PNG and taps the screen's
 * confirm or cancel button. Confirm must produce a 300 x 300 file in the chosen format under
 * cropper_cache, reachable as both a content URI and a file URL. Cancel must answer status 400,
 * and clearCacheDir then deletes the directory.
 */
package com.obronix.plugin.imageCropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.example.vinocr.TestImages;
import com.example.vinocr.host.UniHost;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageCropperModuleTest {

    private UniHost host;
    private UniModule module;
    private File image;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        module = host.module("ImageCropper");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        image = TestImages.save(bitmap, new File(host.getHost().getCacheDir(), "photo.png"), Bitmap.CompressFormat.PNG);
    }

    private JSONObject crop(String options, String button) throws Exception {
        JSONObject json = JSONObject.parseObject(options);
        // The image is given as a plain path, not a URI, merged into the test's own options.
        json.put("imagePath", image.getPath());
        host.call(module, "cropper", json);
        host.runFor(300);
        assertTrue(host.tap(button));
        return (JSONObject) host.awaitReply(5000);
    }

    private static void assertCropped(JSONObject reply, String suffix, String mime) {
        assertEquals(200, reply.getIntValue("status"));
        JSONObject data = reply.getJSONObject("data");
        // Ratio 1 on a 400 x 300 image gives a 300 x 300 square, the largest that fits the height.
        assertEquals(300, data.getIntValue("width"));
        assertEquals(300, data.getIntValue("height"));
        assertTrue(data.getString("filePath").startsWith("content://com.example.vinocr.fileprovider/"));
        File file = new File(data.getString("fileURL").substring("file://".length()));
        assertEquals("cropper_cache", file.getParentFile().getName());
        assertTrue(file.getName().endsWith(suffix));
        assertEquals(file.length(), data.getLongValue("size"));
        // inJustDecodeBounds reads only the header, giving size and MIME type without decoding
        // pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(300, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        assertEquals(mime, bounds.outMimeType);
    }

    @Test
    public void cropperCutsCentredSquareInChosenFormatAndClearCacheDirRemovesIt() throws Exception {
        // 确定 (confirm) with format png yields a .png file.
        assertCropped(crop("{\"format\":\"png\",\"ratio\":1}", "确定"), ".png", "image/png");
        // With no format given, quality 0.8 yields a JPEG saved with a .jpeg suffix.
        assertCropped(crop("{\"quality\":0.8,\"ratio\":1,\"lockRatio\":true}", "确定"), ".jpeg", "image/jpeg");

        File cacheDir = ImageCropperModule.getCacheDir(host.getHost());
        assertTrue(cacheDir.isDirectory());
        // clearCacheDir removes the directory itself, not just its files.
        host.call(module, "clearCacheDir");
        assertFalse(cacheDir.exists());
    }

    @Test
    public void cancelAnswersImageCroppingFailed() throws Exception {
        // 取消 (cancel) answers status 400 with a cropping-failed message rather than a user-cancel
        // one.
        JSONObject reply = crop("{\"ratio\":1}", "取消");
        assertEquals(400, reply.getIntValue("status"));
        assertEquals("Image cropping failed", reply.getString("msg"));
    }
}
