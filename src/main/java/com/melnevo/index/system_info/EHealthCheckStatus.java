package com.melnevo.index.system_info;

/** The outcome of a {@link ESystemHealthCheck}. */
public enum EHealthCheckStatus {

	/** The checked part of the system does not work; features that need it refuse to run. */
	CRITICAL
}
