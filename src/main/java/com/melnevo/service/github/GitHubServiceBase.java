package com.melnevo.service.github;

import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.service.base.ApiBase;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import jakarta.ws.rs.NotFoundException;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;

/** Base of the services that read GitHub through the GitHub Apps configured for this server. */
public abstract class GitHubServiceBase extends ApiBase {

	/** The calling user, read on the request thread, as the parallel tasks of a request cannot read it. */
	private User user;

	/** Returns the descriptions of the configured apps that have an id and a private key. */
	protected List<GitHubApplicationDescription> getValidGitHubApplicationDescriptions() throws StorageException {
		// Descriptions with a blank id or private key are dropped here, so getGithubAppClient can
		// never pick them.
		return GitHubAppUtils.loadAllConfiguredApplications(openGlobalIndex(ServerOptionIndex.class)).stream()
				.filter(description -> !description.appId.isBlank() && !description.privateKey.isBlank()).toList();
	}

	/** Returns a client acting as the configured app with the id. */
	protected GitHubAppClient getGithubAppClient(String appId) throws StorageException {
		// An id that matches no valid app is answered with 404. If several configured apps share
		// an id, the first one wins.
		return getValidGitHubApplicationDescriptions().stream().filter(description -> description.appId.equals(appId))
				.findFirst().map(description -> new GitHubAppClient(description, getLogger()))
				.orElseThrow(() -> new NotFoundException("No GitHub App with the id " + appId));
	}

	@Override
	protected User getUser() {
		// The user is fetched from the request only on the first call. Later calls, including
		// calls from parallel tasks, get the cached value.
		if (user == null) {
			user = super.getUser();
		}
		return user;
	}

	/** Returns the executor of the work done in parallel for a request, whose tasks may read the calling user. */
	protected IParallelTaskExecutor getParallelTaskExecutor() {
		// This call is made only to fill the cache, so tasks on the common pool get the stored
		// user without reading the request.
		getUser();
		return IParallelTaskExecutor.forExecutorService(ForkJoinPool.commonPool());
	}

	/** Returns the logger of the service. */
	protected abstract Logger getLogger();
}
