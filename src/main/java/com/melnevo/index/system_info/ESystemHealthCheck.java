package com.melnevo.index.system_info;

import com.melnevo.core.index.IndexLayer;

/** Checks of the health of the server, each reporting a status and a message for the administrator. */
public enum ESystemHealthCheck {

	/**
	 * Whether a valid licence is installed. This server has no licence store and no licence key exists, so no
	 * licence is ever installed and the check is always {@link EHealthCheckStatus#CRITICAL}.
	 */
	LICENSE {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) {
			// The index layer is not used, so the result never depends on stored data.
			return new CheckResult(EHealthCheckStatus.CRITICAL,
					"No valid license is installed on this server. Features that need a license are not available.");
		}
	};

	/** Performs the check on the server whose storage the index layer gives access to. */
	public abstract CheckResult performCheck(IndexLayer indexLayer);

	/** The result of a check: its status and a message that explains it. */
	public record CheckResult(EHealthCheckStatus status, String message) {
	}
}
