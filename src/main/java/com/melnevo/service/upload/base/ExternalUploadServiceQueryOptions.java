package com.melnevo.service.upload.base;

import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

/** The query parameters of an external upload: the commit ({@code t}) the upload is made for. */
public class ExternalUploadServiceQueryOptions {

	/** The branch and timestamp of the upload; without a timestamp the upload is made now. */
	@QueryParam("t")
	public UnresolvedCommitDescriptor commit;
}
