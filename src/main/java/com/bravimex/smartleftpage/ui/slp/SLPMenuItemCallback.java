/*
 * Callback that receives the SLPMenuItem a user clicked.
 */
package com.bravimex.smartleftpage.ui.slp;

public interface SLPMenuItemCallback {
    void menuItemClicked(SLPMenuItem menuItem);
}
