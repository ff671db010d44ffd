package eu.galriro.check.cpp.misra.arrays;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;

/**
 * What the {@link ArrayAutomaton} needs to know of an array initialization: the tokens from the "=" on, the kind of
 * the elements and the sizes of the dimensions (outermost first). Elements are numbered by offset in row-major order.
 */
class ArrayAutomatonContext {

	/** The tokens of the initialization, starting with the "=". */
	private final List<IToken> initializationTokens;

	/** The kind of the elements. */
	private final EArrayType type;

	/** The size of each dimension, outermost first. */
	private final int[] dimensionSizes;

	/** Constructor. */
	ArrayAutomatonContext(List<IToken> initializationTokens, EArrayType type, int... dimensionSizes) {
		// List.copyOf rejects null tokens and gives an unmodifiable list.
		this.initializationTokens = List.copyOf(initializationTokens);
		this.type = type;
		// The array is cloned, so later changes by the caller do not alter the sizes.
		this.dimensionSizes = dimensionSizes.clone();
	}

	/** Returns the tokens of the initialization, starting with the "=". */
	List<IToken> getInitializationTokens() {
		return initializationTokens;
	}

	/** Returns the kind of the elements. */
	EArrayType getType() {
		return type;
	}

	/** Returns the number of dimensions. */
	int dimensionality() {
		return dimensionSizes.length;
	}

	/** Returns the size of the dimension (0 for the outermost). */
	int getDimensionSize(int dimension) {
		return dimensionSizes[dimension];
	}

	/** Returns the number of elements of the array. */
	int getCapacity() {
		// For int a[2][3] the capacity is 2 * 3 = 6.
		int capacity = 1;
		for (int size : dimensionSizes) {
			capacity *= size;
		}
		return capacity;
	}

	/** Returns the index in each dimension of the element at the offset. */
	int[] toIndexes(int offset) {
		int[] indexes = new int[dimensionSizes.length];
		int rest = offset;
		// For sizes [2, 3], offset 4 gives [1, 1]. The outermost index is not wrapped, so offset 6
		// gives [2, 0].
		for (int i = dimensionSizes.length - 1; i > 0; i--) {
			indexes[i] = rest % dimensionSizes[i];
			rest /= dimensionSizes[i];
		}
		indexes[0] = rest;
		return indexes;
	}

	/** Returns the offset of the element with the indexes; missing inner indexes count as 0. */
	int toOffset(int[] indexes) {
		int offset = 0;
		// For sizes [2, 3], [1, 2] gives 1 * 3 + 2 = 5, and [1] gives 3.
		for (int i = 0; i < dimensionSizes.length; i++) {
			offset = offset * dimensionSizes[i];
			if (i < indexes.length) {
				offset += indexes[i];
			}
		}
		return offset;
	}
}
