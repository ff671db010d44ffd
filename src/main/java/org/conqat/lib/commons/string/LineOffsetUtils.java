package org.conqat.lib.commons.string;

import org.conqat.lib.commons.region.LineBasedRegion;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Conversions between offset-based and line-based regions of a text. */
public final class LineOffsetUtils {

	private LineOffsetUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Converts the offset region into the region of the (1-based, inclusive) lines that hold its start and end. */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}
}
