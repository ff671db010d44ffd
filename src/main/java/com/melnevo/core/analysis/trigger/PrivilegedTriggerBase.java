package com.melnevo.core.analysis.trigger;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.distribution.LocalLockProvider;

/**
 * Base of privileged triggers that run a job in a fresh instance: the scheduler's trigger is a prototype, each job
 * runs in a new instance of the class (constructor without parameters) that {@link #init} hands the job and storage.
 */
public abstract class PrivilegedTriggerBase extends PrivilegedTrigger {

	/** The locks of this server process. */
	private static final ILockProvider LOCK_PROVIDER = new LocalLockProvider();

	/** The job this instance runs. */
	protected JobDescriptor jobDescriptor;

	/** The storage. */
	protected IndexLayer indexLayer;

	/** The lock provider. */
	protected ILockProvider lockProvider;

	/** The configuration of the server instance. */
	protected InstanceConfiguration instanceConfiguration;

	/** The scheduled job in whose course this instance runs. */
	private ScheduledJob context;

	/** Sets the job, storage and context this instance runs with. */
	public void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, ScheduledJob context) {
		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.context = context;
	}

	/** Returns the scheduled job in whose course this instance runs. */
	protected ScheduledJob getContext() {
		return context;
	}

	@Override
	public final Collection<? extends IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer)
			throws Exception {
		// Each job gets a fresh instance of the concrete subclass, so job-specific fields never
		// leak between jobs. This needs a constructor without parameters, otherwise
		// NoSuchMethodException is thrown.
		Constructor<? extends PrivilegedTriggerBase> constructor = getClass().getDeclaredConstructor();
		// This lets subclasses keep that constructor private or package-private.
		constructor.setAccessible(true);
		PrivilegedTriggerBase trigger = constructor.newInstance();
		// The lock provider is static and shared by all instances, so locks hold across all jobs
		// of this server process. The instance configuration is created anew for each job.
		trigger.init(job.getJob(), indexLayer, LOCK_PROVIDER, new InstanceConfiguration(), job);
		trigger.execute();
		// A privileged trigger never returns post-trigger actions.
		return List.of();
	}

	/** Runs the job of this instance. */
	public abstract void execute() throws Exception;
}
