package org.conqat.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A message broker for a single JVM: publishing calls the local listeners of the topic synchronously. */
public class LocalMessageBroker implements IMessageBroker {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The listeners by topic. */
	private final Map<String, List<Consumer<String>>> listeners = new ConcurrentHashMap<>();

	@Override
	public void publish(String topic, String message) {
		for (Consumer<String> listener : listeners.getOrDefault(topic, List.of())) {
			try {
				listener.accept(message);
			} catch (RuntimeException e) {
				// One failing listener must not keep the message from the others.
				LOGGER.error("Listener for topic {} failed on message {}", topic, message, e);
			}
		}
	}

	@Override
	public void addListener(String topic, Consumer<String> listener) {
		listeners.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
