package com.melnevo.commons.links;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * Creates links to pages of the server's web UI that show data of one project at one commit, e.g. for exports that
 * point users back to the server. The commit is passed as parameter {@code t} in its user format
 * ({@code [branch:]timestamp}).
 */
public class MelnevoCommitLinkProvider {

	/** The base URL of the server, without trailing slash. */
	private final String baseUrl;

	/** The project whose data is shown. */
	private final PublicProjectId projectId;

	/** The commit at which the data is shown. */
	private final UnresolvedCommitDescriptor commit;

	/** Constructor. */
	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId, UnresolvedCommitDescriptor commit) {
		this.baseUrl = baseUrl.replaceAll("/+$", "");
		this.projectId = projectId;
		this.commit = commit;
	}

	/** Returns the link to the detail view of the finding with the given id. */
	public String createFindingsDetailLink(String findingId) {
		return baseUrl + "/findings/" + encode(projectId.toString()) + "/details/" + encode(findingId) + "?t="
				+ encode(commit.toString());
	}

	/**
	 * Returns the link to the test gap details of the given region (character offsets) of the file with the given
	 * uniform path, considering the coverage of the given partitions (all if {@code null} or empty) since the
	 * baseline timestamp.
	 */
	public String createTestGapDetailsLink(String uniformPath, int startOffset, int endOffset,
			@Nullable Collection<String> partitions, long baselineTimestamp) {
		// Only the region offsets and the baseline are numbers, so they go in unencoded. Every
		// text part is encoded.
		String link = baseUrl + "/test-gaps/" + encode(projectId.toString()) + "/" + encodePath(uniformPath) + "?t="
				+ encode(commit.toString()) + "&region=" + startOffset + "-" + endOffset + "&baseline="
				+ baselineTimestamp;
		if (partitions == null || partitions.isEmpty()) {
			return link;
		}
		// Each partition is encoded on its own, so a comma inside a name becomes %2C and cannot be
		// mistaken for the separator.
		return link + "&partitions=" + partitions.stream().map(MelnevoCommitLinkProvider::encode)
				.collect(Collectors.joining(","));
	}

	private static String encodePath(String path) {
		// Slashes stay as path separators and each segment is encoded. The limit -1 keeps empty
		// segments, so "a//b/" keeps both empty parts.
		return Stream.of(path.split("/", -1)).map(MelnevoCommitLinkProvider::encode).collect(Collectors.joining("/"));
	}

	private static String encode(String value) {
		// URLEncoder encodes for form data and turns spaces into "+". Replacing that with %20
		// makes the value valid in paths too; a literal plus is already "%2B" here, so it is not
		// affected.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
