// Stand-in for the core news SDK's Gson adapter for placements (com.cyratra.android.api), written from its
// callers: reads back the reflective JSON a plain Gson writes for TBPlacement.
package com.cyratra.android.api;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class TBPlacementTypeAdapter implements JsonDeserializer<TBPlacement> {
    private final Gson gson = new Gson();

    @Override
    public TBPlacement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json == null || json.isJsonNull() ? null : gson.fromJson(json, TBPlacement.class);
    }
}
