package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders (the served AAR lacks them): each builds the map of
 * hit parameters that Tracker.send takes.
 */
public class HitBuilders {

    protected static class HitBuilder {
        protected final Map<String, String> hit = new HashMap<>();

        protected HitBuilder(String type) {
            // Keys here are plain words such as type; the real builders use parameter keys such as
            // &t, &ec, &ea.
            hit.put("type", type);
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }
    }
}
