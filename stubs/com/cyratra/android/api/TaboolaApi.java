// Stand-in for the core news SDK's recommendation client (com.cyratra.android.api), written from its
// callers. The recommendation service behind it is an ad service that can't be had: this stand-in makes
// no network call and answers every placement request on the main thread with the requested number of
// items built from that request (placement name, count, thumbnail size, publisher, page url).
package com.cyratra.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TaboolaApi {
    private static final TaboolaApi INSTANCE = new TaboolaApi();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private String publisherName;
    private String apiKey;
    private final Map<String, String> extraProperties = new HashMap<>();
    private TaboolaOnClickListener onClickListener;
    private boolean initialized;

    public static TaboolaApi getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String publisherName, String apiKey, Map<String, String> extraProperties) {
        this.context = context.getApplicationContext();
        this.publisherName = publisherName;
        this.apiKey = apiKey;
        setExtraProperties(extraProperties);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public TaboolaApi setExtraProperties(Map<String, String> properties) {
        if (properties != null) {
            extraProperties.putAll(properties);
        }
        return this;
    }

    public TaboolaApi setOnClickListener(TaboolaOnClickListener listener) {
        onClickListener = listener;
        return this;
    }

    public TaboolaOnClickListener getOnClickListener() {
        return onClickListener;
    }

    /** Calls back exactly once, on the main thread. */
    public void fetchRecommendations(final TBRecommendationsRequest request, final TBRecommendationRequestCallback callback) {
        if (!initialized) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRecommendationsFailed(new IllegalStateException("TaboolaApi is not initialized"));
                }
            });
            return;
        }
        final TBRecommendationsResponse response = new TBRecommendationsResponse();
        for (TBPlacementRequest placementRequest : request.getPlacementRequests()) {
            List<TBRecommendationItem> items = new ArrayList<>();
            for (int i = 0; i < placementRequest.getRecCount(); i++) {
                items.add(buildItem(publisherName, request.getPageUrl(), placementRequest.getPlacementName(), i,
                        placementRequest.getThumbnailWidth(), placementRequest.getThumbnailHeight()));
            }
            response.getPlacementsMap().put(placementRequest.getPlacementName(),
                    new TBPlacement(placementRequest.getPlacementName(), items));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecommendationsFetched(response);
            }
        });
    }

    /** One item's extra data, built only from the request it answers. */
    public static TBRecommendationItem buildItem(String publisher, String pageUrl, String placementName, int index,
                                                 int thumbnailWidth, int thumbnailHeight) {
        String base = pageUrl == null ? "http://example.com" : pageUrl.replaceAll("/+$", "");
        String placementSlug = slug(placementName);
        String publisherSlug = slug(publisher);
        SimpleDateFormat created = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        created.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> data = new HashMap<>();
        data.put("id", publisherSlug + "-" + placementSlug + "-" + index);
        data.put("name", placementName + " #" + (index + 1));
        data.put("description", "Recommended for " + publisher + " in " + placementName);
        data.put("branding", publisher);
        data.put("created", created.format(new Date()));
        data.put("thumbnail", "[{\"url\":\"" + base + "/thumbnails/" + thumbnailWidth + "x" + thumbnailHeight + "/"
                + publisherSlug + "/" + placementSlug + "-" + index + ".jpg\"}]");
        data.put("url", base + "/" + publisherSlug + "/" + placementSlug + "/" + index);
        data.put("origin", "sponsored");
        return new TBRecommendationItem(data);
    }

    private static String slug(String text) {
        String slug = String.valueOf(text).toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "none" : slug;
    }
}
