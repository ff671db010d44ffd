package com.melnevo.core.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.IAiEngineRestClient.ChatCompletion;
import com.melnevo.core.ai.IAiEngineRestClient.ChatMessage;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.client.Retrofit;

import jakarta.ws.rs.NotFoundException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The {@link IAiEngineProvider} of a server: the AI engines are configured in the server options, their use is
 * recorded in the {@link AiEngineUsageIndex}, and option changes are announced through the message broker.
 */
public class DefaultAiEngineProvider implements IAiEngineProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How long the answer of a model may take. */
	private static final Duration READ_TIMEOUT = Duration.ofMinutes(5);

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

	/**
	 * {@inheritDoc}
	 * <p>
	 * The instruction and the content are sent as two user messages. An engine that is not configured or has no chat
	 * model is answered with a {@link NotFoundException}.
	 */
	@Override
	public String complete(String engineName, LlmPrompt prompt) throws ServiceCallException {
		AiEngineOption engine;
		try {
			// The multi-option map is keyed by option id, a colon and the engine name, e.g.
			// "ai.engines:local" for the engine "local".
			engine = (AiEngineOption) ServerOptionRegistry.getServerMultiOptionAll(AiEngineOption.OPTION_ID,
					serverOptionIndex).get(AiEngineOption.OPTION_ID + ":" + engineName);
		} catch (StorageException e) {
			// A storage failure is reported as a failed call, so callers handle one checked
			// exception.
			throw new ServiceCallException("The AI engine options cannot be read", e);
		}
		// An engine that offers only an embedding model counts as not configured here.
		if (engine == null || engine.chatModel.isEmpty()) {
			throw new NotFoundException("No AI engine with a chat model is configured as '" + engineName + "'.");
		}
		List<ChatMessage> messages = new ArrayList<>();
		// The instruction goes first, then the content, each as its own user message. The content
		// message is left out when the content is null.
		messages.add(new ChatMessage("user", prompt.prompt()));
		if (prompt.content() != null) {
			messages.add(new ChatMessage("user", prompt.content()));
		}
		Retrofit.Builder client = Retrofit.builder(engine.url).withReadTimeout(READ_TIMEOUT)
				.withInteractionLogger(LOGGER);
		// An empty API key means the request carries no bearer authentication. The key is added to
		// the same builder before create, so it applies to the client created below.
		if (!engine.apiKey.isEmpty()) {
			client.withBearerAuthentication(engine.apiKey);
		}
		ChatCompletion completion = client.create(IAiEngineRestClient.class)
				.complete(new IAiEngineRestClient.ChatRequest(engine.chatModel, messages));
		// Missing or empty choices count as a failure. This is checked before recording, so a call
		// without an answer is not counted.
		if (completion.choices() == null || completion.choices().isEmpty()) {
			throw new ServiceCallException("The AI engine '" + engineName + "' gave no answer");
		}
		// A recording failure is only logged, since the answer has already arrived and is still
		// returned.
		try {
			// An engine that reports no usage still counts the request, with zero tokens.
			usageIndex.recordUsage(engineName, completion.usage() == null ? 0 : completion.usage().promptTokens(),
					completion.usage() == null ? 0 : completion.usage().completionTokens());
		} catch (StorageException e) {
			LOGGER.error("The use of the AI engine " + engineName + " cannot be recorded: " + e.getMessage(), e);
		}
		// Only the first choice is used; any others are ignored.
		return completion.choices().getFirst().message().content();
	}
}
