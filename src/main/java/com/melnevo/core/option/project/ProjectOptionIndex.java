/*
 * Declares the per-project index named project-options, which holds IOption values and carries the
 * NO_ROLLBACK storage option; ProjectOptionRegistry writes its entries under the scope <p>, with
 * keys formed from the option name and an optional selector.
 */
package com.melnevo.core.option.project;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionIndexBase;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;

/** Stores the options of a project. */
@Index(name = ProjectOptionIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = IOption.class)
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		// The class adds no methods of its own, so all option access is inherited from
		// OptionIndexBase, which receives the store here.
		super(store);
	}
}
