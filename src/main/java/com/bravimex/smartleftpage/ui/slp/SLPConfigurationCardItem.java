/*
 * Holds a card's type, title and enabled flag, and converts them to and from a JSONObject under
 * the keys mType, mTitle and mEnable.
 */
package com.bravimex.smartleftpage.ui.slp;

import org.json.JSONException;
import org.json.JSONObject;

public class SLPConfigurationCardItem {
	private static final String JSON_TYPE = "mType";
	private static final String JSON_TITLE = "mTitle";
	private static final String JSON_ENABLE = "mEnable";

	private String mTitle;
	private boolean mEnable;
	private int mType;

	public SLPConfigurationCardItem(int type, String title, boolean enable) {
		mType = type;
		mTitle = title;
		mEnable = enable;
	}

	public final int getType() {
		return mType;
	}

	public final String getTitle() {
		return mTitle;
	}

	public final boolean isEnable() {
		return mEnable;
	}

	public final void setTitle(String title) {
		mTitle = title;
	}

	public final void setEnable(boolean enable) {
		this.mEnable = enable;
	}

	/**
	 * A JSONException is printed and swallowed, and the object is returned with whatever keys were
	 * added before it.
	 */
	public final JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(JSON_TYPE, this.mType);
			jsonObject.put(JSON_TITLE, this.mTitle);
			jsonObject.put(JSON_ENABLE, this.mEnable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Returns null if any of the three keys is missing or cannot be read as the required type,
	 * because org.json's getInt, getString and getBoolean throw in that case, so callers must
	 * check for null.
	 */
	public final static SLPConfigurationCardItem buildFromJSON(JSONObject jsonSLPCard) {
		try {
			return new SLPConfigurationCardItem(jsonSLPCard.getInt(JSON_TYPE),
					jsonSLPCard.getString(JSON_TITLE),
					jsonSLPCard.getBoolean(JSON_ENABLE)
			);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return "SLPConfigurationCardItem{" +
				"mTitle='" + mTitle + '\'' +
				", mEnable=" + mEnable +
				", mType=" + mType +
				'}';
	}
}
