/*
 * Checks that applyMarkdown sets a TextView's text to rendered Markdown, with the markup
 * characters gone and the emphasis and link spans over the right words. It also checks that
 * parseMarkdownToSpan renders a title without a view.
 */
package net.melvirix.android.jade.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import io.noties.markwon.core.spans.EmphasisSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkdownUtilsTest {

    @Test
    public void rendersEmphasisAndLinks() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        MarkdownUtils.applyMarkdown(view, "Go *now* to [the lake](https://example.org/lake)");

        // Span offsets refer to the rendered text, not to the Markdown source, so the ranges are
        // read back from the Spanned.
        Spanned text = (Spanned) view.getText();
        assertEquals("Go now to the lake", text.toString());
        // Indexing [0] fails the test with an exception when no span of that class is present.
        EmphasisSpan emphasis = text.getSpans(0, text.length(), EmphasisSpan.class)[0];
        assertEquals("now", text.subSequence(text.getSpanStart(emphasis), text.getSpanEnd(emphasis)).toString());
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("https://example.org/lake", link.getURL());
        assertEquals("the lake", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        // titles are rendered without a view
        assertEquals("Lake", String.valueOf(MarkdownUtils.parseMarkdownToSpan("*Lake*")));
    }
}
