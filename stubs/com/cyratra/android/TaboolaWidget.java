// Stand-in for the core news SDK's feed widget (com.cyratra.android), written from its callers. The feed
// service behind it is an ad service that can't be had: this plain View builds its items from its own
// settings (publisher, placement, page url), shows them as rows, opens an item on click and reports its
// events through GlobalNotificationReceiver. It makes no network call.
package com.cyratra.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.globalNotifications.GlobalNotificationReceiver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TaboolaWidget extends LinearLayout {
    /** Items the stand-in builds per fetch. */
    static final int ITEMS_PER_FETCH = 6;
    private static final SparseArray<WeakReference<TaboolaWidget>> WIDGETS = new SparseArray<>();
    private static int nextId = 1;

    private final int widgetId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraProperties = new HashMap<>();
    private String publisher;
    private String placement;
    private String pageUrl;
    private String mode;
    private String pageType;
    private String targetType;
    private boolean progressBarEnabled = true;
    private boolean interceptScroll;

    public TaboolaWidget(Context context) {
        super(context);
        setOrientation(VERTICAL);
        synchronized (WIDGETS) {
            widgetId = nextId++;
            WIDGETS.put(widgetId, new WeakReference<>(this));
        }
    }

    public static TaboolaWidget findById(int id) {
        synchronized (WIDGETS) {
            WeakReference<TaboolaWidget> reference = WIDGETS.get(id);
            return reference == null ? null : reference.get();
        }
    }

    public void setExtraProperties(Map<String, String> properties) {
        if (properties != null) {
            extraProperties.putAll(properties);
        }
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public void setProgressBarEnabled(boolean enabled) {
        progressBarEnabled = enabled;
    }

    public void setInterceptScroll(boolean intercept) {
        interceptScroll = intercept;
    }

    /** Builds and shows the feed on the main thread, then reports "received" (or "failed"). */
    public void fetchContent() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(publisher) || TextUtils.isEmpty(placement)) {
                    report(GlobalNotificationReceiver.TYPE_FAILED, "missing publisher or placement", 0);
                    return;
                }
                removeAllViews();
                for (int i = 0; i < ITEMS_PER_FETCH; i++) {
                    addView(row(TaboolaApi.buildItem(publisher, pageUrl, placement, i, 0, 0)));
                }
                report(GlobalNotificationReceiver.TYPE_RECEIVED, null, 0);
            }
        });
    }

    private View row(final TBRecommendationItem item) {
        TextView row = new TextView(getContext());
        row.setText(item.getExtraDataMap().get("name") + "\n" + item.getExtraDataMap().get("branding"));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                report(GlobalNotificationReceiver.TYPE_CLICKED, null, 0);
                item.handleClick(getContext());
            }
        });
        return row;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            report(GlobalNotificationReceiver.TYPE_RESIZED, null, h);
        }
    }

    private void report(String type, String message, int height) {
        Intent intent = new Intent(GlobalNotificationReceiver.ACTION);
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(GlobalNotificationReceiver.EXTRA_TYPE, type);
        intent.putExtra(GlobalNotificationReceiver.EXTRA_WIDGET_ID, widgetId);
        intent.putExtra(GlobalNotificationReceiver.EXTRA_MESSAGE, message);
        intent.putExtra(GlobalNotificationReceiver.EXTRA_HEIGHT, height);
        getContext().sendBroadcast(intent);
    }
}
