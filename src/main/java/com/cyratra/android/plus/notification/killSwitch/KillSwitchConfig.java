/*
 * The kill-switch settings: the nested frequent-crash config and a list of blocked device strings.
 * Gson fills both by serialized name, and Parcelable lets them travel in a Bundle or Intent. Both
 * fields start non-null, so a JSON object without these keys still yields usable values.
 */
package com.cyratra.android.plus.notification.killSwitch;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class KillSwitchConfig implements Parcelable {

    @SerializedName(FREQUENT_CRASH_BLOCK_CONFIG)
    private FrequentCrashBlockConfig frequentCrashBlockConfig = new FrequentCrashBlockConfig();
    @SerializedName(BLOCKED_DEVICES)
    private List<String> blockedDevices = new ArrayList<>();
    public static final String FREQUENT_CRASH_BLOCK_CONFIG = "frequentCrashBlockConfig";
    public static final String BLOCKED_DEVICES = "blockedDevices";

    public KillSwitchConfig() {
    }

    protected KillSwitchConfig(Parcel in) {
        // The nested config's class loader lets readParcelable find its CREATOR; this read must
        // come before the list, matching writeToParcel.
        frequentCrashBlockConfig = in.readParcelable(FrequentCrashBlockConfig.class.getClassLoader());
        blockedDevices = in.createStringArrayList();
    }

    @NonNull
    public FrequentCrashBlockConfig getFrequentCrashBlockConfig() {
        return frequentCrashBlockConfig;
    }

    @NonNull
    public @Size(min = 0) List<String> getBlockedDevices() {
        return blockedDevices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(frequentCrashBlockConfig, flags);
        dest.writeStringList(blockedDevices);
    }

    public static final Creator<KillSwitchConfig> CREATOR = new Creator<KillSwitchConfig>() {
        @Override
        public KillSwitchConfig createFromParcel(Parcel in) {
            return new KillSwitchConfig(in);
        }

        @Override
        public KillSwitchConfig[] newArray(int size) {
            return new KillSwitchConfig[size];
        }
    };
}
