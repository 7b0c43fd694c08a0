// Stand-in for Google Cast (a media's info): Cast needs the Play services app, which these machines
// lack.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A media's custom data and metadata strings, such as com.google.android.gms.cast.metadata.TITLE.
 */
public class MediaInfo {

    private final JSONObject customData;
    private final Map<String, String> metadata = new HashMap<>();

    public MediaInfo(JSONObject customData) {
        this.customData = customData;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public MediaInfo putString(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /**
     * Strings sit on MediaInfo here; Cast keeps them in its MediaMetadata.
     */
    public String getString(String key) {
        return metadata.get(key);
    }
}
