package org.conqat.engine.persistence.distribution;

/** Delivers messages published on a topic to the parts of the server interested in that topic. */
public interface IMessageBroker {

	/** Publishes the message to all listeners of the topic. */
	void publish(String topic, String message);
}
