package com.melnevo.core.ai;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.function.Function;

import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * The {@link IAiModelProvider} of a server: the models are those of the AI engines of the server options
 * ({@link AiEngineOption}) that serve the task and the project.
 */
public class DefaultAiModelProvider implements IAiModelProvider {

	/** The server options that configure the AI engines. */
	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public DefaultAiModelProvider(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public boolean hasChatModel(ChatModelParameters parameters) {
		return hasModel(parameters.task(), parameters.project(), engine -> engine.chatModel);
	}

	@Override
	public boolean hasEmbeddingModel(EmbeddingModelParameters parameters) {
		return hasModel(parameters.task(), parameters.project(), engine -> engine.embeddingModel);
	}

	/** Returns whether an engine that serves the task and project names a model of the kind that the getter reads. */
	private boolean hasModel(EAiTask task, @Nullable String project, Function<AiEngineOption, String> model) {
		try {
			for (IOption option : ServerOptionRegistry
					.getServerMultiOptionAll(AiEngineOption.OPTION_ID, serverOptionIndex).values()) {
				AiEngineOption engine = (AiEngineOption) option;
				// Tasks match by enum constant name, e.g. tasks {"TEST_CLUSTERING"} serves only
				// that task, so renaming an EAiTask constant changes what configured engines
				// serve.
				if (!model.apply(engine).isEmpty() && (engine.tasks.isEmpty() || engine.tasks.contains(task.name()))
						&& (engine.projects.isEmpty() || engine.projects.contains(project))) {
					return true;
				}
			}
			// No configured engine means no model: this answers false, not an error.
			return false;
		} catch (StorageException e) {
			// The overriding methods declare no checked exception, so a storage failure is
			// rethrown unchecked.
			throw new IllegalStateException("The AI engine options cannot be read", e);
		}
	}
}
