/*
 * Callback that receives a whole list of LogContactEntity results in one call.
 */
package com.telmera.smartleftpage.library.provider.contact;

import java.util.ArrayList;

public interface IContactListener {

    public void onResponse(ArrayList<LogContactEntity> contacts);
    
}
