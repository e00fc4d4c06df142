package com.zalroria.boomerang.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Fonts;

/**
 * One page of the tutorial shown by FtueActivity: the title and text for its position. Outlook
 * accounts get the texts that speak of folders instead of labels, and the last page says whether
 * Finish leads on to picking a theme.
 */
public class FtueFragment extends Fragment {

    private static final String ARG_PAGE = "page";
    private static final String ARG_REDIRECT_TO_THEME = "redirect-to-theme";
    private static final String ARG_IS_OUTLOOK_ACCOUNT = "is-outlook-account";

    /**
     * The page at position (0-based) of the tutorial.
     */
    public static FtueFragment create(int position, boolean redirectToTheme, boolean isOutlookAccount) {
        FtueFragment fragment = new FtueFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, position);
        args.putBoolean(ARG_REDIRECT_TO_THEME, redirectToTheme);
        args.putBoolean(ARG_IS_OUTLOOK_ACCOUNT, isOutlookAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ftue_page, container, false);

        Bundle args = getArguments();
        int page = args.getInt(ARG_PAGE);
        String[] titles = getResources().getStringArray(R.array.ftue_page_titles);
        String[] texts = getResources().getStringArray(args.getBoolean(ARG_IS_OUTLOOK_ACCOUNT)
                ? R.array.ftue_page_texts_outlook : R.array.ftue_page_texts);

        TextView number = view.findViewById(R.id.ftue_page_number);
        TextView title = view.findViewById(R.id.ftue_page_title);
        TextView text = view.findViewById(R.id.ftue_page_text);
        TextView hint = view.findViewById(R.id.ftue_page_hint);

        number.setText(getString(R.string.ftue_page_number, page + 1, titles.length));
        title.setText(titles[page]);
        text.setText(texts[page]);
        // The last page tells where Finish goes; the others point to Next.
        if (page == titles.length - 1) {
            hint.setText(args.getBoolean(ARG_REDIRECT_TO_THEME) ? R.string.ftue_hint_finish_theme : R.string.ftue_hint_finish);
        } else {
            hint.setText(R.string.ftue_hint_next);
        }

        Fonts.makeRegular(number);
        Fonts.makeLight(title);
        Fonts.makeRegular(text);
        Fonts.makeRegular(hint);
        return view;
    }
}
