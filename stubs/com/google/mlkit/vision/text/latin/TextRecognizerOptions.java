/*
 * Stand-in for ML Kit's Latin text recognizer options (the engine is native code for Android
 * devices and cannot run here): the one default that the code asks for.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
