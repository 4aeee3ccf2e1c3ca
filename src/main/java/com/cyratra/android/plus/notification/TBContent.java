/*
 * Holds an ordered list of notification items plus an optional read-more item, and is Serializable
 * so the whole bundle can be stored or passed as one object. Callers read the items directly or as
 * the placements they carry.
 */
package com.cyratra.android.plus.notification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyratra.android.api.TBPlacement;

import java.io.Serializable;
import java.util.ArrayList;

class TBContent implements Serializable {

  @Nullable
  private ReadMoreNotificationItem readMoreNotificationItem;

  @NonNull
  private ArrayList<NotificationItem> items;

  public TBContent(@NonNull ArrayList<NotificationItem> item, @Nullable ReadMoreNotificationItem readMoreItem) {
    items = item;
    readMoreNotificationItem = readMoreItem;
  }

  /**
   * Leaves the read-more item null; it can be set later through setReadMoreNotificationItem.
   */
  TBContent(@NonNull ArrayList<NotificationItem> item) {
    items = item;
  }

  /**
   * Builds a fresh list on each call, with one placement per item in the same order as the items.
   */
  @NonNull
  ArrayList<TBPlacement> getPlacements() {
    ArrayList<TBPlacement> placements = new ArrayList<>();
    for (NotificationItem notificationItem: items){
      placements.add(notificationItem.getPlacement());
    }
    return placements;
  }

  @NonNull
  ArrayList<NotificationItem> getItems() {
    return items;
  }

  public ReadMoreNotificationItem getReadMoreNotificationItem() {
    return readMoreNotificationItem;
  }

  public void setReadMoreNotificationItem(ReadMoreNotificationItem readMoreNotificationItems) {
    this.readMoreNotificationItem = readMoreNotificationItems;
  }

  /**
   * Treats a null list the same as an empty one, as getContentSize does by reporting 0.
   */
  boolean isEmpty() {
    return items == null || items.isEmpty();
  }

  int getContentSize() {
    return items != null ? items.size() : 0;
  }
}
