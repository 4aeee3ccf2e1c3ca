/*
 * Holds a string id and a label set once in the constructor, readable through getters, with no
 * setters.
 */
package com.bravimex.smartleftpage.ui.slp;

public class SLPMenuItem {
	private String mId;
	private String mLabel;
	
	public SLPMenuItem(String id, String label){
		mId = id;
		mLabel = label;
	}
	
	public final String getId() {
		return mId;
	}
	
	public final String getLabel() {
		return mLabel;
	}
}
