/*
 * Stand-in for ML Kit's text recognizer (its engine is native code for Android devices and cannot
 * run here). It hands the image to Debian's tesseract-ocr: the pixels of the bitmap, or the Y plane
 * of a YUV camera frame, are turned by the image's rotation, written as a greyscale PGM file and
 * read by the tesseract command (upright lines only) off the main thread. Tesseract's paragraphs become text blocks and
 * its lines become lines. The Task fails when tesseract fails.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        Thread worker = new Thread(() -> {
            try {
                source.setResult(recognize(image));
            } catch (Exception e) {
                source.setException(e);
            }
        }, "tesseract");
        worker.setDaemon(true);
        worker.start();
        return source.getTask();
    }

    public void close() {
        // Each recognition runs its own tesseract process, so nothing stays open.
    }

    private static Text recognize(InputImage image) throws IOException, InterruptedException {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            bitmap = yPlaneToBitmap(image.getMediaImage());
        }
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File pgm = File.createTempFile("ocr", ".pgm");
        try {
            writePgm(bitmap, pgm);
            return parse(runTesseract(pgm));
        } finally {
            pgm.delete();
        }
    }

    private static Bitmap yPlaneToBitmap(Image mediaImage) {
        Image.Plane plane = mediaImage.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = mediaImage.getWidth();
        int height = mediaImage.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
                pixels[y * width + x] = Color.rgb(luma, luma, luma);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void writePgm(Bitmap bitmap, File file) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = Color.alpha(p);
            // Transparent pixels are shown on white, as on a page.
            int luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            grey[i] = (byte) ((luma * alpha + 255 * (255 - alpha)) / 255);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(grey);
        }
    }

    private static String runTesseract(File input) throws IOException, InterruptedException {
        // Page segmentation 4 reads horizontal lines only: like ML Kit, text is read upright in the
        // image's given rotation, and a sideways label is not.
        Process process = new ProcessBuilder("tesseract", input.getPath(), "stdout", "--psm", "4")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IOException("tesseract exited with " + exit);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private static Text parse(String output) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        for (String raw : (output + "\n").split("\n", -1)) {
            String line = raw.trim();
            if (!line.isEmpty()) {
                lines.add(new Text.Line(line));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        return new Text(blocks);
    }
}
