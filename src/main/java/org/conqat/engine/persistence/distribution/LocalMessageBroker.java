package org.conqat.engine.persistence.distribution;

/** A message broker for a single JVM, in which no part of the server listens to any topic. */
public class LocalMessageBroker implements IMessageBroker {

	/**
	 * Messages are dropped: publishing never blocks and never fails.
	 */
	@Override
	public void publish(String topic, String message) {
		// Nothing in this server registers for topics, so there is no one to deliver to.
	}
}
