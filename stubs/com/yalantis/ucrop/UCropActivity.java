/*
 * Small replacement for uCrop's crop screen: it shows the source image with a confirm and a cancel
 * button. Confirm crops the largest centred area of the requested aspect ratio (the whole image
 * when none is given), writes it in the requested format and quality to the output URI and
 * returns RESULT_OK with the output URI, width and height; cancel returns RESULT_CANCELED; a source
 * that cannot be read returns UCrop.RESULT_ERROR with the error.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    public static final int NONE = 0;
    public static final int ALL = 3;

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(
                getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
            source = BitmapFactory.decodeStream(in);
            if (source == null) {
                throw new IOException("无法解码图片");
            }
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
            finish();
            return;
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(source);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(cancel);
        layout.addView(confirm);
        setContentView(layout);
    }

    private void crop() {
        Intent request = getIntent();
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        int width = source.getWidth();
        int height = source.getHeight();
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if (width > height * ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source,
                (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        String formatName = request.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName != null
                ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(format, request.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90), out);
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, width)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, height));
        finish();
    }
}
