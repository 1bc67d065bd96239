package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.font.msdf.MsdfFont;

/**
 * Text layout for toast messages.
 */
final class ToastText {

    private ToastText() {
    }

    /** Word-wraps {@code text} to {@code maxWidth}, keeping at most {@code maxLines}; a cut ends in an ellipsis. */
    static List<String> wrap(MsdfFont font, String text, float size, float maxWidth, int maxLines) {
        List<String> lines = font.wrap(text, size, maxWidth);
        List<String> kept = new ArrayList<>();
        // If maxLines is zero or less, the result is empty.
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            String line = lines.get(i);
            // The last kept line runs on into the dropped text, so the truncation always shows.
            if (i == maxLines - 1 && lines.size() > maxLines) line += " " + lines.get(i + 1);
            kept.add(font.truncate(line, size, maxWidth));
        }
        return kept;
    }
}
