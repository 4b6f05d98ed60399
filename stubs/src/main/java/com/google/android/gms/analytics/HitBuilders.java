// Stand-in for the analytics service's hit builders (com.google.android.gms.analytics): the setters
// CommonHelper calls; build() gives the hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder<T>> {
		protected final Map<String, String> fields = new HashMap<String, String>();

		/**
		 * Fields are stored under plain names such as "type" and "category", unlike the analytics
		 * library, whose hits use protocol keys such as "&t" and "&ec".
		 */
		protected HitBuilder(String type) {
			fields.put("type", type);
		}

		@SuppressWarnings("unchecked")
		protected T set(String name, String value) {
			fields.put(name, value);
			return (T) this;
		}

		public T setCategory(String category) {
			return set("category", category);
		}

		public T setLabel(String label) {
			return set("label", label);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setValue(long value) {
			return set("value", String.valueOf(value));
		}

		public TimingBuilder setVariable(String variable) {
			return set("variable", variable);
		}
	}
}
