package app.lanradex.model;

/**
 * A contact row from the provider. id and uuid are fixed at construction; all other fields are
 * mutable and may be null.
 */
public final class LanradexContact {

    private final Integer id;
    private final String uuid;

    private String displayName;
    private GhostMode ghostMode;
    private String distance;
    private String avatarUri;
    private Freshness freshness;
    /**
     * Null when the provider row has no linked device contact.
     */
    private Long deviceContactId;

    @SuppressWarnings("unused")
    public LanradexContact(final String uuid) {
        // uuid must not be null. The id comes from its hashCode(), so the same uuid always gives
        // the same id, but two different uuids can share one. All other fields stay null.
        this.id = uuid.hashCode();
        this.uuid = uuid;
    }

    public LanradexContact(final int id, final String uuid, final String displayName,
                        final GhostMode ghostMode, final String distance,
                        final String avatarUri, final Freshness freshness, final Long deviceContactId) {
        this.id = id;
        this.uuid = uuid;
        this.displayName = displayName;
        this.ghostMode = ghostMode;
        this.distance = distance;
        this.avatarUri = avatarUri;
        this.freshness = freshness;
        this.deviceContactId = deviceContactId;
    }

    /**
     * Primary id of contact
     *
     * @return android _id field
     */
    public Integer getId() {
        return id;
    }

    /**
     * Unique id of contact
     *
     * @return uuid of contact
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Display name of contact
     *
     * @return display name of contact
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name of the contact
     *
     * @param displayName display name value for the contact
     */
    @SuppressWarnings("unused")
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Ghostmode status of the contact
     *
     * @return If the contact is on one of the Ghostmodes or not
     */
    public GhostMode getGhostMode() {
        return ghostMode;
    }

    /**
     * Sets the ghost mode of the contact
     *
     * @param ghostMode Enum describing the ghost mode status of the contact
     */
    @SuppressWarnings("unused")
    public void setGhostMode(final GhostMode ghostMode) {
        this.ghostMode = ghostMode;
    }

    /**
     * Returns the distance to the contact
     *
     * @return Returns friends distance
     */
    public String getDistance() {
        return distance;
    }

    /**
     * Sets the distance to the contact
     *
     * @param distance The distance to contact
     */
    @SuppressWarnings("unused")
    public void setDistance(final String distance) {
        this.distance = distance;
    }

    /**
     * Returns the avatar uri of the contact
     *
     * @return Avatar's uri
     */
    public String getAvatarUri() {
        return avatarUri;
    }

    /**
     * Sets avatar uri of the contact
     *
     * @param avatarUri Avatar's uri
     */
    @SuppressWarnings("unused")
    public void setAvatarUri(final String avatarUri) {
        this.avatarUri = avatarUri;
    }

    /**
     * Returns the freshness status of the contact
     *
     * @return Last update status of contact
     * @see Freshness
     */
    public Freshness getFreshness() {
        return freshness;
    }

    /**
     * Sets the freshness status of the contact
     *
     * @param freshness Last update status of contact
     * @see Freshness
     */
    @SuppressWarnings("unused")
    public void setFreshness(final Freshness freshness) {
        this.freshness = freshness;
    }

    /**
     * Returns the device contact id for that specific contact
     *
     * @return device contact id, or null if there is none
     */
    public Long getDeviceContactId() {
        return deviceContactId;
    }

    /**
     * Sets the device contact id for that contact
     *
     * @param deviceContactId id local to your device
     */
    @SuppressWarnings("unused")
    public void setDeviceContactId(final Long deviceContactId) {
        this.deviceContactId = deviceContactId;
    }

    @Override
    public String toString() {
        return "LanradexContact{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", ghostMode=" + ghostMode +
                ", distance=" + distance +
                ", avatarUri='" + avatarUri + '\'' +
                ", freshness='" + freshness + '\'' +
                ", deviceContactId='" + deviceContactId + '\'' +
                '}';
    }

    /**
     * Constant names must match the provider's strings exactly. UNKNOWN is also the fallback for
     * unmatched input.
     */
    public enum GhostMode {
        ON,
        OFF,
        CITY,
        UNKNOWN;

        /**
         * valueOf() is case-sensitive: "CITY" maps to CITY, while "city" or null map to UNKNOWN.
         */
        public static GhostMode safeValueOf(final String value) {
            GhostMode ghostMode = UNKNOWN;
            if (value != null) {
                try {
                    ghostMode = GhostMode.valueOf(value);
                } catch (IllegalArgumentException ignored) { }
            }
            return ghostMode;
        }

    }


    public enum Freshness {
        REAL,
        FETCHING,
        OUTDATED,
        UNKNOWN;

        /**
         * Same rules as GhostMode.safeValueOf(): an exact constant name, otherwise UNKNOWN.
         */
        public static Freshness safeValueOf(final String value) {
            Freshness freshness = UNKNOWN;
            if (value != null) {
                try {
                    freshness = Freshness.valueOf(value);
                } catch (IllegalArgumentException ignored) { }
            }
            return freshness;
        }
    }


}
