/*
 * Lets DbProvider turn any record into ContentValues for inserts and updates.
 */
package com.telmera.smartleftpage.library.provider;

import android.content.ContentValues;

public interface IEntity {

    ContentValues getContentValues();
}
