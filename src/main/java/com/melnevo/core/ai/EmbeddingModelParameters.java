package com.melnevo.core.ai;

import org.jspecify.annotations.Nullable;

/**
 * What an embedding model is asked for: the task and, optionally, the project (public id) it is used in.
 *
 * @param task the task
 * @param project the public id of the project, or {@code null} for none
 */
public record EmbeddingModelParameters(EAiTask task, @Nullable String project) {

	/** Starts the parameters of an embedding model for the task. */
	public static Builder builder(EAiTask task) {
		// The task is the only required part. The project stays null until setProject is called,
		// which the model provider treats as no project.
		return new Builder(task);
	}

	/** Collects the parameters. */
	public static class Builder {

		private final EAiTask task;

		private @Nullable String project;

		private Builder(EAiTask task) {
			this.task = task;
		}

		/** Sets the public id of the project. */
		public Builder setProject(String project) {
			this.project = project;
			return this;
		}

		/** Builds the parameters. */
		public EmbeddingModelParameters build() {
			// Building does not reset the builder, so it can build again with the same values.
			return new EmbeddingModelParameters(task, project);
		}
	}
}
