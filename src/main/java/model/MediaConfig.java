/*
 * Plain records nested in three levels, config to settings to controls, with boxed fields so that
 * every value can be absent.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A media's settings and chapters, as read from its meta. A null part is one the meta leaves out.
 */
public record MediaConfig(Settings settings, List<Chapter> chapters) {

    /**
     * MetaParser builds it with null controls when the meta's settings have no controls object.
     */
    public record Settings(Controls controls) {
    }

    /**
     * Which controls the expanded controls screen shows; a null flag leaves its control shown.
     * speedOptions holds Doubles.
     */
    public record Controls(Boolean seekBarEnabled, Boolean timeTextEnabled, Boolean forwardEnabled,
                           Boolean rewindEnabled, Boolean playPauseEnabled, Boolean chaptersEnabled,
                           Boolean captionsEnabled, Boolean speedEnabled, Double seekStepSeconds,
                           ArrayList<Object> speedOptions) {
    }
}
