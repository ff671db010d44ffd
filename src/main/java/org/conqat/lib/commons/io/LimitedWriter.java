package org.conqat.lib.commons.io;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes at most a given number of characters on to the wrapped writer and silently drops the rest.
 */
public class LimitedWriter extends FilterWriter {

	/** The number of characters that may still be written. */
	private int remaining;

	/** Constructor. */
	public LimitedWriter(Writer writer, int maxChars) {
		super(writer);
		// A zero or negative limit drops everything.
		remaining = maxChars;
	}

	@Override
	public void write(int c) throws IOException {
		if (remaining > 0) {
			out.write(c);
			remaining--;
		}
	}

	@Override
	public void write(char[] buffer, int offset, int length) throws IOException {
		// Keeps the leading part: with 5 left, writing "hello world" passes "hello", and later
		// writes are dropped.
		int allowed = Math.min(length, remaining);
		if (allowed > 0) {
			out.write(buffer, offset, allowed);
			remaining -= allowed;
		}
	}

	@Override
	public void write(String text, int offset, int length) throws IOException {
		int allowed = Math.min(length, remaining);
		if (allowed > 0) {
			out.write(text, offset, allowed);
			remaining -= allowed;
		}
	}
}
