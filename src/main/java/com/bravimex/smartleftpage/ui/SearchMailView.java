/*
 * A row view for a mail search result that inflates its own layout and passes images and text from
 * its setters straight into the inflated avatar, sub-avatar, label, body and date children.
 */
package com.bravimex.smartleftpage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;

public class SearchMailView extends LinearLayout {

    public SearchMailView(Context context) {
        // Delegates to the two-argument constructor, so the layout is inflated and the child
        // fields are bound.
        this(context, null);
    }

    public SearchMailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this with attach set to true makes the inflated views children of this
        // LinearLayout, which the findViewById lookups below depend on.
        LayoutInflater.from(context).inflate(R.layout.search_mail_item, this, true);

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mSubAvatar = (ImageView) findViewById(R.id.subAvatar);
        mLabel = (TextView) findViewById(R.id.item_label);
        mBody = (TextView) findViewById(R.id.item_body);
        mDate = (TextView) findViewById(R.id.item_date);

        // The ripple drawable gives the whole row touch feedback.
        setBackgroundResource(R.drawable.icon_ripple);
    }


    public SearchMailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bound once in the two-argument constructor; every setter below writes through these
     * references.
     */
    private ImageView mAvatar;
    private ImageView mSubAvatar;
    private TextView mLabel;
    private TextView mBody;
    private TextView mDate;

    public void setAvatar(int resId) {
        mAvatar.setImageResource(resId);
    }

    /**
     * The bitmap and drawable overloads let callers supply images loaded at runtime instead of a
     * resource id.
     */
    public void setAvatar(Bitmap bitmap) {
        mAvatar.setImageBitmap(bitmap);
    }

    public void setAvatar(Drawable drawable) {
        mAvatar.setImageDrawable(drawable);
    }

    public void setSubAvatar(int resId) {
        mSubAvatar.setImageResource(resId);
    }

    public void setSubAvatar(Bitmap bitmap) {
        mSubAvatar.setImageBitmap(bitmap);
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    /**
     * The CharSequence overload keeps styled or spanned text intact.
     */
    public void setLabel(CharSequence label) {
        mLabel.setText(label);
    }

    public void setBody(String body) {
        mBody.setText(body);
    }

    public void setBody(CharSequence body) {
        mBody.setText(body);
    }

    public void setDate(String date) {
        mDate.setText(date);
    }
}
