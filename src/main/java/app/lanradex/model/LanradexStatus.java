package app.lanradex.model;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lanradex status
 */
public final class LanradexStatus {

    /**
     * Integer codes read from the provider's state column. integerToState() maps any other code to
     * UNKNOWN.
     */
    public static final int UNKNOWN = -1;
    public static final int NOT_ON_LANRADEX = 0;
    public static final int LOCATION_DISABLED = 10;
    public static final int OK = 15;

    /**
     * Source retention means only lint checks these values, so LanradexStatus(int) and setState()
     * accept any int at runtime.
     */
    @IntDef({UNKNOWN, NOT_ON_LANRADEX, LOCATION_DISABLED, OK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    @State
    private int state = UNKNOWN;

    public LanradexStatus() {

    }

    public LanradexStatus(final int state) {
        this.state = state;
    }

    /**
     * Sets the status of Lanradex app
     *
     * @param state The state of Lanradex app
     */
    public void setState(@State final int state) {
        this.state = state;
    }

    /**
     * Returns the status of the Lanradex app
     *
     * @return @State The state of the Lanradex app
     */
    @State
    public int getState() {
        return state;
    }

    @SuppressWarnings("WrongConstant")
    public static
    @State
    int integerToState(final Integer value) {
        // Compares the unboxed value against the named codes; e.g. 5 or 20 return UNKNOWN (-1).
        if (value == LanradexStatus.NOT_ON_LANRADEX) {
            return LanradexStatus.NOT_ON_LANRADEX;
        } else if (value == LanradexStatus.LOCATION_DISABLED) {
            return LanradexStatus.LOCATION_DISABLED;
        } else if (value == LanradexStatus.OK) {
            return LanradexStatus.OK;
        } else {
            return LanradexStatus.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // Any value outside the named codes prints as UNKNOWN.
        if (state == NOT_ON_LANRADEX) {
            return "NOT_ON_LANRADEX";
        } else if (state == LOCATION_DISABLED) {
            return "LOCATION_DISABLED";
        } else if (state == OK) {
            return "OK";
        } else {
            return "UNKNOWN";
        }
    }

}
