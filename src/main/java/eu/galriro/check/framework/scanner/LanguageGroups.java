package eu.galriro.check.framework.scanner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Named groups of {@link ELanguage}s. */
public final class LanguageGroups {

	/** C and C++ (unmodifiable). */
	public static final Set<ELanguage> C_AND_CPP = Collections.unmodifiableSet(EnumSet.of(ELanguage.C, ELanguage.CPP));

	/**
	 * C, C++ and C++/CLI. Callers need an {@link EnumSet}, so this one is modifiable: callers must not change it.
	 */
	public static final EnumSet<ELanguage> C_CPP_AND_MS_CLI = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI);

	/**
	 * The class only holds constants. Instantiation throws, even when this constructor is reached
	 * by reflection.
	 */
	private LanguageGroups() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
