package com.melnevo.index.testgap.query;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.conqat.lib.commons.uniformpath.UniformPath;

/** The scope of a test gap request: the uniform path (a folder or file) whose methods are assessed. */
public class TgaRequestQueryOptions {

	/** The uniform path. */
	@QueryParam("uniform-path")
	@DefaultValue("")
	@Parameter(description = "The folder or file whose methods are assessed (default: all).")
	private String uniformPath = "";

	/** Constructor for query parameters. */
	public TgaRequestQueryOptions() {
	}

	/**
	 * Constructor for requests made in code with the path whose methods are assessed. The callers pass further
	 * switches and values before and after the path, all off ({@code false}, {@code null}), for request options that
	 * this request does not have.
	 */
	public TgaRequestQueryOptions(boolean offSwitch, Object offValue, boolean otherOffSwitch, UniformPath uniformPath,
			Object otherOffValue) {
		// Only the path is kept; the other arguments are ignored. A null path throws here, since
		// toString is called on it.
		this.uniformPath = uniformPath.toString();
	}

	/** Returns the uniform path whose methods are assessed. */
	public UniformPath getUniformPath() {
		// Parsed on each call from the stored string. When the parameter is absent, the default ""
		// is parsed, which the parameter description calls all.
		return UniformPath.parse(uniformPath);
	}
}
