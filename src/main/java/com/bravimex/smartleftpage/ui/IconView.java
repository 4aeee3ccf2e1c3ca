/*
 * A compound LinearLayout that shows an icon with an optional cover overlay, a label, an optional
 * sub-icon and an optional distance text. The constructor inflates the layout, then reads the
 * IconView styleable attributes to set sub-icon visibility, icon, sub-icon and label. A default
 * applies whenever an attribute is absent. After that, callers change each part through the
 * setters, and getIcon and getSubIcon expose the inner ImageViews for direct changes.
 */
package com.bravimex.smartleftpage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;

public class IconView extends LinearLayout {

    private ImageView mIcon;
    private ImageView mCover;
    private TextView mLabel;
    private ImageView mSubIcon;
    private RelativeLayout mSubIconLayout;
    private LinearLayout mLinearLayoutView;
    private TextView mDistance;

    public LinearLayout getMainLayout() {
        return mLinearLayoutView;
    }

    public IconView(Context context) {
        // Null attrs still work here: every attribute read below then falls back to its default.
        this(context, null);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.icon_view_layout, this, true);
        mLinearLayoutView = (LinearLayout) findViewById(R.id.linear_layout_view);
        mIcon = (ImageView) findViewById(R.id.icon);
        mCover = (ImageView) findViewById(R.id.cover);
        mLabel = (TextView) findViewById(R.id.label);
        mSubIcon = (ImageView) findViewById(R.id.subIcon);
        mSubIconLayout = (RelativeLayout) findViewById(R.id.subIconLayout);
        mDistance = (TextView) findViewById(R.id.distance);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconView);

        // attribute indices within R.styleable.IconView
        boolean hasSubIcon = a.getBoolean(0, false);
        hasSubIcon(hasSubIcon);

        // When unset, index 2 (main icon) falls back to the unknown-contact drawable and index 3
        // (sub-icon) to the unchecked one.
        int icon = a.getResourceId(2, R.drawable.ico_unknown_contact);
        setIcon(icon);

        int subIcon = a.getResourceId(3, R.drawable.btn_unchecked);
        setSubIcon(subIcon);

        String label = a.getString(1);
        // A missing or empty label at index 1 is replaced with the string resource unknow.
        label = TextUtils.isEmpty(label) ? context.getString(R.string.unknow) : label;
        setLabel(label);

        a.recycle();
    }

    public void setIcon(Bitmap avatar) {
        mIcon.setImageBitmap(avatar);
    }

    public void setIconUnknownContact() {
        setIcon(R.drawable.ico_unknown_contact);
    }

    public void setIconUnknownGroup() {
        setIcon(R.drawable.ico_group);
    }

    public void setIconUnknown(boolean isGroup) {
        if (isGroup) {
            setIconUnknownGroup();
        } else {
            setIconUnknownContact();
        }
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        mIcon.setImageDrawable(drawable);
    }

    public void setSubIcon(Bitmap icon) {
        mSubIcon.setImageBitmap(icon);
    }

    public void setSubIcon(int resId) {
        mSubIcon.setImageResource(resId);
    }

    public void setLabel(String icon) {
        mLabel.setText(icon);
    }

    public void setLabel(CharSequence text) {
        mLabel.setText(text);
    }

    public void hasSubIcon(boolean hasSubIcon) {
        mSubIconLayout.setVisibility(hasSubIcon ? View.VISIBLE : View.GONE);
    }

    public ImageView getIcon() {
        return mIcon;
    }

    public ImageView getSubIcon() {
        return mSubIcon;
    }

    /**
     * Null and empty strings both clear and hide the distance view, so a caller can pass either
     * one to remove it.
     */
    public void setDistance(String distance) {
        if (distance != null && !distance.isEmpty()) {
            mDistance.setText(distance);
            mDistance.setVisibility(VISIBLE);
        }else {
            mDistance.setText(null);
            mDistance.setVisibility(GONE);
        }
    }

    /**
     * A resId of 0 means no cover: the view is hidden and its drawable cleared, so the old image
     * does not linger.
     */
    public void setCover(int resId) {
        if (resId != 0) {
            mCover.setVisibility(VISIBLE);
            mCover.setImageResource(resId);
        }else{
            mCover.setVisibility(GONE);
            mCover.setImageDrawable(null);
        }
    }

    /**
     * Empty override: the selected state of this view and its children is never changed through
     * this call.
     */
    @Override
    public void setSelected(boolean isSelected) {
    }

}
