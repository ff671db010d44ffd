/*
 * Creates a new ServiceServer for each call, with no server started yet; startServer must be
 * called on the result to open any connectors.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.service.framework.IServiceServer;
import com.melnevo.service.framework.IServiceServerFactory;

/** Implementation of {@link IServiceServerFactory} */
public class ServiceServerFactory implements IServiceServerFactory {

	@Override
	public IServiceServer createServer(ServerConfiguration configuration) {
		return new ServiceServer(configuration);
	}
}
