package eu.galriro.check.util.clang.misra;

import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.CXUnaryOperatorKind;
import eu.galriro.clang.Clang;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The essential types of the MISRA C essential type model: the category of a type (Boolean, character, signed,
 * unsigned, enum, floating) together with its rank within the category. Unlike the C type of an expression, the
 * essential type of an arithmetic expression is not subject to integer promotion: the essential type of
 * {@code u16a + u16b} is unsigned short, not int.
 */
public enum EEssentialType {

	/** Essentially Boolean. */
	BOOLEAN(ECategory.BOOLEAN, 0),

	/** Essentially character (plain char). */
	CHARACTER(ECategory.CHARACTER, 0),

	/** signed char. */
	SIGNED_CHAR(ECategory.SIGNED, 1),

	/** signed short. */
	SIGNED_SHORT(ECategory.SIGNED, 2),

	/** signed int. */
	SIGNED_INT(ECategory.SIGNED, 3),

	/** signed long. */
	SIGNED_LONG(ECategory.SIGNED, 4),

	/** signed long long. */
	SIGNED_LONG_LONG(ECategory.SIGNED, 5),

	/** unsigned char. */
	UNSIGNED_CHAR(ECategory.UNSIGNED, 1),

	/** unsigned short. */
	UNSIGNED_SHORT(ECategory.UNSIGNED, 2),

	/** unsigned int. */
	UNSIGNED_INT(ECategory.UNSIGNED, 3),

	/** unsigned long. */
	UNSIGNED_LONG(ECategory.UNSIGNED, 4),

	/** unsigned long long. */
	UNSIGNED_LONG_LONG(ECategory.UNSIGNED, 5),

	/** Essentially enum. */
	ENUM(ECategory.ENUM, 0),

	/** float. */
	FLOAT(ECategory.FLOATING, 1),

	/** double. */
	DOUBLE(ECategory.FLOATING, 2),

	/** long double. */
	LONG_DOUBLE(ECategory.FLOATING, 3);

	/** The essential type categories of MISRA C. */
	private enum ECategory {
		/** Essentially Boolean. */
		BOOLEAN,
		/** Essentially character. */
		CHARACTER,
		/** Essentially signed. */
		SIGNED,
		/** Essentially unsigned. */
		UNSIGNED,
		/** Essentially enum. */
		ENUM,
		/** Essentially floating. */
		FLOATING
	}

	/** Binary operators whose result is essentially Boolean. */
	private static final Set<String> BOOLEAN_OPERATORS = Set.of("==", "!=", "<", ">", "<=", ">=", "&&", "||");

	/** Binary operators whose result has the wider of two operand types of the same signedness. */
	private static final Set<String> ARITHMETIC_OPERATORS = Set.of("+", "-", "*", "/", "%", "&", "|", "^");

	/** The category. */
	private final ECategory category;

	/** The rank within the category (larger is wider). */
	private final int rank;

	/** Constructor. */
	EEssentialType(ECategory category, int rank) {
		this.category = category;
		// Ranks are only compared within one category. Each combination of category and rank
		// belongs to exactly one constant.
		this.rank = rank;
	}

	/**
	 * Returns whether this type is wider than the other one: both are of the same signed, unsigned or floating
	 * category and this one has the larger rank. Types of different categories are never wider than each other.
	 */
	public boolean isWiderThan(EEssentialType other) {
		// For example, UNSIGNED_INT (3) is wider than UNSIGNED_SHORT (2), but SIGNED_LONG is not
		// wider than UNSIGNED_INT. BOOLEAN, CHARACTER and ENUM each have only rank 0, so they are
		// never wider than anything.
		return category == other.category && rank > other.rank;
	}

	/**
	 * Returns the essential type of a type whose typedefs and elaborations are resolved, or empty if it has none
	 * (e.g. pointers, records, arrays).
	 */
	public static Optional<EEssentialType> fromClangResolvedType(CXType type) {
		return fromTypeKind(type.getKind());
	}

	/** Returns the essential type of a type of the given kind, or empty if it has none. */
	private static Optional<EEssentialType> fromTypeKind(CXTypeKind kind) {
		// The null from the default branch becomes an empty Optional.
		return Optional.ofNullable(switch (kind) {
		case CXType_Bool -> BOOLEAN;
		// Plain char is essentially character, whether Clang treats it as signed or unsigned.
		case CXType_Char_S, CXType_Char_U -> CHARACTER;
		case CXType_SChar -> SIGNED_CHAR;
		case CXType_Short -> SIGNED_SHORT;
		case CXType_Int -> SIGNED_INT;
		case CXType_Long -> SIGNED_LONG;
		case CXType_LongLong -> SIGNED_LONG_LONG;
		case CXType_UChar -> UNSIGNED_CHAR;
		case CXType_UShort -> UNSIGNED_SHORT;
		case CXType_UInt -> UNSIGNED_INT;
		case CXType_ULong -> UNSIGNED_LONG;
		case CXType_ULongLong -> UNSIGNED_LONG_LONG;
		case CXType_Enum -> ENUM;
		case CXType_Float -> FLOAT;
		case CXType_Double -> DOUBLE;
		case CXType_LongDouble -> LONG_DOUBLE;
		default -> null;
		});
	}

