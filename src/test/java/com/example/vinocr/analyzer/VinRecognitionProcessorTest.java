/*
 * Feeds recognized text straight to VinRecognitionProcessor and checks when it confirms a VIN.
 * Live frames with a valid check digit are taken at once, and others only after repeated sightings
 * within a time window. Near-miss readings merge, reset forgets everything, and a single image
 * corrects look-alike characters and lists its candidates.
 */
package com.example.vinocr.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.vinocr.model.VinResult;
import com.google.mlkit.vision.text.TextOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

// Instrumented so that the processor's System.currentTimeMillis reads Robolectric's clock.
@Config(instrumentedPackages = "com.example.vinocr.analyzer")
@RunWith(RobolectricTestRunner.class)
public class VinRecognitionProcessorTest {

    private static final String VALID = "1HGCM82633A004352";
    /**
     * Same as VALID except the ninth character is 4, so its check digit fails.
     */
    private static final String NO_CHECK_DIGIT = "1HGCM82643A004352";

    private final VinRecognitionProcessor processor = new VinRecognitionProcessor();

    private VinResult frame(String... lines) {
        // One block per argument is passed as a live frame, with null as the second argument.
        return processor.processForRealtime(TextOf.blocks(lines), null);
    }

    private static void wait(int ms) {
        // Moves the main looper clock forward by ms, running any tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void liveCheckDigitValidVinIsConfirmedOnFirstSighting() {
        VinResult result = frame("VIN: " + VALID);
        assertEquals(VALID, result.getVin());
        assertTrue(result.isCheckDigitValid());
        assertTrue(processor.lastFrameHadCandidate());
    }

    @Test
    public void liveVinWithoutCheckDigitNeedsTwoSightingsAndThreeHundredMs() {
        // Trace: seen at 0 ms, again at 100 ms is still too soon, and the third sighting at 300 ms
        // is confirmed though its check digit stays invalid.
        assertNull(frame(NO_CHECK_DIGIT));
        wait(100);
        assertNull(frame(NO_CHECK_DIGIT));
        wait(200);
        VinResult result = frame(NO_CHECK_DIGIT);
        assertEquals(NO_CHECK_DIGIT, result.getVin());
        assertFalse(result.isCheckDigitValid());

        assertNull(frame("no text here"));
        assertFalse(processor.lastFrameHadCandidate());
    }

    @Test
    public void liveCandidateSeenLongAgoStartsOver() {
        assertNull(frame(NO_CHECK_DIGIT));
        // A 4.5 s gap drops the earlier sighting, so the next reading counts as the first again.
        wait(4500);
        assertNull(frame(NO_CHECK_DIGIT));
    }

    @Test
    public void liveNearMissReadingsMergeIntoOneCandidate() {
        assertNull(frame(NO_CHECK_DIGIT));
        wait(300);
        // This reading differs from NO_CHECK_DIGIT only in its last character. It counts as a
        // second sighting 300 ms after the first and confirms the candidate under the earlier
        // reading.
        VinResult merged = frame("1HGCM82643A004353");
        assertEquals(Collections.singletonList(NO_CHECK_DIGIT), merged.getCandidates());

        // A reading one character away with a valid check digit replaces the merged candidate.
        VinResult corrected = frame(VALID);
        assertEquals(VALID, corrected.getVin());
        assertEquals(Collections.singletonList(VALID), corrected.getCandidates());

        processor.reset();
        assertNull(frame(NO_CHECK_DIGIT));
    }

    @Test
    public void singleImageCorrectsLookAlikesAndListsEachCandidateOnce() {
        // The spaced reading with O for 0 becomes VALID once the space is dropped and O is read as
        // 0. VALID appears again in the second block but is listed once, in first-seen order.
        VinResult result = processor.processForImage(TextOf.blocks("VIN: 1HGCM8263 3A0O4352", VALID + "\n1M8GDM9AXKP042788"));
        assertEquals(VALID, result.getVin());
        assertEquals(0.9f, result.getConfidence(), 0.001f);
        assertEquals(Arrays.asList(VALID, "1M8GDM9AXKP042788"), result.getCandidates());

        assertNull(processor.processForImage(TextOf.blocks("HELLO", "12345")));
    }
}
