/*
 * Holds one entry of the query config list, built by the query parser in CMCSupport from the keys
 * key, domain and enable.
 */
package com.bravimex.smartleftpage.data;

public class PushItem {
    public final String key;
    public final String domain;
    /**
     * Kept as text; the search-item lookup treats only "1" as enabled.
     */
    public final String enable;

    public PushItem(String key, String domain, String enable) {
        this.key = key;
        this.domain = domain;
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "PushItem{" +
                "key='" + key + '\'' +
                ", domain='" + domain + '\'' +
                ", enable='" + enable + '\'' +
                '}';
    }
}
