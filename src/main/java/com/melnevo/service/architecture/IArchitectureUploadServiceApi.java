package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Endpoints that upload and delete the architecture files of a project. Each upload becomes an upload commit on the
 * branch of the commit {@code t} (the default branch if none is given), or on all important branches and the default
 * branch as well.
 */
public interface IArchitectureUploadServiceApi {

	/** Uploads one architecture sent by the architecture editor as JSON with its uniform path. */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Uploads an architecture as JSON", tags = "Architecture")
	void uploadArchitectureAsJson(@BeanParam ExternalUploadServiceQueryOptions parameters,
			@QueryParam(ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER)
			@DefaultValue(ArchitectureUploadService.DEFAULT_COMMIT_MESSAGE) String commitMessage,
			ArchitectureUploadService.ArchitectureInfoWithUniformPath architectureInfo,
			@QueryParam(ArchitectureUploadService.SAVE_TO_ALL_IMPORTANT_PARAMETER) @DefaultValue("false")
			boolean saveToAllImportantBranches) throws ConQATException;

	/**
	 * Uploads architecture files as multi-part form data: each part is a file in the given format, named by its
	 * uniform path (a part named {@code file} by its file name).
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Uploads architecture files", tags = "Architecture")
	void uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions parameters,
			@QueryParam(ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER)
			@DefaultValue(ArchitectureUploadService.DEFAULT_COMMIT_MESSAGE) String commitMessage,
			@QueryParam("format") @DefaultValue("MELNEVO_ARCHITECTURE") ArchitectureConverter.EArchitectureFormat format,
			@QueryParam("template") String templatePath, FormDataMultiPart multiPart,
			@QueryParam(ArchitectureUploadService.SAVE_TO_ALL_IMPORTANT_PARAMETER) @DefaultValue("false")
			boolean saveToAllImportantBranches) throws StorageException;

	/** Deletes the architecture at the commit {@code t}. */
	@DELETE
	@Path("{uniformPath:.+}")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Deletes an architecture", tags = "Architecture")
	void deleteArchitecture(@BeanParam ExternalUploadServiceQueryOptions parameters,
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER)
			@DefaultValue(ArchitectureUploadService.DEFAULT_COMMIT_MESSAGE) String commitMessage)
			throws StorageException;

	/** Deletes the architecture at every upload commit that added or deleted it. */
	@DELETE
	@Path("all-commits/{uniformPath:.+}")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Deletes an architecture at all its upload commits", tags = "Architecture")
	void deleteAllArchitectureCommits(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER)
			@DefaultValue(ArchitectureUploadService.DEFAULT_COMMIT_MESSAGE) String commitMessage)
			throws StorageException;
}
