/*
 * Stand-in for ML Kit's recognized text (the engine is native code for Android devices and cannot
 * run here): blocks of lines in reading order, as TextRecognizer builds them from tesseract's
 * output.
 */
package com.google.mlkit.vision.text;

import java.util.List;

public class Text {

    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