	/**
	 * Returns the essential type of the expression of the cursor, or empty if it has none. Parentheses and implicit
	 * conversions (unexposed expressions) are looked through; operators get the essential type of their result; any
	 * other expression the essential type of its C type.
	 */
	public static Optional<EEssentialType> getEssentialTypeOfCursor(CXCursor cursor) {
		CXCursorKind kind = Clang.clang_getCursorKind(cursor);
		// In C a character literal has the C type int, so its essential type is set directly.
		if (kind == CXCursorKind.CXCursor_CharacterLiteral) {
			return Optional.of(CHARACTER);
		}
		// FirstExpr has the value of the unexposed-expression kind that wraps implicit
		// conversions. Looking through it keeps, for example, a promoted unsigned short operand
		// from counting as int.
		if (kind == CXCursorKind.CXCursor_ParenExpr || kind == CXCursorKind.CXCursor_FirstExpr) {
			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			// If there is not exactly one child, the fallback below uses the wrapper's own C type.
			if (children.size() == 1) {
				return getEssentialTypeOfCursor(children.get(0));
			}
		} else if (kind == CXCursorKind.CXCursor_UnaryOperator) {
			return getEssentialTypeOfUnaryOperator(cursor);
		} else if (ClangUtils.isBinaryOperatorOrCompoundAssignment(cursor)) {
			// Compound assignments are routed here too, so a += b gets the essential type of a.
			return getEssentialTypeOfBinaryOperator(cursor, kind);
		}
		return getEssentialTypeOfCType(cursor);
	}

	/** Returns the essential type of the C type of the expression of the cursor. */
	private static Optional<EEssentialType> getEssentialTypeOfCType(CXCursor cursor) {
		return fromClangResolvedType(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(cursor)));
	}

	/**
	 * Returns the essential type of a unary operator expression: ! is essentially Boolean, +, - and ~ have the
	 * essential type of their operand, other operators the one of their C type.
	 */
	private static Optional<EEssentialType> getEssentialTypeOfUnaryOperator(CXCursor cursor) {
		CXUnaryOperatorKind operator = Clang.clang_getCursorUnaryOperatorKind(cursor);
		if (operator == CXUnaryOperatorKind.CXUnaryOperator_LNot) {
			return Optional.of(BOOLEAN);
		}
		List<CXCursor> operands = ClangUtils.getDirectChildren(cursor);
		// Other unary operators, such as address-of and dereference, keep their C type.
		if (operands.size() == 1 && (operator == CXUnaryOperatorKind.CXUnaryOperator_Plus
				|| operator == CXUnaryOperatorKind.CXUnaryOperator_Minus
				|| operator == CXUnaryOperatorKind.CXUnaryOperator_Not)) {
			return getEssentialTypeOfCursor(operands.get(0));
		}
		return getEssentialTypeOfCType(cursor);
	}

	/**
	 * Returns the essential type of a binary operator or compound assignment expression. Assignments have the type
	 * of their left operand, the comma operator the one of its right operand, comparisons and logical operators are essentially Boolean, shifts of an essentially unsigned
	 * operand have its type, and arithmetic and bitwise operators on two essentially signed (or unsigned) operands
	 * the wider of both types; otherwise it is the one of the C type.
	 */
	private static Optional<EEssentialType> getEssentialTypeOfBinaryOperator(CXCursor cursor, CXCursorKind kind) {
		List<CXCursor> operands = ClangUtils.getDirectChildren(cursor);
		// An operator cursor without exactly two children keeps its C type.
		if (operands.size() != 2) {
			return getEssentialTypeOfCType(cursor);
		}
		String operator = ClangUtils.getOperatorText(cursor);
		// Plain assignment is recognised by its text, because only compound assignments have a
		// cursor kind of their own.
		if (kind == CXCursorKind.CXCursor_CompoundAssignOperator || "=".equals(operator)) {
			return getEssentialTypeOfCursor(operands.get(0));
		}
		if (",".equals(operator)) {
			return getEssentialTypeOfCursor(operands.get(1));
		}
		if (BOOLEAN_OPERATORS.contains(operator)) {
			return Optional.of(BOOLEAN);
		}
		Optional<EEssentialType> left = getEssentialTypeOfCursor(operands.get(0));
		if ("<<".equals(operator) || ">>".equals(operator)) {
			// Only an unsigned left operand keeps its type. For example, u8 << 2 is unsigned char,
			// while s8 << 2 falls back to the C type int.
			return left.filter(EEssentialType::isUnsigned).or(() -> getEssentialTypeOfCType(cursor));
		}
		if (ARITHMETIC_OPERATORS.contains(operator) && left.isPresent()) {
			Optional<EEssentialType> right = getEssentialTypeOfCursor(operands.get(1));
			// Only two SIGNED or two UNSIGNED operands are combined. For example, u16 + u32 gives
			// unsigned int, while u16 + s16 and float + double fall back to the C type.
			if (right.isPresent() && left.get().category == right.get().category
					&& (left.get().category == ECategory.SIGNED || isUnsigned(left.get()))) {
				// With equal ranks both sides are the same constant, so returning the left one is
				// enough.
				return right.get().isWiderThan(left.get()) ? right : left;
			}
		}
		return getEssentialTypeOfCType(cursor);
	}

	/** Returns whether the type is essentially unsigned. */
	private static boolean isUnsigned(EEssentialType type) {
		return type.category == ECategory.UNSIGNED;
	}
}
