package eu.galriro.check.util.clang;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXUnsavedFile;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangJniLoader;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.system.SystemUtils;

/**
 * Wrapper around a {@link eu.galriro.clang.Clang} translation unit for a specific source file.
 */
public class ClangTranslationUnitWrapper implements AutoCloseable {

    /** Constant for an empty wrapper, i.e. a non-null object that represents the result of parsing empty input, without having to invoke Clang on empty input. */
    public static final ClangTranslationUnitWrapper EMPTY = new ClangTranslationUnitWrapper(null, null);
    /**
     * Parse option flag for an incomplete translation unit: if set, a source file is considered
     * a partial translation unit.
     */
    private static final int PARSE_OPTION_INCOMPLETE = 2;
    /**
     * Parse option flag: if set, the parse operation continues even if a precompiled header file can't be built.
     */
    private static final int PARSE_OPTION_KEEP_GOING = 0x200;
    /** Flag for single file parse. */
    private static final int PARSE_OPTION_SINGLE_FILE_PARSE = 1024;
    
    /**
     * On some 64-bit systems that have a 32-bit JVM installed, no error message
     * is raised while trying to load the native library. However, it will fail
     * to work as soon as a native method is invoked. This error message comes
     * from the operating system, and unfortunately we have no better way than
     * matching the message.
     */
    private static final String BITNESS_MISMATCH_ERROR_MESSAGE = "Can't load IA 32-bit";

    private static final Logger LOGGER = LogManager.getLogger();

    /** see {@link Clang#clang_createIndex(int, int)}. */
    private SWIGTYPE_p_void clangIndex;

    /** The translation unit parsed for the main file. */
    private SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit;

    /** Constructor. */
    private ClangTranslationUnitWrapper(SWIGTYPE_p_void clangIndex, SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit) {
        // Both are null only for EMPTY; dispose checks each separately, so a null field is
        // skipped.
        this.clangIndex = clangIndex;
        this.mainTranslationUnit = mainTranslationUnit;
    }

    /** Returns the translation unit for the main file. May be <code>null</code> for the empty wrapper or after disposal. */
    public SWIGTYPE_p_CXTranslationUnitImpl getMainTranslationUnit() {
        return mainTranslationUnit;
    }

    /** Returns whether the object represents the empty translation unit. */
    public boolean isEmpty() {
        // Identity comparison: only the shared constant counts as empty, never a separately built
        // wrapper.
        return this == EMPTY;
    }

    /** Creates a new translation unit wrapper for the given {@link ITokenElementContext}. */
    public static ClangTranslationUnitWrapper createForContext(ITokenElementContext context) throws ConQATException {
        String text = null;
        try {
            text = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
        } catch (CheckException e) {
            throw new ConQATException("Could not retrieve text content for clang initialization.", e);
        }
        return createForText(context.getUniformPath(), text, context.getLanguage());
    }

