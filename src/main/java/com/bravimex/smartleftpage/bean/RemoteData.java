/*
 * Mutable holder with a getter and setter for each element. TaboolaNewsInfo reads the values of
 * cardlist and feedlist as JSON text, and push and query are only stored and printed here.
 */
package com.bravimex.smartleftpage.bean;

import com.bravimex.configelment.StringElement;

/**
 * Remote config holding four raw string elements. Any of them may be null when the config lacks
 * it.
 */
public class RemoteData {

    private StringElement cardlist;
    private StringElement feedlist;
    private StringElement push;
    private StringElement query;

    public StringElement getCardlist() {
        return cardlist;
    }

    public void setCardlist(StringElement cardlist) {
        this.cardlist = cardlist;
    }

    public StringElement getFeedlist() {
        return feedlist;
    }

    public void setFeedlist(StringElement feedlist) {
        this.feedlist = feedlist;
    }

    public StringElement getPush() {
        return push;
    }

    public void setPush(StringElement push) {
        this.push = push;
    }

    public StringElement getQuery() {
        return query;
    }

    public void setQuery(StringElement query) {
        this.query = query;
    }

    @Override
    public String toString() {
        // Each element is printed through its own toString, and a missing element prints as
        // "null".
        return "RemoteData{" +
                "cardlist=" + cardlist +
                ", feedlist=" + feedlist +
                ", push=" + push +
                ", query=" + query +
                '}';
    }
}
