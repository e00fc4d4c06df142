package com.zalroria.boomerang.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Fonts;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A run of consecutive collapsed emails in a thread. Collapsed, the run's email views are hidden
 * behind one row that counts them; opened, the row goes away and the emails show again. Tapping
 * the row opens the run, and the group remembers that the user did so.
 */
public class CollapsedEmailGroup {
    private final View view;
    private final TextView countView;
    /**
     * A set, because the same builders are added again each time the thread is rendered.
     */
    private final Set<EmailViewBuilder> builders = new LinkedHashSet<>();
    private boolean manuallyOpened = false;

    public CollapsedEmailGroup(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.email_thread_collapsed_group, null);
        countView = view.findViewById(R.id.collapsed_group_count);
        Fonts.makeRegular(countView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manuallyOpened = true;
                toggleCollapse(false);
            }
        });
    }

    public void addBuilder(EmailViewBuilder builder) {
        builders.add(builder);
    }

    public int getBuilderCount() {
        return builders.size();
    }

    /**
     * @return the row that stands for the collapsed emails
     */
    public View getView() {
        return view;
    }

    /**
     * @return true once the user has opened this group
     */
    public boolean wasManuallyOpened() {
        return manuallyOpened;
    }

    /**
     * Shows either the counting row (collapse) or the emails themselves. An email of the run that
     * has since been expanded stays in view either way.
     */
    public void toggleCollapse(boolean collapse) {
        int count = 0;
        for (EmailViewBuilder builder : builders) {
            boolean hide = collapse && builder.isCollapsed();
            builder.getView().setVisibility(hide ? View.GONE : View.VISIBLE);
            if (hide) {
                count++;
            }
        }
        countView.setText(view.getResources().getQuantityString(R.plurals.thread_collapsed_emails, count, count));
        view.setVisibility(collapse && count > 0 ? View.VISIBLE : View.GONE);
    }
}
