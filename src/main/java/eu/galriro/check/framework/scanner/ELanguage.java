package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The languages the analysis knows, each with a readable name and the file extensions (without dot) of its files.
 * Languages without extensions (e.g. doc comments, work items) are never derived from paths.
 */
public enum ELanguage {

	/** SAP ABAP. */
	ABAP("ABAP", "abap"),

	/** ABAP Doc comments. */
	ABAPDOC("ABAP Doc"),

	/** ABAP Core Data Services. */
	ABAP_CDS("ABAP CDS", "asddls", "asdcls", "asddlxs", "srvdsrv", "asbdef"),

	/** ABAP Data Dictionary objects. */
	ABAP_DDIC("ABAP DDIC", "tabl", "dtel", "doma", "ttyp"),

	/** Ada. */
	ADA("Ada", "ada", "adb", "ads"),

	/** C. */
	C("C", "c", "h"),

	/** COBOL. */
	COBOL("COBOL", "cbl", "cob", "cpy"),

	/** C++. */
	CPP("C++", "cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx", "h", "inl"),

	/** C++/CLI (Microsoft). */
	CPP_MS_CLI("C++/CLI", "cpp", "cc", "cxx", "hpp", "h"),

	/** C#. */
	CS("C#", "cs"),

	/** Dart. */
	DART("Dart", "dart"),

	/** Delphi (Object Pascal). */
	DELPHI("Delphi", "pas", "dpr", "dpk"),

	/** IBM Extended SQL. */
	ESQL("ESQL", "esql"),

	/** Fortran. */
	FORTRAN("Fortran", "f", "for", "f77", "f90", "f95", "f03", "f08"),

	/** Go. */
	GO("Go", "go"),

	/** Gosu. */
	GOSU("Gosu", "gs", "gsx", "gst"),

	/** Groovy. */
	GROOVY("Groovy", "groovy", "gvy", "gy", "gsh"),

	/** SAP HANA views. */
	HANA_VIEW("SAP HANA View", "calculationview", "analyticview", "attributeview", "hdbcalculationview"),

	/** IEC 61131-3 Structured Text. */
	IEC61131("IEC 61131-3", "st"),

	/** Java. */
	JAVA("Java", "java"),

	/** JavaDoc comments. */
	JAVADOC("JavaDoc"),

	/** Markdown JavaDoc comments. */
	JAVADOC_MARKDOWN("JavaDoc (Markdown)"),

	/** JavaScript and TypeScript. */
	JAVASCRIPT("JavaScript", "js", "jsx", "mjs", "cjs", "ts", "tsx"),

	/** Kotlin. */
	KOTLIN("Kotlin", "kt", "kts"),

	/** Kubernetes manifests. */
	KUBERNETES("Kubernetes", "yaml", "yml"),

	/** Any line-based text. */
	LINE("Line-based Text"),

	/** MATLAB. */
	MATLAB("MATLAB", "m"),

	/** Issues (work items). */
	NL_ISSUES("Issues"),

	/** Requirements (work items). */
	NL_REQUIREMENTS("Requirements"),

	/** Manual tests (work items). */
	NL_TESTS("Manual Tests"),

	/** Objective-C. */
	OBJECTIVE_C("Objective-C", "m", "h"),

	/** Objective-C++. */
	OBJECTIVE_CPP("Objective-C++", "mm", "h"),

	/** OCaml. */
	OCAML("OCaml", "ml", "mli"),

	/** OpenCL. */
	OPEN_CL("OpenCL", "cl"),

	/** OpenText OScript. */
	OSCRIPT("OScript", "osx"),

	/** PHP. */
	PHP("PHP", "php", "php3", "php4", "php5", "phtml"),

	/** Oracle PL/SQL. */
	PLSQL("PL/SQL", "sql", "pks", "pkb", "pck", "prc", "fnc", "trg", "pls", "plb"),

	/** PowerShell. */
	POWERSHELL("PowerShell", "ps1", "psm1", "psd1"),

	/** Python. */
	PYTHON("Python", "py", "pyw", "pyi"),

	/** Rust. */
	RUST("Rust", "rs"),

	/** Simulink models. */
	SIMULINK("Simulink", "mdl", "slx"),

	/** SAP HANA SQLScript. */
	SQLSCRIPT("SQLScript", "hdbprocedure", "hdbfunction", "hdbtablefunction", "hdbscalarfunction"),

	/** Swift. */
	SWIFT("Swift", "swift"),

	/** Natural-language text. */
	TEXT("Text", "txt"),

	/** The small test language of the framework. */
	TOY("Toy", "toy"),

	/** Microsoft Transact-SQL. */
	TSQL("T-SQL", "sql", "tsql"),

	/** Visual Basic. */
	VB("Visual Basic", "vb", "vbs", "bas", "cls", "frm"),

	/** XML. */
	XML("XML", "xml", "xsd", "xsl", "xslt"),

	/** Xtend. */
	XTEND("Xtend", "xtend");

	/** The name shown to users. */
	private final String readableName;

	/** The file extensions, lower case and without dot. */
	private final String[] fileExtensions;

	/**
	 * Languages given no extensions get an empty array, so getAllLanguagesForPath never returns
	 * them.
	 */
	ELanguage(String readableName, String... fileExtensions) {
		this.readableName = readableName;
		this.fileExtensions = fileExtensions;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns (a copy of) the file extensions of this language, lower case and without dot. */
	public String[] getFileExtensions() {
		// The array is cloned so that callers cannot change the extensions shared by the constant.
		return fileExtensions.clone();
	}

	/** Returns whether this is C++ or Objective-C++. */
	public boolean isCppOrObjectiveCpp() {
		// This is true only for these two constants; C++/CLI does not count.
		return this == CPP || this == OBJECTIVE_CPP;
	}

	/** Returns whether this is Objective-C or Objective-C++. */
	public boolean isObjectiveCOrObjectiveCpp() {
		return this == OBJECTIVE_C || this == OBJECTIVE_CPP;
	}

	/**
	 * Returns all languages one of whose extensions ends the given path (case-insensitive). An extension may match
	 * several languages (e.g. "h"); the set is empty if none matches.
	 */
	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		// Locale.ROOT keeps the lowering independent of the default locale; under Turkish rules,
		// "I" would not become "i".
		String lowerCasePath = path.toLowerCase(Locale.ROOT);
		// The EnumSet returns its languages in declaration order and cannot hold duplicates, so an
		// extension listed twice adds its language once.
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		for (ELanguage language : values()) {
			for (String extension : language.fileExtensions) {
				// The dot is required, so "a.cc" matches "cc" but not "c", and a bare "java"
				// matches nothing. "x.sql" gives both PL/SQL and T-SQL; "x.h" gives C, C++,
				// C++/CLI, Objective-C and Objective-C++.
				if (lowerCasePath.endsWith("." + extension)) {
					languages.add(language);
				}
			}
		}
		// The set is empty, never null, when no extension matches.
		return languages;
	}
}
