/*
 * A title bar that inflates the header_view layout into itself and shows a title, a done button
 * and either a text cancel button or a back icon, as chosen by XML attributes. Each constructor
 * runs the same setup: inflate the layout, bind the child views, apply attributes and colours,
 * then attach click handlers. The handlers read the listener field when a click happens, so
 * setListener can be called at any time after construction. The back icon and the cancel button
 * both report onClickedCancel, and the done button reports onClickedDone.
 */
package com.zalroria.boomerang.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.Helper;

public class HeaderView extends RelativeLayout {

    private ConstraintLayout rootView;
    private TextView tvTitle;
    private Button btnCancel;
    private Button btnDone;
    private ImageButton imgBtnBack;

    private TitleBarActionListener listener;

    public HeaderView(Context context) {
        super(context);
        initView(null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * Reads the CustomTitleBar values by index and recycles the array before any view is touched.
     * With null attrs the child views keep whatever the layout gives them, and only the fixed
     * colours are applied.
     */
    private void parseAttributes(AttributeSet attrs) {
        // load attributes
        if(attrs!=null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.CustomTitleBar, 0, 0);
            boolean hasCancelWithText = typedArray.getBoolean(1, false);
            boolean hasBack = typedArray.getBoolean(0, false);
            boolean isHasDoneButton = typedArray.getBoolean(2, false);
            String cancelText = typedArray.getString(3);
            String doneText = typedArray.getString(4);
            String titleText = typedArray.getString(5);
            Drawable titleIcon = typedArray.getDrawable(6);
            typedArray.recycle();

            if (isHasDoneButton) {
                btnDone.setText(Helper.nullSafeValue(doneText));
                btnDone.setVisibility(VISIBLE);
            } else {
                btnDone.setVisibility(GONE);
            }

            // Cancel wins over back: if both flags are true, the cancel button shows and the back
            // icon is hidden. If neither is set, both keep their layout visibility.
            if (hasCancelWithText) {
                btnCancel.setText(Helper.nullSafeValue(cancelText));
                imgBtnBack.setVisibility(GONE);
                btnCancel.setVisibility(VISIBLE);
            } else if (hasBack) {
                imgBtnBack.setVisibility(VISIBLE);
                btnCancel.setVisibility(GONE);
            }

            tvTitle.setText(Helper.nullSafeValue(titleText));

            // The icon is tinted with the current drawer colour before it is placed left of the
            // title.
            if (titleIcon != null) {
                titleIcon.setTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(titleIcon,null,null,null);
            }
        }
        // Runs whether or not attrs exist, so every header starts with these colours until
        // setTextColor or setBackgroundColor is called.
        applyThemeColors();

    }

    /**
     * The done colour is read from ThemeManager once, here, and is not refreshed later by anything
     * in this class.
     */
    private void applyThemeColors() {
            rootView.setBackgroundColor(Color.WHITE);
            tvTitle.setTextColor(Color.BLACK);
            btnCancel.setTextColor(Color.BLACK);
            btnDone.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
    }

    /**
     * Order matters: inflate before findViewById, and bind the views before parseAttributes and
     * registerListener use them.
     */
    private void initView(AttributeSet attrs) {

        inflate(getContext(), R.layout.header_view, this);

        imgBtnBack = findViewById(R.id.imgBtnBack);
        btnCancel = findViewById(R.id.btnCancel);
        btnDone = findViewById(R.id.btnDone);
        tvTitle = findViewById(R.id.tvTitle);
        rootView = findViewById(R.id.header);

        parseAttributes(attrs);

        registerListener();
    }

    /**
     * Sends the colour to the inflated header view rather than this RelativeLayout, so the colour
     * shows on the visible bar.
     */
    @Override
    public void setBackgroundColor(int color) {
        rootView.setBackgroundColor(color);
    }

    /**
     * A click with no listener set is ignored.
     */
    private void registerListener() {
        imgBtnBack.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickedCancel();
            }
        });

        btnDone.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickedDone();
            }
        });

        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickedCancel();
            }
        });
    }

    public TitleBarActionListener getListener() {
        return listener;
    }

    public void setListener(TitleBarActionListener listener) {
        this.listener = listener;
    }

    public void setBackNavIconResource(@DrawableRes int id) {
        imgBtnBack.setImageResource(id);
    }

    public Button getDoneButton() {
        return btnDone;
    }

    /**
     * The back icon is tinted only when color equals Color.WHITE exactly. For any other colour its
     * tint stays as it was, and setBackButtonTintColor is the way to change it.
     */
    public void setTextColor(int color) {
        btnDone.setTextColor(color);
        tvTitle.setTextColor(color);
        btnCancel.setTextColor(color);

        if(color == Color.WHITE)
            imgBtnBack.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));

    }

    public void setBackButtonTintColor(int color){
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        imgBtnBack.setImageTintList(colorStateList);
    }

    public void setTitleText(String title) { tvTitle.setText(title);}
}
