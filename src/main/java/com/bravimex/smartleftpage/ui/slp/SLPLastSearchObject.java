/*
 * Declares two private string fields, a keyword and a bitmap, and no methods.
 */
package com.bravimex.smartleftpage.ui.slp;

public class SLPLastSearchObject {
	
	private String mKeyword;
	private String mBitmap;
	
}
