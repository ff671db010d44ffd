/*
 * Builds the k8s_container monitored resource that is attached to every log entry. The project id,
 * location and cluster name come from the metadata server. The namespace, pod and container names
 * come from environment variables. Any value that is missing raises an IOException, so the
 * appender factory gets no sender.
 */
package com.melnevo.logging.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;

public class GoogleCloudMonitoredResourceLoader {

	private static final String POD_NAME_ENV_VARIABLE = "HOSTNAME";
	private static final String CONTAINER_NAME_ENV_VARIABLE = "CONTAINER_NAME";
	private static final String NAMESPACE_ENV_VARIABLE = "NAMESPACE";

	private static final String NOT_FOUND = "Not Found";

	public static MonitoredResourceKubernetesContainer loadKubernetesContainer() throws IOException, ServiceCallException {
		// The metadata base URL can be replaced through a system property, and requests to it
		// carry no authentication.
		IGoogleCloudMetadataRestClient metadataClient = Retrofit.builder(System.getProperty("com.melnevo.google.metadata-url", "http://metadata.google.internal/computeMetadata/v1/"))
				.withNoAuthentication()
				.create(IGoogleCloudMetadataRestClient.class);

		// Arguments are evaluated left to right, so the three metadata calls run before any
		// environment variable is read. Their order must match the label constructor: project,
		// location, cluster, namespace, pod, container.
		MonitoredResourceKubernetesContainer.MonitoredResourceLabelsKubernetesContainer labels = new MonitoredResourceKubernetesContainer.MonitoredResourceLabelsKubernetesContainer(getProjectId(metadataClient), getLocation(metadataClient), getClusterName(metadataClient),
				getNamespaceName(), getPodName(), getContainerName());

		return new MonitoredResourceKubernetesContainer(labels);
	}

	/**
	 * getenv returns null only when the variable is unset. An empty value is passed through
	 * unchanged.
	 */
	private static String getContainerName() throws IOException {
		String containerName = System.getenv(CONTAINER_NAME_ENV_VARIABLE);
		if (containerName == null) {
			throw new IOException("Could not find environment variable " + CONTAINER_NAME_ENV_VARIABLE + " to retrieve the container name.");
		}
		return containerName;
	}

	/**
	 * The pod name is read from HOSTNAME, not from a variable named after pods.
	 */
	private static String getPodName() throws IOException {
		String podName = System.getenv(POD_NAME_ENV_VARIABLE);
		if (podName == null) {
			throw new IOException("Could not find environment variable " + POD_NAME_ENV_VARIABLE + " to retrieve the pod name.");
		}
		return podName;
	}

	private static String getNamespaceName() throws IOException {
		String namespaceName = System.getenv(NAMESPACE_ENV_VARIABLE);
		if (namespaceName == null) {
			throw new IOException("Could not find environment variable " + NAMESPACE_ENV_VARIABLE + " to retrieve the namespace name.");
		}
		return namespaceName;
	}

	private static String getClusterName(IGoogleCloudMetadataRestClient metadataClient) throws IOException, ServiceCallException {
		String clusterName = metadataClient.getClusterName();
		// A metadata answer that is exactly "Not Found" counts as missing, and the same check is
		// made for zone and project id.
		if (clusterName.equals(NOT_FOUND)) {
			throw new IOException("Could not retrieve cluster name from metadata server.");
		}
		return clusterName;
	}

	private static String getLocation(IGoogleCloudMetadataRestClient metadataClient) throws IOException, ServiceCallException {
		String zone = metadataClient.getZone();
		if (zone.equals(NOT_FOUND)) {
			throw new IOException("Could not retrieve location from metadata server.");
		}
		// Keeps only the text after the last slash, so "a/b/zone-x" becomes "zone-x". With no
		// slash, lastIndexOf gives -1 and the whole string is kept.
		return zone.substring(zone.lastIndexOf('/') + 1);
	}

	private static String getProjectId(IGoogleCloudMetadataRestClient metadataClient) throws IOException, ServiceCallException {
		String projectId = metadataClient.getProjectId();
		if (projectId.equals(NOT_FOUND)) {
			throw new IOException("Could not retrieve project id from metadata server.");
		}
		return projectId;
	}
}
