package com.melnevo.core.runtime.api.scheduling;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Constants of the scheduling. Server-wide maintenance jobs run in the maintenance project, a pseudo project that is
 * not in the project index; its storage system holds only its scheduling state, the jobs' data goes to the global
 * indexes and those of the projects they work on.
 */
public final class SchedulingConstants {

	/** The public id of the maintenance project. */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_NAME = new PublicProjectId("melnevo-maintenance");

	/** The internal id of the maintenance project. */
	public static final InternalProjectId MAINTENANCE_PROJECT_INTERNAL_ID = new InternalProjectId(
			"00000000-0000-0000-0000-000000000000");

	/**
	 * The constructor throws, so this holder of constants cannot be instantiated, not even by
	 * reflection.
	 */
	private SchedulingConstants() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the id (public or internal) denotes the maintenance project. */
	public static boolean isMaintenance(IProjectId projectId) {
		// Checks both constants because the id may be public or internal. A null id gives false
		// rather than an exception, as it is only ever passed to equals.
		return MAINTENANCE_PROJECT_PUBLIC_NAME.equals(projectId) || MAINTENANCE_PROJECT_INTERNAL_ID.equals(projectId);
	}
}
