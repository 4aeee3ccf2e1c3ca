/*
 * Collects the custom permission names as string constants under a nested permission class, so
 * code can refer to them without repeating the literals.
 */
package com.bravimex.smartleftpage;

@SuppressWarnings("unused")
public final class Manifest {

    public static final class permission {
        public static final String ACCESS_DATA = "com.telmera.smartleftpage.library.ACCESS_DATA";
        public static final String PERMISSION = "com.bravimex.smartleftpage.shared.preferences.PERMISSION";
        public static final String READ_PERMISSION = "com.bravimex.smartleftpage.ui.slp.slpsettingsprovider.READ_PERMISSION";
    }
}
