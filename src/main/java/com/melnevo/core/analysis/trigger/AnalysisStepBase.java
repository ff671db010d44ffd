package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.IStorageIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * The base of analysis steps, the triggers that analyse a project's code. The trigger that the scheduler compiles from
 * a {@link TriggerDescription} is a prototype: each job runs in a new instance of the step's class whose fields
 * marked with {@link StepParameter}, {@link StepParameterObject}, {@link IndexAccess}, {@link IndexAccess.Dynamic},
 * {@link GlobalIndexAccess} and {@link DeltaSource} are set from the trigger's parameters, the job's project and the
 * job's parameter. A list parameter (also one per code scope, which is for the default code scope) holds one value
 * a line. The stores of the indexes a step writes are the
 * trigger's write stores.
 */
public abstract class AnalysisStepBase implements ITrigger {

	/** The executor that jobs run their parallel tasks on. */
	private static final IParallelTaskExecutor PARALLEL_TASK_EXECUTOR = IParallelTaskExecutor
			.forExecutorService(ForkJoinPool.commonPool());

	/** The configuration of the trigger. */
	private TriggerDescription description;

	/** The job that this instance runs. */
	private JobDescriptor jobDescriptor;

	/** The storage. */
	private IndexLayer indexLayer;

	/** The stores of the indexes the step writes, once worked out. */
	private Set<String> writeStores;

	/** Sets the configuration of the trigger. */
	public void init(TriggerDescription description) {
		this.description = description;
		// Dropping the cached stores makes a re-initialised prototype work them out again from the
		// new parameters, which can name dynamic stores.
		writeStores = null;
	}

