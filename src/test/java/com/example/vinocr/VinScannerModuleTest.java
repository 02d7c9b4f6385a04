/*
 * Calls the VinScanner module's methods through the host and checks the JSON each one answers.
 * This covers VIN validation with its parts and check digit, and recognition from a file URI, a
 * content URI and Base64 text, including each failure message. It also covers warm-up as reported
 * by testPlugin, and the image recognizer used directly off the main thread.
 */
package com.example.vinocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.example.vinocr.analyzer.ImageVinRecognizer;
import com.example.vinocr.host.UniHost;
import com.example.vinocr.model.VinResult;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VinScannerModuleTest {

    /**
     * Both VINs pass the check digit; VIN_X's check digit is X, standing for a remainder of 10.
     */
    private static final String VIN = "1HGCM82633A004352";
    private static final String VIN_X = "1M8GDM9AXKP042788";

    private UniHost host;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        module = host.module("VinScanner");
    }

    /**
     * Sends one module call and waits up to 20 s for its JSON reply.
     */
    private JSONObject reply(String method, Object... args) throws Exception {
        host.call(module, method, args);
        return (JSONObject) host.awaitReply(20000);
    }

    private File file(String name) {
        return new File(host.getHost().getCacheDir(), name);
    }

    @Test
    public void validateVinReportsFormatCheckDigitAndParts() throws Exception {
        // Lowercase input is answered upper-cased. The parts are characters 1-3 (WMI), 4-9 (VDS,
        // which ends with the check digit 3) and 10-17 (VIS).
        JSONObject valid = reply("validateVin", VIN.toLowerCase());
        assertEquals(VIN, valid.getString("vin"));
        assertTrue(valid.getBoolean("isValidFormat"));
        assertTrue(valid.getBoolean("isCheckDigitValid"));
        assertEquals("1HG", valid.getString("wmi"));
        assertEquals("CM8263", valid.getString("vds"));
        assertEquals("3A004352", valid.getString("vis"));
        assertEquals("3", valid.getString("correctCheckDigit"));

        // Only the ninth character differs (4 instead of 3), so the format holds while the check
        // digit fails, and the expected digit is still reported as 3.
        JSONObject wrongDigit = reply("validateVin", "1HGCM82643A004352");
        assertTrue(wrongDigit.getBoolean("isValidFormat"));
        assertFalse(wrongDigit.getBoolean("isCheckDigitValid"));
        assertEquals("3", wrongDigit.getString("correctCheckDigit"));

        // An empty VIN is answered without throwing, and its reply has no expected check digit
        // key.
        JSONObject empty = reply("validateVin", "");
        assertFalse(empty.getBoolean("isValidFormat"));
        assertFalse(empty.getBoolean("isCheckDigitValid"));
        assertFalse(empty.containsKey("correctCheckDigit"));
    }

    @Test
    public void recognizeFromImageReadsPngFileAndJpegContentUri() throws Exception {
        File png = TestImages.save(TestImages.text(VIN), file("vin.png"), Bitmap.CompressFormat.PNG);
        // A file URI to a PNG; the reply carries validity flags, confidence 0.9 and the single
        // candidate found.
        JSONObject fromPng = reply("recognizeFromImage", Uri.fromFile(png).toString());
        assertTrue(fromPng.getBoolean("success"));
        assertEquals(VIN, fromPng.getString("vin"));
        assertTrue(fromPng.getBoolean("isValid"));
        assertTrue(fromPng.getBoolean("checkDigitValid"));
        assertEquals(0.9f, fromPng.getFloatValue("confidence"), 0.001f);
        assertEquals(Collections.singletonList(VIN), fromPng.getJSONArray("candidates"));

        File jpeg = TestImages.save(TestImages.text(VIN_X), file("vin.jpg"), Bitmap.CompressFormat.JPEG);
        // The JPEG is served as a content URI through the app's file provider authority. The whole
        // reply is the assertion message, so a miss shows what was read.
        Uri content = FileProvider.getUriForFile(host.getHost(), "com.example.vinocr.fileprovider", jpeg);
        JSONObject fromJpeg = reply("recognizeFromImage", content.toString());
        assertEquals(fromJpeg.toString(), VIN_X, fromJpeg.getString("vin"));
    }

    @Test
    public void recognizeFromImageAnswersEachFailure() throws Exception {
        File noVin = TestImages.save(TestImages.text("HELLO WORLD"), file("text.png"), Bitmap.CompressFormat.PNG);
        // Readable text with no VIN answers 未识别到VIN码 (no VIN recognized).
        assertEquals("未识别到VIN码", reply("recognizeFromImage", Uri.fromFile(noVin).toString()).getString("message"));

        // A missing file fails with the 识别失败 (recognition failed) prefix followed by a detail,
        // while bytes that are not an image give 图片解码失败 (image decode failed).
        JSONObject missing = reply("recognizeFromImage", Uri.fromFile(file("missing.png")).toString());
        assertFalse(missing.getBoolean("success"));
        assertTrue(missing.getString("message").startsWith("识别失败: "));

        File notImage = file("note.txt");
        Files.write(notImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        assertEquals("图片解码失败", reply("recognizeFromImage", Uri.fromFile(notImage).toString()).getString("message"));
    }

    @Test
    public void recognizeBase64ReadsPlainAndDataUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        TestImages.text(VIN).compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 on one line. The same payload is sent bare and with a data URL
        // prefix, and both must yield the VIN.
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        assertEquals(VIN, reply("recognizeBase64", base64).getString("vin"));
        assertEquals(VIN, reply("recognizeBase64", "data:image/png;base64," + base64).getString("vin"));

        // Text that is not Base64 fails with the same recognition-failed prefix as a missing file.
        JSONObject malformed = reply("recognizeBase64", "@@not base64@@");
        assertFalse(malformed.getBoolean("success"));
        assertTrue(malformed.getString("message").startsWith("识别失败: "));
    }

    @Test
    public void warmUpRecognizesSoThatTestPluginReportsWarmedUp() throws Exception {
        host.call(module, "warmUp");
        // The 3 s run gives warm-up time to finish before testPlugin reports warmedUp.
        host.runFor(3000);
        JSONObject reply = reply("testPlugin");
        assertTrue(reply.getBoolean("success"));
        assertEquals("VinScanner 插件已加载", reply.getString("message"));
        assertEquals("2.0.0", reply.getString("version"));
        assertTrue(reply.getBoolean("warmedUp"));
    }

    @Test
    public void imageRecognizerReadsBitmapOnBackgroundThread() throws Exception {
        ImageVinRecognizer recognizer = new ImageVinRecognizer();
        AtomicReference<VinResult> found = new AtomicReference<>();
        AtomicReference<VinResult> blank = new AtomicReference<>();
        // Both reads run on a separate thread while the test keeps advancing the host in 100 ms
        // steps instead of joining it; a bitmap without a VIN gives null rather than a result.
        Thread worker = new Thread(() -> {
            found.set(recognizer.recognizeFromBitmap(TestImages.text(VIN_X), 0));
            blank.set(recognizer.recognizeFromBitmap(TestImages.text("NO NUMBER HERE"), 0));
        });
        worker.start();
        while (worker.isAlive()) {
            host.runFor(100);
        }
        assertEquals(VIN_X, found.get().getVin());
        assertNull(blank.get());
    }
}
