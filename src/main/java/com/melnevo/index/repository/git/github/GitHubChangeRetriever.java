package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.GitChangeRetriever;

/** The change retriever of GitHub connectors: reads the repository that the GitHub App reaches with Git. */
public class GitHubChangeRetriever extends GitChangeRetriever {
}
