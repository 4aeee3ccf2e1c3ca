/*
 * Holds one push config entry, built by the push parser in CMCSupport and returned by its country
 * lookup.
 */
package com.bravimex.smartleftpage.data;

public class TaboolaPushItem {
    /**
     * Stored lowercased, so it matches only a lowercase country code.
     */
    public final String city;
    public final String publisherName;
    /**
     * Filled from the JSON key "id".
     */
    public final String configid;

    public TaboolaPushItem(String city, String publisherName, String configid) {
        this.city = city;
        this.publisherName = publisherName;
        this.configid = configid;
    }

    @Override
    public String toString() {
        return "TaboolaPushItem{" +
                "city='" + city + '\'' +
                ", publisherName='" + publisherName + '\'' +
                ", configid='" + configid + '\'' +
                '}';
    }
}
