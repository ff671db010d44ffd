package org.conqat.lib.commons.filesystem;

/** Binary units of data sizes. */
public enum ByteUnit {

	/** One byte. */
	BYTES(1),

	/** 1024 bytes. */
	KIBIBYTES(1L << 10),

	/** 1024 kibibytes. */
	MEBIBYTES(1L << 20),

	/** 1024 mebibytes. */
	GIBIBYTES(1L << 30);

	/** The number of bytes of one unit. */
	private final long bytesPerUnit;

	ByteUnit(long bytesPerUnit) {
		this.bytesPerUnit = bytesPerUnit;
	}

	/** Returns the number of bytes of the given amount of this unit. */
	public long toBytes(long amount) {
		// Throws ArithmeticException on long overflow instead of wrapping; KIBIBYTES.toBytes(3) is
		// 3072.
		return Math.multiplyExact(amount, bytesPerUnit);
	}
}
