/*
 * Builds a Cast session playing a titled media whose custom data carries the meta text, and
 * registers it as the current session.
 */
package com.ralronia.aegis

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import org.json.JSONObject

/** The host's part: a media with a title, a subtitle and a "meta", playing on a Cast session. */
const val SAMPLE_META = """{"settings":{"controls":{"seekBarEnabled":true,"forwardEnabled":true,
 "seekStepSeconds":10,"speedOptions":[0.5,1,1.5,2]}},
 "chapters":[{"title":"Opening","startTime":0},{"title":"The harbour","startTime":95.5}],
 "captions":[{"url":"https://media.invalid/captions/en.vtt","label":"English","language":"en"}]}"""

fun castSession(meta: String? = SAMPLE_META, device: String = "Living Room TV"): CastSession {
    val customData = JSONObject()
    // Passing null leaves out the meta key, for media that has none.
    if (meta != null) customData.put("meta", meta)
    val media = MediaInfo(customData)
        .putString("com.google.android.gms.cast.metadata.TITLE", "Harbour Lights")
        .putString("com.google.android.gms.cast.metadata.SUBTITLE", "Episode 3")
    // A ten-minute media at one minute with volume 0.4, made current so code reading the session
    // manager finds it.
    return CastSession(device, media).also {
        it.client.durationMs = 600_000
        it.client.positionMs = 60_000
        it.volume = 0.4
        CastContext.SESSION_MANAGER.setCurrentSession(it)
    }
}
