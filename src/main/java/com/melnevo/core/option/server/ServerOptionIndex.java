/*
 * Declares the global index named server-options, which holds IOption values without extra storage
 * options; ServerOptionRegistry reads and writes its entries under the scope server.
 */
package com.melnevo.core.option.server;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** Stores the server options (scope "server"). */
@Index(name = ServerOptionIndex.NAME, valueClasses = IOption.class)
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		// The store goes to OptionIndexBase, whose inherited methods provide all option access for
		// this index.
		super(store);
	}
}
