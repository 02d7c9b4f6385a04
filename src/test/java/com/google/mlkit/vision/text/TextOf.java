package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

/** Recognized text as the recognizer hands it on: one block per argument, one line per row. */
public final class TextOf {

    private TextOf() {
    }

    public static Text blocks(String... blocks) {
        List<Text.TextBlock> result = new ArrayList<>();
        for (String block : blocks) {
            List<Text.Line> lines = new ArrayList<>();
            for (String line : block.split("\n")) {
                lines.add(new Text.Line(line));
            }
            result.add(new Text.TextBlock(lines));
        }
        return new Text(result);
    }
}
