package com.melnevo.service.findings;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** The ATC documentation endpoint of the Melnevo Connector for SAP on an SAP system. */
public interface ISapAtcDocumentationApi {

	/**
	 * Returns the HTML documentation of the check's message; the message code {@code NONE} asks for the documentation
	 * of the check as a whole. Answers 404 if the SAP system has none.
	 */
	@GET(SciCheckDescriptorService.SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH)
	Call<ResponseBody> getDocumentation(@Path("name") String checkName, @Path("code") String messageCode);
}
