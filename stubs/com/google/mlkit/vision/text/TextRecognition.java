/*
 * Stand-in for ML Kit's text recognition entry point (the engine is native code for Android
 * devices and cannot run here): hands out a TextRecognizer that runs Debian's tesseract-ocr.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
