/*
 * Holds one card or feed config entry; CMCSupport builds both kinds from the same three JSON
 * fields.
 */
package com.bravimex.smartleftpage.data;

public class TaboolaNewsItem {
    /**
     * Lowercased by the parsers and matched by exact equality against the current country.
     */
    public final String city;
    public final String domain;
    /**
     * Read from the JSON key "Placement", with a capital P.
     */
    public final String placement;

    public TaboolaNewsItem(String city, String domain, String placement) {
        this.city = city;
        this.domain = domain;
        this.placement = placement;
    }

    @Override
    public String toString() {
        return "TaboolaNewsItem{" +
                "city='" + city + '\'' +
                ", domain='" + domain + '\'' +
                ", placement='" + placement + '\'' +
                '}';
    }
}
