package org.conqat.engine.persistence.distribution;

import java.util.function.Consumer;

/** Delivers messages published on a topic to the listeners registered for that topic. */
public interface IMessageBroker {

	/** Publishes the message to all listeners of the topic. */
	void publish(String topic, String message);

	/** Registers a listener for the messages of the topic. */
	void addListener(String topic, Consumer<String> listener);
}
