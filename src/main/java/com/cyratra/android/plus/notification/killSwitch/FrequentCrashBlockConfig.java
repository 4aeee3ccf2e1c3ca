/*
 * Settings for blocking notifications after frequent crashes: an on/off flag, a crash-count
 * threshold, the window in which crashes are counted, and how long a block lasts. Gson fills the
 * fields by their serialized names, and the field initializers supply defaults for absent keys.
 * The class is Parcelable so it can travel in a Bundle or Intent.
 */
package com.cyratra.android.plus.notification.killSwitch;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FrequentCrashBlockConfig implements Parcelable {
    @SerializedName(IS_FREQUENT_CRASH_BLOCK_ENABLED)
    private boolean isFrequentCrashBlockEnabled = true;
    @SerializedName(EXCEPTION_COUNT_THRESHOLD)
    private long exceptionCountThreshold = 5;
    @SerializedName(EXCEPTION_COUNT_PERIOD_MS)
    private long exceptionCountPeriodMs = 1 * 24 * 60 * 60 * 1000;
    @SerializedName(KILL_TIME_MS)
    private long killTimeMs = 3 * 24 * 60 * 60 * 1000;
    public static final String IS_FREQUENT_CRASH_BLOCK_ENABLED = "isFrequentCrashBlockEnabled";
    public static final String EXCEPTION_COUNT_THRESHOLD = "exceptionCountThreshold";
    public static final String EXCEPTION_COUNT_PERIOD_MS = "exceptionCountPeriodMs";
    public static final String KILL_TIME_MS = "killTimeMs";

    public FrequentCrashBlockConfig() {
    }

    /**
     * Must read in the same order writeToParcel writes: one byte, then three longs.
     */
    protected FrequentCrashBlockConfig(Parcel in) {
        isFrequentCrashBlockEnabled = in.readByte() != 0;
        exceptionCountThreshold = in.readLong();
        exceptionCountPeriodMs = in.readLong();
        killTimeMs = in.readLong();
    }

    public boolean isFrequentCrashBlockEnabled() {
        return isFrequentCrashBlockEnabled;
    }

    public long getExceptionCountThreshold() {
        return exceptionCountThreshold;
    }

    public long getExceptionCountPeriodMs() {
        return exceptionCountPeriodMs;
    }

    public long getKillTimeMs() {
        return killTimeMs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isFrequentCrashBlockEnabled ? 1 : 0));
        dest.writeLong(exceptionCountThreshold);
        dest.writeLong(exceptionCountPeriodMs);
        dest.writeLong(killTimeMs);
    }

    public static final Creator<FrequentCrashBlockConfig> CREATOR = new Creator<FrequentCrashBlockConfig>() {
        @Override
        public FrequentCrashBlockConfig createFromParcel(Parcel in) {
            return new FrequentCrashBlockConfig(in);
        }

        @Override
        public FrequentCrashBlockConfig[] newArray(int size) {
            return new FrequentCrashBlockConfig[size];
        }
    };
}
