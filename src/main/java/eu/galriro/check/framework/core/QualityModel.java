package eu.galriro.check.framework.core;

/**
 * The quality model. Categories and groups.
 */
public class QualityModel {
	/**
	 * This class lists the summary categories.
	 */
	public static class Categories {

		/** List of categories used in the model. */
		public static final String ARCHITECTURE = "Architecture";
		/** List of categories used in the model. */
		public static final String COMPREHENSIBILITY = "Comprehensibility";
		/** List of categories used in the model. */
		public static final String CORRECTNESS = "Correctness";
		/** List of categories used in the model. */
		public static final String DOCUMENTATION = "Documentation";
		/** List of categories used in the model. */
		public static final String REDUNDANCY = "Redundancy";
		/** List of categories used in the model. */
		public static final String SECURITY = "Security";
		/** List of categories used in the model. */
		public static final String STRUCTURE = "Structure";
		/** List of categories used in the model. */
		public static final String TESTING = "Testing";
		/** List of categories used in the model. */
		public static final String ERROR_HANDLING = "Error Handling";
		/** List of categories used in the model. */
		public static final String EFFICIENCY = "Efficiency";
	}

	/**
	 * This class lists the different groups which are used within a category.
	 */
	public static class Groups {

		// A
		/** Group list. */
		public static final String ARCHITECTURE_CONFORMANCE = "Architecture Conformance";
		/** Group list. */
		public static final String ARCHITECTURE_VIOLATION = "Architecture Violation";
		/** Group list. */
		public static final String ASSERTIONS = "Assertions";

		// B
		/** Group list. */
		public static final String BAD_PRACTICE = "Bad Practice";

		// C
		/** Group list. */
		public static final String CODE_CLONES = "Code Clones";
		/** Group list. */
		public static final String CODE_ORGANIZATION = "Code Organization";
		/** Group list. */
		public static final String CODE_REVIEW = "Code review";
		/** Group list. */
		public static final String COMMENT_COMPLETENESS = "Comment Completeness";
		/** Group list. */
		public static final String COMMENT_QUALITY = "Comment Quality";
		/** Group list. */
		public static final String COMPATIBILITY = "Compatibility";
		/** Group list. */
		public static final String COMPLEXITY = "Complexity";
		/** Group list. */
		public static final String CRITICAL_AND_SUSPICIOUS_STATEMENTS = "Critical and Suspicious Statements";
		/** Group list. */
		public static final String CYCLOMATIC_COMPLEXITY = "Cyclomatic Complexity";

		// D
		/** Group list. */
		public static final String DESIGN_FLAWS = "Design Flaws";
		/** Group list. */
		public static final String DIRECTORY_TRAVERSAL = "Directory Traversal";
		/** Group list. */
		public static final String DISABLED_TESTS = "Disabled Tests";
		/** Group list. */
		public static final String DISCOURAGED_APIS = "Discouraged APIs";

		// E
		/** Group list. */
		public static final String ERROR_PRONE_PRACTICES = "Error-prone Practices";
		/** Group list. */
		public static final String EXCEPTION_HANDLING = "Exception Handling";

		// F
		/** Group list. */
		public static final String FILE_SIZE = "File Size";
		/** Group list. */
		public static final String FORMATTING = "Formatting";

		// I
		/** Group list. */
		public static final String IMPRECISE_HANDLING = "Imprecise Handling";

		// L
		/** Group list. */
		public static final String LIBRARY_LINKS = "Library Links";
		/** Group list. */
		public static final String LOOPS = "Loops";

		// M
		/** Group list. */
		public static final String MATLAB_FUNCTIONS = "MATLAB Functions";
		/** Group list. */
		public static final String MAXIMUM_BLOCKS_IN_SUBSYSTEM = "Maximum Blocks in Subsystem";
		/** Group list. */
		public static final String METHOD_LENGTH = "Method Length";
		/** Group list. */
		public static final String MODEL_CLONES = "Model Clones";
		/** Group list. */
		public static final String MODEL_NESTING_DEPTH = "Model Nesting Depth";
		/** Group list. */
		public static final String MODERNIZATION = "Modernization";

		// N
		/** Group list. */
		public static final String NAMING = "Naming";
		/** Group list. */
		public static final String NESTING_DEPTH = "Nesting Depth";

		// P
		/** Group list. */
		public static final String PERFORMANCE = "Performance";
		/** Group list. */
		public static final String POTENTIAL_INJECTION = "Potential Injection";
		/** Group list. */
		public static final String POSSIBLE_BUGS = "Possible Bugs";

		// R
		/** Group list. */
		public static final String RUNTIME_PERFORMANCE = "Runtime Performance";

		// S
		/** Group list. */
		public static final String S_FUNCTIONS = "S-Functions";
		/** Group list. */
		public static final String SPECIFICATION_CLONES = "Specification Clones";
		/** Group list. */
		public static final String STATEFLOW_CHARTS = "Stateflow Charts";
		/** Group list. */
		public static final String SUBSYSTEMS = "Subsystems";

		// T
		/** Group list. */
		public static final String TASK_TAGS = "Task Tags";
		/** Group list. */
		public static final String TEST_COVERAGE = "Test Coverage";
		/** Group list. */
		public static final String TEST_EXPRESSIVENESS = "Test Expressiveness";

		// U
		/** Group list. */
		public static final String UNUSED_CODE = "Unused Code";

		/** Group list. */
		public static final String BINARY_SIZE = "Binary Size";

	}

}
