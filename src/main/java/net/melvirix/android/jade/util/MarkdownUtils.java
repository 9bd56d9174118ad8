package net.melvirix.android.jade.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.TextView;

import io.noties.markwon.Markwon;

/**
 * Renders the Markdown of the experiences' texts with Markwon.
 */
public final class MarkdownUtils {

    /**
     * Markwon only reads the display density from its context: titles rendered without a view
     * use the system's.
     */
    private static final Context SYSTEM_CONTEXT = new ContextWrapper(null) {
        @Override
        public Resources getResources() {
            return Resources.getSystem();
        }
    };

    private static Markwon sMarkwon;

    private MarkdownUtils() {
    }

    private static synchronized Markwon markwon() {
        if (sMarkwon == null) {
            sMarkwon = Markwon.create(SYSTEM_CONTEXT);
        }
        return sMarkwon;
    }

    /**
     * Shows the rendered markdown in the text view (an empty text for {@code null}); links are
     * clickable.
     */
    public static void applyMarkdown(TextView textView, String markdown) {
        if (textView == null) {
            return;
        }
        markwon().setMarkdown(textView, markdown == null ? "" : markdown);
    }

    public static CharSequence parseMarkdownToSpan(String markdown) {
        return markdown == null ? null : markwon().toMarkdown(markdown);
    }
}
