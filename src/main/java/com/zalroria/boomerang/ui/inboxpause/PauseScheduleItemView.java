/*
 * A custom row that inflates layout_item_schedule_pause into itself and fills an icon, title,
 * description and optional divider from PauseScheduleItem XML attributes. Every constructor goes
 * through initView, which inflates, pads, finds the child views, then applies the attributes. The
 * theme tint on the icon is applied even when there are no attributes.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.ThemeManager;

public class PauseScheduleItemView extends RelativeLayout {
    private ImageView imvStartIcon;
    private TextView tvTitle;
    private TextView tvDescription;

    public PauseScheduleItemView(Context context) {
        super(context);
        initView(null);
    }

    public PauseScheduleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PauseScheduleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public PauseScheduleItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    private void parseAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.PauseScheduleItem,
                    0, 0);
            // Attributes are read by raw index, so they depend on the entry order in
            // R.styleable.PauseScheduleItem; reordering that styleable would swap title,
            // description, icon and divider.
            String title = a.getString(1);
            String description = a.getString(0);
            Drawable icon = a.getDrawable(3);
            boolean addDivider = a.getBoolean(2, false);
            // Recycled only after every read, because the TypedArray must not be touched
            // afterwards.
            a.recycle();

            tvTitle.setText(title);
            tvDescription.setText(description);
            if (icon != null) {
                imvStartIcon.setImageDrawable(icon);
            }

            // The divider is only ever made visible, never hidden, so without the flag its
            // visibility comes from the layout.
            if (addDivider) {
                findViewById(R.id.divider).setVisibility(VISIBLE);
            }
        }

        applyThemeColors();
    }

    private void applyThemeColors() {
        // Tinted once with the theme colour at construction time; a later theme change does not
        // retint existing rows.
        imvStartIcon.setColorFilter(ThemeManager.getCurrentMultiSelectDrawerColor());
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_item_schedule_pause, this);
        // Horizontal padding from the _10dp dimension. The cast truncates the pixel value toward
        // zero.
        int padding = (int) getContext().getResources().getDimension(R.dimen._10dp);
        setPadding(padding, 0, padding, 0);

        imvStartIcon = findViewById(R.id.imvIcon);
        tvTitle = findViewById(R.id.tvTitle);
        tvDescription = findViewById(R.id.tvDescription);

        // Must come after the lookups above, because parseAttributes writes to these child views.
        parseAttributes(attrs);
    }

    /**
     * Only delegates to RelativeLayout, so the behaviour is unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

}
