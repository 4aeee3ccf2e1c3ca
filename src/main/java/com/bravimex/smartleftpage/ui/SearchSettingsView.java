/*
 * A row view for a settings search result that inflates its own layout and binds the cell
 * container, avatar and label. It offers setters for the avatar and label, plus getCell so callers
 * can reach the container directly.
 */
package com.bravimex.smartleftpage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;

public class SearchSettingsView extends LinearLayout {
    public SearchSettingsView(Context context) {
        // Routes through the two-argument constructor, which performs the inflation and binding.
        this(context, null);
    }

    public SearchSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_settings_item, this, true);

        mRelativeLayoutCell = (RelativeLayout) findViewById(R.id.linear_layout_cell);
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mLabel = (TextView) findViewById(R.id.item_label);

        // The ripple background provides touch feedback for the full row.
        setBackgroundResource(R.drawable.icon_ripple);
    }


    public SearchSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    private RelativeLayout mRelativeLayoutCell;
    private ImageView mAvatar;
    private TextView mLabel;

    public void setAvatar(int resId) {
        mAvatar.setImageResource(resId);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setAvatarVisibility(int visibility) {
        mAvatar.setVisibility(visibility);
    }

    public void setAvatar(Bitmap bitmap) {
        mAvatar.setImageBitmap(bitmap);
    }

    public void setAvatar(Drawable drawable) {
        mAvatar.setImageDrawable(drawable);
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    public void setLabel(CharSequence label) {
        mLabel.setText(label);
    }

    /**
     * Exposes the inner RelativeLayout so callers can attach listeners or adjust it without a
     * dedicated setter.
     */
    public RelativeLayout getCell(){
        return mRelativeLayoutCell;
    }
}
