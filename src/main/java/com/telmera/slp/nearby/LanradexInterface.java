package com.telmera.slp.nearby;

import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import java.util.ArrayList;

/**
 * Receives status codes and converted contact lists from LanradexService.
 */
public interface LanradexInterface {
    void onStatusChanged(int status);
    void onContactsChanged(ArrayList<LogContactEntity> logContactEntities);
}
