// Stand-in for the core news SDK's publisher descriptor (com.cyratra.android), written from its callers.
package com.cyratra.android;

public class PublisherInfo {
    private final String publisherName;

    public PublisherInfo(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getPublisherName() {
        return publisherName;
    }
}
