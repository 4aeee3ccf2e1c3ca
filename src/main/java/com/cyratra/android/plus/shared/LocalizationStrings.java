/*
 * Holds localized UI strings parsed from configuration JSON, and converts lists of them to and
 * from JSON. The adapter's deserialize reads each array item twice: once with plain Gson into the
 * four annotated fields, and once key by key into a transient string map. That map keeps every
 * key, including ones no field declares. Serialize writes the fields back and then appends the map
 * keys the fields did not produce. The four notification texts are fixed constants and are never
 * read from JSON.
 */
package com.cyratra.android.plus.shared;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The field initializers act as fallbacks. Gson builds the object through the implicit no-argument
 * constructor, so a key absent from the JSON leaves its default; for example, a missing label_now
 * key keeps "Now".
 */
public class LocalizationStrings implements Serializable {

    private static final String LABEL_NOW = "label_now";
    private static final String NO_NETWORK_CONNECTION = "error_connection_not_available";
    private static final String SPONSORED = "sponsored";
    private static final String ISO_COUNTRY = "iso_country";

    private static final String defaultNotificationActionReadMoreText = "Read More";
    private static final String defaultNotificationActionNextText = "Change";
    private static final String defaultNotificationActionOpenText = "Open";
    private static final String defaultPushNotificationBreakingText = "Breaking";

    @SerializedName(ISO_COUNTRY)
    private String isoLanguage = "default";

    @SerializedName(SPONSORED)
    private String sponsored = "Sponsored";

    @SerializedName(LABEL_NOW)
    private String nowLabel = "Now";

    @SerializedName(NO_NETWORK_CONNECTION)
    private String noNetworkConnection = "No internet connection to display page";

    /**
     * Being transient keeps the map out of both Gson output and Java serialization. After Java
     * deserialization the field is null, which is why getLocalizationStringsMap recreates it.
     */
    private transient Map<String, String> stringStringHashMap = new HashMap<>();

    private void setStringStringHashMap(Map<String, String> stringStringHashMap) {
        this.stringStringHashMap = stringStringHashMap;
    }

    String getIsoLanguage() {
        return isoLanguage;
    }

    public String getSponsored() {
        return sponsored;
    }

    public String getNowLabel() {
        return nowLabel;
    }

    public String getNoNetworkConnection() {
        return noNetworkConnection;
    }

    /**
     * Replaces a null map with an empty one, so callers and serialize can iterate without a null
     * check. The returned map is the live instance, so edits to it show up in later serialization.
     */
    public Map<String, String> getLocalizationStringsMap() {
        if (stringStringHashMap == null) {
            stringStringHashMap = new HashMap<>();
        }
        return stringStringHashMap;
    }

    public String getDefaultNotificationActionNextText() {
        return defaultNotificationActionNextText;
    }

    public String getDefaultNotificationActionOpenText() {
        return defaultNotificationActionOpenText;
    }

    public String getDefaultNotificationActionReadMoreText() {
        return defaultNotificationActionReadMoreText;
    }

    public String getDefaultPushNotificationBreakingText() {
        return defaultPushNotificationBreakingText;
    }

    public static class LocalizationStringsJsonAdapter implements JsonDeserializer<ArrayList<LocalizationStrings>>,
            JsonSerializer<ArrayList<LocalizationStrings>> {

        @Override
        public ArrayList<LocalizationStrings> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ArrayList<LocalizationStrings> localizationStringsList = new ArrayList<>();
            // A plain Gson without this adapter parses the single item, so the call does not
            // recurse back into deserialize.
            Gson gson = new Gson();
            // getAsJsonArray throws if the top-level element is not an array, and getAsJsonObject
            // below throws for any item that is not a JSON object.
            JsonArray jsonArray = json.getAsJsonArray();
            for (JsonElement item : jsonArray) {
                LocalizationStrings localizationStrings = gson.fromJson(item, LocalizationStrings.class);
                // Every entry is kept in the map; values that are not strings are kept as their JSON text
                Map<String, String> stringStringMap = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    // Example: {"sponsored":"Ad","count":3,"extra":{"a":1}} maps sponsored to Ad,
                    // count to the text 3, and extra to the text {"a":1}.
                    stringStringMap.put(entry.getKey(), value.isJsonNull() ? null
                            : value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                localizationStrings.setStringStringHashMap(stringStringMap);
                localizationStringsList.add(localizationStrings);
            }
            return localizationStringsList;
        }

        @Override
        public JsonElement serialize(ArrayList<LocalizationStrings> src, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new Gson();
            Type type = new TypeToken<LocalizationStrings>() {
            }.getType();
            JsonArray jsonArray = new JsonArray();
            // The annotated fields are written, then the map's other keys, so a round trip keeps
            // every key that deserialize read.
            for (LocalizationStrings localizationStrings : src) {
                JsonElement element = gson.toJsonTree(localizationStrings, type);
                for (Map.Entry<String, String> entry : localizationStrings.getLocalizationStringsMap().entrySet()) {
                    // Field values win over map entries with the same key. A map value that was an
                    // object or array is written back as a JSON string rather than as nested JSON.
                    if (!element.getAsJsonObject().has(entry.getKey())) {
                        element.getAsJsonObject().addProperty(entry.getKey(), entry.getValue());
                    }
                }
                jsonArray.add(element);
            }
            return jsonArray;
        }
    }
}
