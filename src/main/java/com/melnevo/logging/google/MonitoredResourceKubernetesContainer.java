package com.melnevo.logging.google;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Monitored resource of the Kubernetes container type (k8s_container). */
public class MonitoredResourceKubernetesContainer {

	/** The monitored resource type. */
	@JsonProperty("type")
	private final String type = "k8s_container";

	/**
	 * The label names must match the k8s_container resource descriptor exactly, or Cloud Logging
	 * will not attribute entries to the container.
	 */
	@JsonProperty("labels")
	private final MonitoredResourceLabelsKubernetesContainer labels;

	public MonitoredResourceKubernetesContainer(MonitoredResourceLabelsKubernetesContainer labels) {
		this.labels = labels;
	}

	public MonitoredResourceLabelsKubernetesContainer getLabels() {
		return labels;
	}

	/**
	 * Values for all of the labels listed in the associated monitored resource descriptor. For Kubernetes containers,
	 * these are:
	 *
	 * <ul>
	 *   <li>cluster_name: The name of the cluster.
	 *   <li>namespace_name: The namespace in the cluster.
	 *   <li>pod_name: The name of the pod.
	 *   <li>container_name: The name of the container.
	 *   <li>location: The physical location of the cluster.
	 *   <li>project_id: The project the resource belongs to.
	 * </ul>
	 */
	public static class MonitoredResourceLabelsKubernetesContainer {

		/**
		 * Also used by the sender to build the log name "projects/<id>/logs/melnevo-log", so it
		 * must never be null.
		 */
		@JsonProperty("project_id")
		private final String projectId;

		@JsonProperty("location")
		private final String location;

		@JsonProperty("cluster_name")
		private final String clusterName;

		@JsonProperty("namespace_name")
		private final String namespaceName;

		@JsonProperty("pod_name")
		private final String podName;

		@JsonProperty("container_name")
		private final String containerName;

		/**
		 * The loader passes values already checked as present; no validation happens here.
		 */
		public MonitoredResourceLabelsKubernetesContainer(String projectId, String location, String clusterName, String namespaceName, String podName,
														  String containerName) {
			this.projectId = projectId;
			this.location = location;
			this.clusterName = clusterName;
			this.namespaceName = namespaceName;
			this.podName = podName;
			this.containerName = containerName;
		}

		public String getProjectId() {
			return projectId;
		}
	}

}
