package com.melnevo.core.ai;

import com.melnevo.core.option.server.ServerOptionIndex;

import org.conqat.engine.persistence.distribution.IMessageBroker;

/**
 * The {@link IAiEngineProvider} of a server: the AI engines are configured in the server options, their use is
 * recorded in the {@link AiEngineUsageIndex}, and option changes are announced through the message broker.
 */
public class DefaultAiEngineProvider implements IAiEngineProvider {

	/** The server options that configure the AI engines. */
	private final ServerOptionIndex serverOptionIndex;

	/** Records the use of the engines. */
	private final AiEngineUsageIndex usageIndex;

	/** Announces changes of the engine configuration. */
	private final IMessageBroker messageBroker;

	/** Constructor. */
	public DefaultAiEngineProvider(ServerOptionIndex serverOptionIndex, AiEngineUsageIndex usageIndex,
			IMessageBroker messageBroker) {
		this.serverOptionIndex = serverOptionIndex;
		this.usageIndex = usageIndex;
		this.messageBroker = messageBroker;
	}
}