    /**
     * Creates a new translation unit wrapper for the given file content
     * 
     * @throws ConQATException
     *             if creation fails
     */
    public static ClangTranslationUnitWrapper createForText(String uniformPath, String text, ELanguage language) throws ConQATException {

        // Skips loading and invoking Clang for empty input; callers get the shared EMPTY, and
        // disposing it changes nothing because its fields are null.
        if (text.isEmpty()) {
            return EMPTY;
        }

        try {
            // Native library loading happens inside the try so a link failure turns into a
            // ConQATException below.
            ClangJniLoader.ensureLoaded();

            SWIGTYPE_p_void clangIndex = Clang.clang_createIndex(0, 0);
            if (clangIndex == null) {
                CCSMAssert.fail("Failed to create a clang index");
            }

            CXUnsavedFile file = createUnsavedFile(uniformPath, text);
            try {
                // Combines three flags into one bit mask: 2, 0x200 and 1024 are distinct bits, so
                // OR gives 0x602.
                long options = PARSE_OPTION_INCOMPLETE | PARSE_OPTION_SINGLE_FILE_PARSE
                        | PARSE_OPTION_KEEP_GOING;
                String[] compilerArgs = getCompilerArgs(language);
                SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang.clang_parseTranslationUnit(
                        clangIndex, uniformPath, compilerArgs, new CXUnsavedFile[]{file}, 1, options);
                // On success the wrapper takes ownership of both index and unit; they must be
                // released through close or dispose.
                if (translationUnit != null) {
                    return new ClangTranslationUnitWrapper(clangIndex, translationUnit);
                }

                // The index has to be released here because no wrapper will own it; the caller
                // gets null rather than an exception.
                Clang.clang_disposeIndex(clangIndex);
                // Include-style files are often not parseable alone, so their failure is logged
                // only as a warning.
                if (uniformPath.endsWith(".inc") || uniformPath.endsWith(".inl")) {
                    LOGGER.warn("Translation unit could not be created for file " + uniformPath);
                } else {
                    LOGGER.error("Translation unit could not be created for file " + uniformPath);
                }
                return null;

            } finally {
                // Runs on both success and failure paths, right after parsing, so the unsaved-file
                // structure never outlives this call.
                file.delete();
            }

        } catch (UnsatisfiedLinkError e) {
            String errorMessage = SystemUtils.getUnsatisfiedLinkageErrorMessage("Clang");
            // The extra hint is added only when the OS message matches the known text for a
            // bitness mismatch.
            if (e.getMessage().contains(BITNESS_MISMATCH_ERROR_MESSAGE)) {
                errorMessage += "\nIn addition, ensure that you have installed a 64-bit version of Java if you're on a 64-bit system.";
            }
            throw new ConQATException(errorMessage, e);
        }
    }

    /** Converts {@link ELanguage} into a compiler switch to differentiate between C code and C++ code. */
    private static String[] getCompilerArgs(ELanguage language) {
        // Without a language no "-x" switch is passed, leaving the language choice to Clang; every
        // variant still passes "-fno-implicit-modules".
        if (language == null) {
            return new String[]{ "-fno-implicit-modules" };
        }

        switch (language) {
            case CPP:
            case CPP_MS_CLI:
                return new String[]{ "-x", "c++", "-fno-implicit-modules" };
            case C:
                return new String[]{ "-x", "c", "-fno-implicit-modules" };
            case OBJECTIVE_C:
                return new String[]{ "-x", "objective-c", "-fno-implicit-modules" };
            case OBJECTIVE_CPP:
                return new String[]{ "-x", "objective-c++", "-fno-implicit-modules" };
            default:
                return new String[]{ "-fno-implicit-modules" };
        }
    }

    /** Creates a {@link CXUnsavedFile} wrapper for the given file content. */
    private static CXUnsavedFile createUnsavedFile(String uniformPath, String text) {
        CXUnsavedFile file = new CXUnsavedFile();
        file.setFilename(uniformPath);
        file.setContents(text);
        // Length is the UTF-8 byte count of the contents, not the number of Java chars.
        file.setLength(text.getBytes(StandardCharsets.UTF_8).length);
        return file;
    }

    @Override
    public void close() {
        dispose();
    }

    /** Disposes this wrapper along with all relevant Clang data structures. */
    public void dispose() {
        // Unit is disposed before the index it was created from; nulling each field makes repeated
        // calls harmless.
        if (this.mainTranslationUnit != null) {
            Clang.clang_disposeTranslationUnit(this.mainTranslationUnit);
            this.mainTranslationUnit = null;
        }

        if (this.clangIndex != null) {
            Clang.clang_disposeIndex(clangIndex);
            this.clangIndex = null;
        }
    }

    /** Returns the root cursor of the main translation unit. */
    public CXCursor getMainRootCursor() {
        // For EMPTY or after disposal this passes a null unit to Clang.
        return Clang.clang_getTranslationUnitCursor(getMainTranslationUnit());
    }
}
