package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.conqat.engine.commons.findings.location.ElementLocation;

/**
 * Base class of all checks. A check is created per file through {@link #createInstance(Class)}, gets its option
 * values (the fields annotated with {@link eu.galriro.check.framework.core.option.CheckOption} and
 * {@link #getAdditionalOptions(String)}), is {@link #initialize() initialized}, gets its {@link #context} and is
 * {@link #execute() executed}.
 */
public abstract class CheckImplementationBase {

	/** The context of the file the check runs on. */
	protected ICheckContext context;

	/** Creates an instance of the given check class through its public no-argument constructor. */
	public static CheckImplementationBase createInstance(Class<?> checkClass) throws CheckException {
		// This check comes before the cast, so a class of the wrong kind gives a CheckException
		// with its name rather than a ClassCastException.
		if (!CheckImplementationBase.class.isAssignableFrom(checkClass)) {
			throw new CheckException(checkClass.getName() + " is no subclass of " + CheckImplementationBase.class.getName());
		}
		try {
			// Only a public no-argument constructor is found. A missing or non-public constructor,
			// an abstract class, or a constructor that throws all end up as
			// ReflectiveOperationException and are wrapped.
			return (CheckImplementationBase) checkClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CheckException("Cannot instantiate check " + checkClass.getName(), e);
		}
	}

	/** Prepares the check after its options are set, e.g. compiles patterns given as options. */
	public void initialize() throws CheckException {
		// nothing to prepare by default
	}

	/** Analyses the file of the {@link #context} and stores findings. */
	public abstract void execute() throws CheckException;

	/** Returns the options of the check that are not annotated fields. */
	public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
		// By default a check has only its annotated options.
		return List.of();
	}

	/** Returns the code view the check analyses. */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/** Returns the top-level entities of the file in the check's code view. */
	protected List<ShallowEntity> getRootChildren() throws CheckException {
		// The runner sets the context only after initialize(), so these helpers fail on a null
		// context if called from initialize().
		return context.getAbstractSyntaxTree(getCodeViewOption());
	}

	/** Returns a builder for a finding with the given message and location. */
	protected CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		return context.createFindingBuilder(message, location);
	}

	/** Returns a builder for locations in the file. */
	protected CheckLocationBuilder buildLocation() {
		return context.buildLocation();
	}
}
