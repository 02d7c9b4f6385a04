/*
 * Drives the camera scan screen opened by startScan, passing frames built in memory straight to
 * the screen's own analyzer. The tests check the reply for a recognized VIN, for back and for
 * timeout, and how manual mode handles the editor's result. Reflection reaches the screen's
 * private analyzer field and its onActivityResult, and dynamic proxies stand in for the CameraX
 * interfaces a frame needs.
 */
package com.example.vinocr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.view.View;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.alibaba.fastjson.JSONObject;
import com.example.vinocr.R;
import com.example.vinocr.TestImages;
import com.example.vinocr.analyzer.VinAnalyzer;
import com.example.vinocr.host.UniHost;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VinScanActivityTest {

    private static final String VIN = "1HGCM82633A004352";

    private UniHost host;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        module = host.module("VinScanner");
    }

    /**
     * The scanTimeout option is passed as given. 300 ms lets the screen start before the topmost
     * VinScanActivity is returned, which may be null if it has not appeared.
     */
    private VinScanActivity startScan(int scanTimeout) throws Exception {
        JSONObject options = new JSONObject();
        options.put("scanTimeout", scanTimeout);
        host.call(module, "startScan", options);
        host.runFor(300);
        return host.top(VinScanActivity.class);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A camera frame in YUV_420_888: the VIN printed on a white 640x480 frame, grey chroma. */
    private static ImageProxy frame() {
        // The luma plane copies the red channel of the black-on-white text, which for grey pixels
        // equals their brightness, and fills everything outside the text with white 255.
        Bitmap text = TestImages.text(VIN);
        int width = 640;
        int height = 480;
        ByteBuffer y = ByteBuffer.allocate(width * height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The text is centred: for the 140-pixel-high text the vertical offset is (480 -
                // 140) / 2 = 170, so rows 170 to 309 come from the bitmap.
                int x = col - (width - text.getWidth()) / 2;
                int yy = row - (height - text.getHeight()) / 2;
                boolean inside = x >= 0 && yy >= 0 && x < text.getWidth() && yy < text.getHeight();
                y.put((byte) (inside ? Color.red(text.getPixel(x, yy)) : 255));
            }
        }
        // Each chroma plane is a quarter of the luma size, 320 x 240 = 76800 bytes, matching
        // half-width row strides of 320 and a pixel stride of 1.
        ByteBuffer[] buffers = {y, chroma(width * height / 4), chroma(width * height / 4)};
        int[] strides = {width, width / 2, width / 2};
        Image.Plane[] planes = new Image.Plane[3];
        ImageProxy.PlaneProxy[] planeProxies = new ImageProxy.PlaneProxy[3];
        for (int i = 0; i < 3; i++) {
            ByteBuffer buffer = buffers[i];
            int stride = strides[i];
            // The same buffers back both the Image planes and the ImageProxy planes, so either
            // view of the frame reads identical data.
            planes[i] = new Image.Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
            planeProxies[i] = proxy(ImageProxy.PlaneProxy.class, "getRowStride", stride, "getPixelStride", 1, "getBuffer", buffer);
        }
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        // getTimestamp answers 0L, not 0, because a proxy's returned value must fit the method's
        // long return type when unboxed.
        ImageInfo info = proxy(ImageInfo.class, "getRotationDegrees", 0, "getTimestamp", 0L);
        return proxy(ImageProxy.class, "getImage", image, "getWidth", width, "getHeight", height,
                "getFormat", ImageFormat.YUV_420_888, "getPlanes", planeProxies, "getImageInfo", info);
    }

    private static ByteBuffer chroma(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            // 128 is the neutral chroma value, so the frame carries no colour.
            buffer.put((byte) 128);
        }
        return buffer;
    }

    /** An interface whose named methods answer the given values; the rest do nothing. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object... answers) {
        // Answers are read as name, value pairs, and the first pair whose name matches the called
        // method wins. Other methods return null, which suits void methods such as close but would
        // throw for an unlisted method returning a primitive.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    return answers[i + 1];
                }
            }
            return null;
        });
    }

    @Test
    public void cameraFramesOfVinAnswerItAndCloseScanner() throws Exception {
        VinScanActivity scan = startScan(0);
        assertNotNull(scan);
        VinAnalyzer analyzer = (VinAnalyzer) field(scan, "vinAnalyzer");
        // Up to 60 frames are fed 200 ms apart, about 12 s, stopping once any reply is queued.
        for (int i = 0; i < 60 && host.replies.isEmpty(); i++) {
            analyzer.analyze(frame());
            host.runFor(200);
        }
        JSONObject reply = (JSONObject) host.awaitReply(100);
        assertTrue(reply.getBoolean("success"));
        assertEquals(VIN, reply.getString("vin"));
        // Successful recognition both answers and finishes the scan screen.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void backAndTimeoutAnswerWithTheirMessages() throws Exception {
        startScan(0);
        // 返回 (back) answers 用户取消 (user cancelled); a 500 ms scan timeout then answers 扫描超时 (scan
        // timed out) within the 3 s wait.
        assertTrue(host.tap("返回"));
        JSONObject cancel = (JSONObject) host.awaitReply(1000);
        assertFalse(cancel.getBoolean("success"));
        assertEquals("用户取消", cancel.getString("message"));

        startScan(500);
        JSONObject timeout = (JSONObject) host.awaitReply(3000);
        assertFalse(timeout.getBoolean("success"));
        assertEquals("扫描超时，未识别到VIN码", timeout.getString("message"));
    }

    @Test
    public void manualModeAnswersEditorResultOrReturnsToAutoScan() throws Exception {
        VinScanActivity scan = startScan(0);
        // 切换手动拍照 (switch to manual capture) shows the shutter button.
        assertTrue(host.tap("切换手动拍照"));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.btnShutter).getVisibility());
        // onActivityResult is not public, so it is called by reflection with request code 1001.
        Method onActivityResult = VinScanActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);

        // A cancelled editor result returns the screen to auto scan and hides the shutter, so
        // manual mode is switched on again before the second result.
        onActivityResult.invoke(scan, 1001, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, scan.findViewById(R.id.btnShutter).getVisibility());
        assertTrue(host.tap("切换手动拍照"));

        // An OK result carries the VIN and its flags as extras; they become the scan's reply and
        // the screen finishes.
        Intent edited = new Intent().putExtra("vin", VIN).putExtra("confidence", 0.9f)
                .putExtra("isValid", true).putExtra("checkDigitValid", true);
        onActivityResult.invoke(scan, 1001, Activity.RESULT_OK, edited);
        JSONObject reply = (JSONObject) host.awaitReply(1000);
        assertTrue(reply.getBoolean("success"));
        assertEquals(VIN, reply.getString("vin"));
        assertTrue(scan.isFinishing());
    }
}
