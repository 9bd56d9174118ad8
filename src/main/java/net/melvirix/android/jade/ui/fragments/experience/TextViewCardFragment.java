/*
 * Displays text inside a themed card. onViewCreated finds the TextView and styles both the card
 * and the text through the shared Theme. setText renders markdown, makes links tappable and
 * restyles. setText needs the view to exist first, because mTextView stays null until
 * onViewCreated runs.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class TextViewCardFragment extends Fragment {
    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experience_text_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextView = (TextView) view.findViewById(R.id.text);
        applyTheme();
    }

    public void applyTheme() {
        // The root of the inflated layout must be a CardView, or this cast throws.
        Theme.getInstance().apply((CardView) getView());
        Theme.getInstance().applyForCardviewText(mTextView);
    }

    public void setText(String text) {
        MarkdownUtils.applyMarkdown(mTextView, text);
        // Without this movement method, link spans in the rendered text do not respond to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        applyTheme();
    }
}
