/*
 * Builds a search card that offers to run the current query on the web. initView inflates a title
 * and message view into the card container and sets up the toolbar and the footer. search then
 * either hides the card for an empty key or fills the message with the key shown in bold. Tapping
 * the footer opens the query through the browser provider, stores it as the last search keyword
 * with a history icon, and sends a tracking bundle.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.telmera.slp.web.GoogleChromeProvider;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;

public class SLPCardviewSearchOnWeb extends SLPCardview {


    private static final String TAG = SLPCardviewSearchOnWeb.class.getSimpleName();
    private TextView mTextView;

    public SLPCardviewSearchOnWeb(Context context) {
        super(context, true);
    }

    @Override
    public void initView() {
        super.initView();

        View infoView = LayoutInflater.from(mContext).inflate(R.layout.slp_text_info, null);
        TextView title = (TextView) infoView.findViewById(R.id.slp_text_title);
        title.setText(R.string.oops);
        mTextView = (TextView) infoView.findViewById(R.id.slp_text_info);

        mContainerView.addView(infoView);

        setToolbarIcon(R.drawable.ic_web);
        setToolbarTitle(R.string.search_web_title);
        setFooterTVText(R.string.search_on_web);

        // The listener reads mSearch when it is tapped, not when it is installed, so it acts on
        // the latest key that search stored.
        setFooterActionListener(new SLPCardviewFooterActionInterface() {
            @Override
            public void onClickAction() {
                LogUtil.v(TAG, "Search on web : " + mSearch);
                new GoogleChromeProvider(mContext)
                        .openSearch(mContext, mSearch);
                SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(mSearch,
                        ResourceUtils.drawableToBitmap(mContext.getDrawable(R.drawable.ic_history_search_image)), 6, null, false));

                // Tracking Firebase
                Bundle bundle = new Bundle();
                bundle.putString(mContext.getResources().getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_tap));
                bundle.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_web));
                SLPUIManager.getInstance().sendWikoTracking(bundle);
            }
        });
    }

    @Override
    public void search(String key) {
        super.search(key);
        // A null or empty key hides the card and returns before the message is built, so the text
        // is only rebuilt for keys of at least one character.
        if (null == key || 0 == key.length()){
            setVisibility(View.GONE);
            return;
        }
        // The key is formatted into the no-result string and also passed again as the text to bold
        // inside that message.
        mTextView.setText(SearchUtils.boldStringWithKey(mContext,
                mContext.getString(R.string.slp_search_on_web_no_result, key),
                key));
    }
}
