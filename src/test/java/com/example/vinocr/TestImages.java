/*
 * Builds the bitmaps the tests feed to recognition and writes them to files in a chosen format.
 */
package com.example.vinocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Images made at run time: text printed dark on light in a plain font. */
public final class TestImages {

    private TestImages() {
    }

    public static Bitmap text(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(48);
        // The text is drawn at x 40, so adding 80 to its measured width leaves a 40-pixel margin
        // on each side; the 140-pixel height with baseline 88 keeps the 48-pixel glyphs clear of
        // the edges.
        int width = (int) paint.measureText(text) + 80;
        Bitmap bitmap = Bitmap.createBitmap(width, 140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, 40, 88, paint);
        return bitmap;
    }

    public static File save(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 only affects JPEG; PNG output is lossless and ignores it. The same file
            // is returned so calls can chain.
            bitmap.compress(format, 90, out);
        }
        return file;
    }
}
