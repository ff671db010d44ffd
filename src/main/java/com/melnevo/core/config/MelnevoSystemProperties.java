package com.melnevo.core.config;

import java.util.Optional;
import java.util.function.Function;

/** The Java system properties ({@code -Dname=value}) that configure the server, each read when asked for. */
public final class MelnevoSystemProperties {

	/** Id of the HubSpot portal whose chat the UI embeds; the chat is off without it. */
	public static final SystemProperty<Optional<String>> HUBSPOT_CHAT_PORTAL_ID = new SystemProperty<>(
			"com.melnevo.hubspot-chat-portal-id", Optional::ofNullable);

	private MelnevoSystemProperties() {
		// constants only
	}

	/**
	 * A system property with the conversion of its text (which is {@code null} if the property is not set) into its
	 * value.
	 */
	public record SystemProperty<T>(String name, Function<String, T> converter) {

		/** Returns the current value of the property. */
		public T getValue() {
			return converter.apply(System.getProperty(name));
		}
	}
}