	@Override
	public final Collection<? extends IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer)
			throws Exception {
		// Each job runs in a new instance made by the no-argument constructor, which may be
		// private. The prototype passes on only the description, so state a job leaves in fields
		// never reaches another job.
		Constructor<? extends AnalysisStepBase> constructor = getClass().getDeclaredConstructor();
		constructor.setAccessible(true);
		AnalysisStepBase step = constructor.newInstance();
		step.description = description;
		step.jobDescriptor = job.getJob();
		step.indexLayer = indexLayer;
		// Fields are injected before the post-injection methods run, so those methods can use
		// them; runStep comes last.
		step.injectFields();
		step.runPostInjectionMethods();
		Collection<? extends IPostTriggerAction> actions = step.runStep();
		// Commits are recorded only when runStep returns normally, and before the actions are
		// handed back.
		step.storeScheduledCommits(actions);
		return actions;
	}

	/** Runs the job of this instance and returns the actions the scheduler takes afterwards. */
	protected abstract Collection<? extends IPostTriggerAction> runStep() throws Exception;

	/** Returns the commit the job runs for, or {@code null}. */
	public CommitDescriptor getSchedulingCommit() {
		return jobDescriptor.getSchedulingCommit();
	}

	/** Returns the project of the job. */
	protected InternalProjectId getProjectId() {
		return jobDescriptor.getInternalProjectId();
	}

	/** Returns the storage. */
	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the monitor that measures the phases of this job. */
	protected StepProfilingMonitor getProfilingMonitor() {
		return new StepProfilingMonitor(String.valueOf(description.getTriggerId()));
	}

	/** Returns the executor on whose threads the job may run tasks in parallel. */
	protected IParallelTaskExecutor getParallelTaskExecutor() {
		return PARALLEL_TASK_EXECUTOR;
	}

	/** Returns the trigger parameter, or {@code null} if the trigger has none of the name. */
	protected String getParameter(String name) {
		return description.getParameters().get(name);
	}

	/**
	 * Records the commits that the actions schedule in the {@link CommitDescriptorIndex}, with their parents. A commit
	 * whose first parent is on another branch forks its branch from there.
	 */
	private void storeScheduledCommits(Collection<? extends IPostTriggerAction> actions) throws StorageException {
		for (IPostTriggerAction action : actions) {
			if (action instanceof IPostTriggerAction.ScheduleCommitJob scheduleCommitJob) {
				ParentedCommitDescriptor commit = scheduleCommitJob.commit();
				CommitDescriptorIndex.open(indexLayer, getProjectId()).addCommit(commit);
				// A commit without a first parent sets no branch origin.
				if (commit.getFirstParentCommit() != null) {
					indexLayer.openNonCommitResolvingProjectStorageSystem(getProjectId())
							.setBranchOrigin(commit.getBranchName(), commit.getFirstParentCommit());
				}
			}
		}
	}

	private void injectFields() throws ReflectiveOperationException, StorageException, JsonSerializationException {
		// Opened once and shared by all project index fields.
		ProjectStorageSystem storageSystem = indexLayer.openNonCommitResolvingProjectStorageSystem(getProjectId());
		for (Field field : getAnnotatedFields()) {
			field.setAccessible(true);
			StepParameter parameter = field.getAnnotation(StepParameter.class);
			// A field with several annotations is handled by the first matching branch. The final
			// branch covers IndexAccess and IndexAccess.Dynamic.
			if (parameter != null) {
				injectParameter(this, field, parameter);
			} else if (field.isAnnotationPresent(StepParameterObject.class)) {
				field.set(this, createParameterObject(field.getType()));
			} else if (field.isAnnotationPresent(DeltaSource.class)) {
				// A job without a KeyDelta gets an empty delta, so the field is never null.
				field.set(this, Objects.requireNonNullElseGet(jobDescriptor.getParameterObject(KeyDelta.class),
						() -> new KeyDelta(List.of(), List.of())));
			} else if (field.isAnnotationPresent(GlobalIndexAccess.class)) {
				field.set(this, indexLayer.openGlobalIndex(field.getType()));
			} else {
				field.set(this, storageSystem.openProjectIndex(field.getType(), getStoreName(field), null));
			}
		}
	}

	/** Runs the methods marked with {@link PostStepParameterInjection}, those of superclasses first. */
	private void runPostInjectionMethods() throws ReflectiveOperationException, StorageException {
		List<Class<?>> types = new ArrayList<>();
		for (Class<?> type = getClass(); type != AnalysisStepBase.class; type = type.getSuperclass()) {
			// Adding at the front puts superclasses first. Methods of AnalysisStepBase itself are
			// never run. Within one class getDeclaredMethods follows no particular order, so
			// several marked methods there must not depend on each other.
			types.addFirst(type);
		}
		for (Class<?> type : types) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.isAnnotationPresent(PostStepParameterInjection.class)) {
					method.setAccessible(true);
					try {
						method.invoke(this);
					} catch (InvocationTargetException e) {
						// A StorageException from the method is rethrown unwrapped; any other
						// failure stays wrapped in InvocationTargetException.
						if (e.getCause() instanceof StorageException storageException) {
							throw storageException;
						}
						throw e;
					}
				}
			}
		}
	}

	/** Creates the object and sets its fields marked with {@link StepParameter}. */
	private Object createParameterObject(Class<?> type) throws ReflectiveOperationException {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object parameterObject = constructor.newInstance();
		// Only StepParameter fields of the object and its superclasses are set; index and delta
		// annotations have no effect here.
		for (Class<?> current = type; current != Object.class; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				StepParameter parameter = field.getAnnotation(StepParameter.class);
				if (parameter != null) {
					field.setAccessible(true);
					injectParameter(parameterObject, field, parameter);
				}
			}
		}
		return parameterObject;
	}

	private void injectParameter(Object target, Field field, StepParameter parameter)
			throws ReflectiveOperationException {
		String value = getParameter(parameter.value());
		if (value == null) {
			if (!parameter.optional()) {
				throw new IllegalStateException("Trigger " + description.getTriggerId() + " lacks the parameter "
						+ parameter.value());
			}
			// A missing optional parameter leaves the field's initial value.
			return;
		}
		Class<?> type = field.getType();
		if (type == boolean.class || type == Boolean.class) {
			// Values are not trimmed. Boolean.parseBoolean reads anything but "true" (any case) as
			// false, while " 5" makes parseInt throw NumberFormatException.
			field.set(target, Boolean.parseBoolean(value));
		} else if (type == int.class || type == Integer.class) {
			field.set(target, Integer.parseInt(value));
		} else if (type == long.class || type == Long.class) {
			field.set(target, Long.parseLong(value));
		} else if (type == Class.class) {
			field.set(target, Class.forName(value));
		} else if (type == List.class) {
			field.set(target, StringUtils.splitLinesAsList(value));
		} else if (type == CodeScopeAware.class) {
			field.set(target, CodeScopeAware.defaultCodeScopeWithValue(StringUtils.splitLinesAsList(value)));
		} else {
			field.set(target, value);
		}
	}

	/** Returns the fields of the step's class and its superclasses that get a parameter or an index. */
	private List<Field> getAnnotatedFields() {
		List<Field> fields = new ArrayList<>();
		// Stops before AnalysisStepBase, whose own fields are never injected.
		for (Class<?> type = getClass(); type != AnalysisStepBase.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(StepParameter.class) || field.isAnnotationPresent(StepParameterObject.class)
						|| field.isAnnotationPresent(IndexAccess.class)
						|| field.isAnnotationPresent(IndexAccess.Dynamic.class)
						|| field.isAnnotationPresent(GlobalIndexAccess.class)
						|| field.isAnnotationPresent(DeltaSource.class)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/** Returns the name of the store of the project index of the field. */
	private String getStoreName(Field field) {
		// Call only for fields with IndexAccess or IndexAccess.Dynamic.
		if (field.isAnnotationPresent(IndexAccess.Dynamic.class)) {
			String storeName = getParameter(TriggerBuilder.dynamicIndexParameter(field.getType()));
			// The store name of a dynamic index has no default.
			if (storeName == null) {
				throw new IllegalStateException("Trigger " + description.getTriggerId() + " names no store of "
						+ field.getType().getName());
			}
			return storeName;
		}
		String indexName = field.getAnnotation(IndexAccess.class).indexName();
		// An empty indexName falls back to the name in the index class's own annotation.
		if (indexName.isEmpty()) {
			return IStorageIndex.getIndexAnnotation(field.getType()).name();
		}
		return indexName;
	}

	/**
	 * Returns the stores of the indexes the step writes. The scheduler asks the compiled trigger for them whenever it
	 * selects a job, so they are worked out from the fields once.
	 */
	@Override
	public Set<String> getWriteStores() {
		if (writeStores == null) {
			writeStores = findWriteStores();
		}
		return writeStores;
	}

	private Set<String> findWriteStores() {
		Set<String> stores = new HashSet<>();
		for (Field field : getAnnotatedFields()) {
			IndexAccess access = field.getAnnotation(IndexAccess.class);
			IndexAccess.Dynamic dynamicAccess = field.getAnnotation(IndexAccess.Dynamic.class);
			if ((access != null && access.value() == EIndexAccessMode.READ_WRITE)
					|| (dynamicAccess != null && dynamicAccess.value() == EIndexAccessMode.READ_WRITE)) {
				stores.add(getStoreName(field));
			}
		}
		// The result is unmodifiable, and empty if no field is written.
		return Set.copyOf(stores);
	}

	@Override
	public Optional<Duration> getPeriod() {
		// The period parameter holds whole seconds, e.g. "3600" for one hour. Without it the
		// trigger has no period, and a non-number throws NumberFormatException.
		return Optional.ofNullable(getParameter(SchedulingConfiguration.PERIOD_PARAMETER))
				.map(seconds -> Duration.ofSeconds(Long.parseLong(seconds)));
	}

	@Override
	public boolean isPreAnnouncing() {
		// Decided by the class implementing the interface, not by a trigger parameter.
		return this instanceof IPreAnnouncingAnalysisStep;
	}
}
