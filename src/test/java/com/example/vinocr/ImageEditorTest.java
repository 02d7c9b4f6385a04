/*
 * Drives the image editor screen end to end through the host. A PNG of a printed VIN is written to
 * the cache, openImageEditor is called with its file URI, and the tests tap the screen's labelled
 * buttons and read the reply. Recognition must answer and close the editor. A failed read must
 * keep the editor open for a quarter turn and a retry. Back, an unreadable image, a late
 * recognition or an activity recreate must each answer at most once and never answer a later
 * request.
 */
package com.example.vinocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.vinocr.activity.ImageEditActivity;
import com.example.vinocr.host.UniHost;
import com.example.vinocr.view.CropImageView;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorTest {

    /**
     * A 17-character VIN whose ninth character, 3, is its correct check digit.
     */
    private static final String VIN = "1HGCM82633A004352";

    private UniHost host;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        module = host.module("VinScanner");
    }

    private ImageEditActivity open(Bitmap bitmap) throws Exception {
        // Every open writes to the same edit.png, which the recognition-after-back test reopens by
        // name.
        File file = TestImages.save(bitmap, new File(host.getHost().getCacheDir(), "edit.png"), Bitmap.CompressFormat.PNG);
        host.call(module, "openImageEditor", Uri.fromFile(file).toString());
        return loaded();
    }

    private ImageEditActivity loaded() {
        ImageEditActivity editor = null;
        // Polls in up to 100 steps of 100 ms, about 10 s, until the top editor exists and its crop
        // view has a bitmap to show; past that it returns whatever it last found, possibly null or
        // an editor still loading.
        for (int i = 0; i < 100 && (editor == null || ((CropImageView) editor.findViewById(R.id.cropImageView)).getDisplayBitmap() == null); i++) {
            host.runFor(100);
            editor = host.top(ImageEditActivity.class);
        }
        return editor;
    }

    private Object recognize() {
        // Taps the button labelled 识别 (recognize) and waits up to 20 s; a null result means the
        // request got no answer in that time.
        assertTrue(host.tap("识别"));
        return host.awaitReply(20000);
    }

    @Test
    public void recognizeAnswersVinAndClosesEditor() throws Exception {
        ImageEditActivity editor = open(TestImages.text(VIN));
        assertNotNull(editor);
        JSONObject reply = (JSONObject) recognize();
        assertTrue(reply.getBoolean("success"));
        assertEquals(VIN, reply.getString("vin"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void sidewaysImageIsReadAfterOneQuarterTurn() throws Exception {
        Bitmap text = TestImages.text(VIN);
        Matrix clockwise = new Matrix();
        clockwise.postRotate(90);
        // The result is the text turned 90 degrees clockwise, with width and height swapped; the
        // true flag filters the rotated pixels.
        ImageEditActivity editor = open(Bitmap.createBitmap(text, 0, 0, text.getWidth(), text.getHeight(), clockwise, true));

        // Sideways text yields no VIN and no reply; the editor instead shows the not-recognized
        // text in its result card and stays open for another try.
        assertNull(recognize());
        TextView vinValue = editor.findViewById(R.id.tvVinValue);
        assertEquals("未识别到VIN码", vinValue.getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.resultCard).getVisibility());
        assertFalse(editor.isFinishing());

        // Turning left 90 degrees undoes the clockwise turn and hides the old result card, and the
        // retry then answers the VIN.
        assertTrue(host.tap("左转90°"));
        assertEquals(View.GONE, editor.findViewById(R.id.resultCard).getVisibility());
        assertEquals(VIN, ((JSONObject) recognize()).getString("vin"));
    }

    @Test
    public void backAndUnreadableImageAnswerUserCancel() throws Exception {
        open(TestImages.text(VIN));
        assertTrue(host.tap("返回"));
        JSONObject back = (JSONObject) host.awaitReply(2000);
        assertFalse(back.getBoolean("success"));
        assertEquals("用户取消", back.getString("message"));

        // A path that cannot be loaded gets the same cancel message, and the 500 ms wait after it
        // checks that the answer comes only once.
        host.call(module, "openImageEditor", "file:///no/such/image.png");
        assertEquals("用户取消", ((JSONObject) host.awaitReply(3000)).getString("message"));
        assertNull(host.awaitReply(500));
    }

    @Test
    public void closedEditorAnswersOneCancelAndLeavesTheNextRequestOpen() throws Exception {
        File file = TestImages.save(TestImages.text(VIN), new File(host.getHost().getCacheDir(), "edit.png"), Bitmap.CompressFormat.PNG);
        String uri = Uri.fromFile(file).toString();

        // Back before the delayed image load, then a new request before the old screen is destroyed.
        host.call(module, "openImageEditor", uri);
        host.runFor(100);
        assertTrue(host.tap("返回"));
        // The cancel reply is already queued, so a zero wait is enough; the second request must
        // then stay unanswered for 1.5 s, showing the old screen's teardown did not answer it.
        assertEquals("用户取消", ((JSONObject) host.awaitReply(0)).getString("message"));
        host.call(module, "openImageEditor", uri);
        assertNull(host.awaitReply(1500));

        // System back, the same way.
        host.top(ImageEditActivity.class).onBackPressed();
        assertEquals("用户取消", ((JSONObject) host.awaitReply(0)).getString("message"));
        host.call(module, "openImageEditor", uri);
        assertNull(host.awaitReply(1500));
    }

    @Test
    public void recognitionEndingAfterBackDoesNotAnswerTheNextRequest() throws Exception {
        ImageEditActivity editor = open(TestImages.text(VIN));
        assertTrue(host.tap("识别"));
        // Back follows the recognize tap at once, so the cancel goes out while recognition may
        // still be running.
        editor.onBackPressed();
        assertEquals("用户取消", ((JSONObject) host.awaitReply(0)).getString("message"));
        host.runFor(100);

        host.call(module, "openImageEditor", Uri.fromFile(new File(host.getHost().getCacheDir(), "edit.png")).toString());
        // The old editor's executor is read by reflection and given up to 300 steps of 100 ms,
        // about 30 s, to finish, so any late result is out before the final check that the new
        // request got no answer.
        Field executor = ImageEditActivity.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        ExecutorService recognition = (ExecutorService) executor.get(editor);
        for (int i = 0; i < 300 && !recognition.isTerminated(); i++) {
            host.runFor(100);
        }
        assertTrue(recognition.isTerminated());
        assertNull(host.awaitReply(500));
    }

    @Test
    public void rotatedEditorKeepsTheRequest() throws Exception {
        // recreate rebuilds the activity as a configuration change would; the new instance must
        // neither answer on its own nor lose the request, since recognition still answers the VIN.
        open(TestImages.text(VIN)).recreate();
        assertNotNull(loaded());
        assertNull(host.awaitReply(0));
        assertEquals(VIN, ((JSONObject) recognize()).getString("vin"));
    }
}
