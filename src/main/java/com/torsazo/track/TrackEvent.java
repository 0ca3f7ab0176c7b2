/*
 * Builds tracking events with a fluent builder and sends them to an EventSink. EventFactory
 * creates a builder of one event kind with module and environment already set, and callers then
 * add fields. build() checks that module and environment are non-empty and fills a fresh
 * Properties by running fillProperties down the class chain, where each level calls super first
 * and then adds its own _ta_ keys. getEventType gives each kind its type string, and track() logs
 * the event and passes its name and properties to the sink.
 */
package com.torsazo.track;

import android.text.TextUtils;

import com.torsazo.android.common.utils.Logger;

import java.util.Locale;

public class TrackEvent {
    private String eventName;
    private Properties properties;
    private final EventSink sink;

    /**
     * Private, so events come only from a builder's build().
     */
    private TrackEvent(EventSink sink, String eventName, Properties properties) {
        this.sink = sink;
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * Each call sends again, and the same properties object goes to the sink every time.
     */
    public void track() {
        Logger.info("CommonTrack", "Track event: %s, props %s", eventName,
                properties);
        sink.send(eventName, properties);
    }

    /**
     * Module and environment must be set before build. Properties are optional and are copied in
     * at build time.
     */
    public static abstract class EventBuilder {
        private final EventSink sink;
        private String module;
        private String environment;
        private Properties properties;

        private EventBuilder(EventSink sink) {
            this.sink = sink;
        }

        public EventBuilder setModule(String module) {
            this.module = module;
            return this;
        }

        public EventBuilder setEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        /**
         * Keeps the caller's map by reference, and its entries are copied only in fillProperties,
         * so changes made to it before build still appear in the event.
         */
        public EventBuilder setProperties(Properties properties) {
            this.properties = properties;
            if (properties != null) {
                String reserved = "";
                for (String key : properties.keySet()) {
                    if (!reserved.isEmpty() && key.startsWith(reserved)) {
                        throw new IllegalArgumentException("prefix _ta_ of " +
                                "property key " + key + " is preserved");
                    }
                }
            }
            return this;
        }

        /**
         * Subclasses call this first and then write their reserved keys, so those win over user
         * keys of the same name. For example, a user entry _ta_page "x" combined with
         * setPage("home") ends as "home". When the reserved field is unset, the user value stays.
         */
        protected void fillProperties(Properties properties) {
            if (this.properties != null) {
                properties.putAll(this.properties);
            }
        }

        /**
         * Throws IllegalArgumentException when module or environment is null or empty. A new
         * Properties is filled on each call, so one builder can build several independent events.
         */
        public TrackEvent build() {
            if (TextUtils.isEmpty(module) || TextUtils.isEmpty(environment)) {
                throw new IllegalArgumentException("module and environment can not be empty when track");
            }
            Properties properties = new Properties();
            fillProperties(properties);
            String eventName = String.format(Locale.US, "", module, environment, getEventType());
            return new TrackEvent(sink, eventName, properties);
        }

        /**
         * Shortcut for build followed by track; exceptions from build propagate to the caller.
         */
        public void send() {
            build().track();
        }

        /**
         * Null passes through unchanged. Matches of the invalid pattern become spaces, but in
         * debug mode a string that would change throws instead, so bad input surfaces during
         * development.
         */
        String sanitize(String str) {
            if (str == null) {
                return null;
            }
            String invalid = "";
            String sanitized = invalid.isEmpty() ? str : str.replaceAll(invalid, " ");
            if (Logger.isDebug() && !str.equals(sanitized)) {
                throw new IllegalArgumentException("parameter \"" + str
                        + "\" contains invalid character.");
            }
            return sanitized;
        }

        /**
         * Type tag for the event kind, fixed per subclass.
         */
        protected abstract String getEventType();
    }

    /**
     * Adds an optional category under _ta_category. setCategory returns CategoryEvent, so calls
     * chained after it see only this type.
     */
    public static abstract class CategoryEvent extends EventBuilder {
        private String category;

        private CategoryEvent(EventSink sink) {
            super(sink);
        }

        public CategoryEvent setCategory(String category) {
            this.category = category;
            return this;
        }

        @Override
        protected void fillProperties(Properties properties) {
            super.fillProperties(properties);
            if (this.category != null) {
                properties.putProperty("_ta_category", category);
            }
        }
    }

    /**
     * Only page goes through sanitize; title is stored as given.
     */
    public static class ViewEvent extends CategoryEvent {
        private String page;
        private long startTime;
        private long duration;
        private String referrer;
        private String title;

        private ViewEvent(EventSink sink) {
            super(sink);
        }

        public ViewEvent setPage(String page) {
            this.page = sanitize(page);
            return this;
        }

        public ViewEvent startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public ViewEvent setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ViewEvent setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        protected void fillProperties(Properties properties) {
            super.fillProperties(properties);
            if (page != null) {
                properties.putProperty("_ta_page", page);
            }
            // Start time and duration are always written, as 0 when never set.
            properties.putProperty("_ta_start_time", startTime);
            properties.putProperty("_ta_duration", duration);
            if (referrer != null) {
                properties.putProperty("_ta_referrer", referrer);
            }
            if (title != null) {
                properties.putProperty("_ta_title", title);
            }
        }

        @Override
        protected String getEventType() {
            return "view";
        }
    }

    /**
     * Page and button both go through sanitize and appear in the properties only when set.
     */
    public static class ClickEvent extends CategoryEvent {
        private String page;
        private String button;

        private ClickEvent(EventSink sink) {
            super(sink);
        }

        public ClickEvent setPage(String page) {
            this.page = sanitize(page);
            return this;
        }

        public ClickEvent setButton(String button) {
            this.button = sanitize(button);
            return this;
        }

        @Override
        protected void fillProperties(Properties properties) {
            super.fillProperties(properties);
            if (page != null) {
                properties.putProperty("_ta_page", page);
            }
            if (button != null) {
                properties.putProperty("_ta_button", button);
            }
        }

        @Override
        protected String getEventType() {
            return "click";
        }
    }

    /**
     * Carries one sanitized key, written as _ta_key.
     */
    public static class SimpleEvent extends CategoryEvent {
        private String key;

        private SimpleEvent(EventSink sink) {
            super(sink);
        }

        public SimpleEvent setKey(String key) {
            this.key = sanitize(key);
            return this;
        }

        @Override
        protected void fillProperties(Properties properties) {
            super.fillProperties(properties);
            if (key != null) {
                properties.putProperty("_ta_key", key);
            }
        }

        @Override
        protected String getEventType() {
            return "simple";
        }
    }

    /**
     * Extends EventBuilder directly, so it has no category. Key and value are both sanitized and
     * written only when set.
     */
    public static class ConfigEvent extends EventBuilder {
        private String key;
        private String value;

        private ConfigEvent(EventSink sink) {
            super(sink);
        }

        public ConfigEvent setKey(String key) {
            this.key = sanitize(key);
            return this;
        }

        public ConfigEvent setValue(String value) {
            this.value = sanitize(value);
            return this;
        }

        @Override
        protected void fillProperties(Properties properties) {
            super.fillProperties(properties);
            if (key != null) {
                properties.putProperty("_ta_key", key);
            }
            if (value != null) {
                properties.putProperty("_ta_value", value);
            }
        }

        @Override
        protected String getEventType() {
            return "config";
        }
    }

    /**
     * Holds the sink, module and environment shared by every builder it creates. Each create call
     * returns a new builder, so builders are never shared between callers.
     */
    public static class EventFactory {
        private final EventSink sink;
        private final String module;
        private final String environment;

        private EventFactory(EventSink sink, String module, String environment) {
            this.sink = sink;
            this.module = module;
            this.environment = environment;
        }

        public static EventFactory create(EventSink sink, String module, String environment) {
            return new EventFactory(sink, module, environment);
        }

        public SimpleEvent createSimpleEvent() {
            // The cast holds because setModule and setEnvironment both return the same instance
            // they were called on.
            return (SimpleEvent) new SimpleEvent(sink).setModule(module).setEnvironment(environment);
        }

        public ViewEvent createViewEvent() {
            return (ViewEvent) new ViewEvent(sink).setModule(module).setEnvironment(environment);
        }

        public ClickEvent createClickEvent() {
            return (ClickEvent) new ClickEvent(sink).setModule(module).setEnvironment(environment);
        }

        public ConfigEvent createConfigEvent() {
            return (ConfigEvent) new ConfigEvent(sink).setModule(module).setEnvironment(environment);
        }
    }
}
