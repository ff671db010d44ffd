package com.melnevo.index.repository;

/**
 * The repository log entry of a commit as the services answer it.
 *
 * @param logEntry the entry
 */
public record RepositoryLogEntryAggregate(RepositoryLogEntry logEntry) {
}
