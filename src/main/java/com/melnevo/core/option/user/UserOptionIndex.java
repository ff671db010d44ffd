package com.melnevo.core.option.user;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** Stores the options of the users; the scope of a user's options is the username. */
@Index(name = UserOptionIndex.NAME, valueClasses = IOption.class)
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		// All storage behaviour comes from the base class; this class only fixes the index name
		// and marks the index as global.
		super(store);
	}
}
