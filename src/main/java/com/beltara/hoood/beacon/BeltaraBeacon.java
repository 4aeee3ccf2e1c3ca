package com.beltara.hoood.beacon;

/**
 * A beacon the server asked the SDK to report when it is near.
 */
public class BeltaraBeacon {

    private final String mUniqueId;
    private final String mNamespaceId;
    private final String mInstanceId;
    private final long mDistance;

    public BeltaraBeacon(String uniqueId, String namespaceId, String instanceId, long distance) {
        mUniqueId = uniqueId;
        mNamespaceId = namespaceId;
        mInstanceId = instanceId;
        mDistance = distance;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getNamespaceId() {
        return mNamespaceId;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public long getDistance() {
        return mDistance;
    }
}
