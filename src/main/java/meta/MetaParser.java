/*
 * Parses the meta text once in the constructor and answers two reads from that tree. parseConfig
 * builds a MediaConfig, replacing a default only where the meta has the matching key, and
 * collectCaptionTracks appends caption tracks. Absent optional keys become nulls or empty strings,
 * while a missing required key throws JSONException.
 */
package meta;

import java.util.ArrayList;
import java.util.List;

import model.CaptionTrack;
import model.Chapter;
import model.MediaConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a media's meta JSON: settings.controls (a flag per control, seekStepSeconds and
 * speedOptions), chapters (title and startTime in seconds) and captions (url, label, language).
 */
public class MetaParser {

    private final JSONObject meta;

    public MetaParser(String meta) throws JSONException {
        // Malformed JSON throws JSONException here, before any read.
        this.meta = new JSONObject(meta);
    }

    /**
     * Settings or chapters that the meta leaves out are taken from the given defaults.
     */
    public MediaConfig parseConfig(MediaConfig.Settings defaultSettings, List<Chapter> defaultChapters)
            throws JSONException {
        MediaConfig.Settings settings = defaultSettings;
        JSONObject settingsJson = meta.optJSONObject("settings");
        if (settingsJson != null) {
            JSONObject c = settingsJson.optJSONObject("controls");
            // A settings object without controls still replaces the defaults, with null controls;
            // a seekStepSeconds of 10 is read as the Double 10.0, and absent gives null.
            settings = new MediaConfig.Settings(c == null ? null : new MediaConfig.Controls(
                    flag(c, "seekBarEnabled"), flag(c, "timeTextEnabled"), flag(c, "forwardEnabled"),
                    flag(c, "rewindEnabled"), flag(c, "playPauseEnabled"), flag(c, "chaptersEnabled"),
                    flag(c, "captionsEnabled"), flag(c, "speedEnabled"),
                    c.has("seekStepSeconds") ? c.getDouble("seekStepSeconds") : null,
                    speedOptions(c.optJSONArray("speedOptions"))));
        }
        List<Chapter> chapters = defaultChapters;
        JSONArray chaptersJson = meta.optJSONArray("chapters");
        // Any chapters array replaces the defaults whole, so an empty one leaves no chapters.
        if (chaptersJson != null) {
            chapters = new ArrayList<>();
            for (int i = 0; i < chaptersJson.length(); i++) {
                JSONObject chapter = chaptersJson.getJSONObject(i);
                // title and startTime are required; {"title":"The harbour","startTime":95.5}
                // starts at 95.5 seconds.
                chapters.add(new Chapter(chapter.getString("title"), chapter.getDouble("startTime")));
            }
        }
        return new MediaConfig(settings, chapters);
    }

    /**
     * Adds a CaptionTrack to tracks for each of the meta's captions.
     */
    public void collectCaptionTracks(List<Object> tracks) throws JSONException {
        JSONArray captions = meta.optJSONArray("captions");
        // The null check sits in the loop condition, so a meta without captions adds nothing.
        for (int i = 0; captions != null && i < captions.length(); i++) {
            JSONObject caption = captions.getJSONObject(i);
            // url is required; a missing label or language becomes an empty string.
            tracks.add(new CaptionTrack(caption.getString("url"), caption.optString("label"),
                    caption.optString("language")));
        }
    }

    private static Boolean flag(JSONObject controls, String name) throws JSONException {
        return controls.has(name) ? controls.getBoolean(name) : null;
    }

    private static ArrayList<Object> speedOptions(JSONArray values) throws JSONException {
        if (values == null) {
            return null;
        }
        ArrayList<Object> speeds = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            // [0.5,1,1.5,2] becomes the Doubles 0.5, 1.0, 1.5 and 2.0, boxed as Objects for an
            // option list.
            speeds.add(values.getDouble(i));
        }
        return speeds;
    }
}
