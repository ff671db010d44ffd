package org.conqat.engine.persistence.store.util;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import net.jpountz.lz4.LZ4CompressorWithLength;
import net.jpountz.lz4.LZ4DecompressorWithLength;
import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 compression of stored values. A compressed value is the LZ4 block prefixed with the length of the uncompressed
 * data, so it can be decompressed on its own. The pure Java compressor is used, so equal data always compresses to
 * equal bytes and compressed values can be compared directly.
 */
public final class LZ4Utils {

	/** The compressor. */
	private static final LZ4CompressorWithLength COMPRESSOR = new LZ4CompressorWithLength(
			LZ4Factory.fastestJavaInstance().fastCompressor());

	/** The decompressor, which checks the bounds of its input. */
	private static final LZ4DecompressorWithLength DECOMPRESSOR = new LZ4DecompressorWithLength(
			LZ4Factory.fastestJavaInstance().safeDecompressor());

	/**
	 * Rejects instantiation, even through reflection.
	 */
	private LZ4Utils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Compresses the data. */
	public static byte[] compress(byte[] data) {
		// The result starts with the uncompressed length, so decompress needs no size from the
		// caller. Even empty input gives a non-empty result.
		return COMPRESSOR.compress(data);
	}

	/**
	 * Decompresses data compressed with {@link #compress(byte[])}.
	 *
	 * @throws net.jpountz.lz4.LZ4Exception
	 *             if the data is not a compressed value.
	 */
	public static byte[] decompress(byte[] compressedData) {
		// The safe decompressor throws LZ4Exception on malformed input instead of reading past its
		// end.
		return DECOMPRESSOR.decompress(compressedData);
	}
}
