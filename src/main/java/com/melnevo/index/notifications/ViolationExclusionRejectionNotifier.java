/*
 * Mails the creator of a rejected software composition ignore rule once per call of
 * checkConditionsAndNotify. The constructor fixes the project and the services. Each call then
 * checks, in order, that the rule's approval state is a rejection with a named creator, that the
 * creator resolves to a user with a mail address, and that this user holds view permission on the
 * project, read afresh from the global indexes. Any failed check ends the call without mail, and
 * only a missing user or address is logged.
 */
package com.melnevo.index.notifications;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.mail.IMailSender;
import com.melnevo.core.mail.MailSender;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEvent.EExtendedBlacklistChangeType;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.user.UserAliasLookup;

/**
 * Tells the creator of an ignore rule of software composition violations by mail that the rule was rejected, if the
 * creator is a known user with a mail address who may still view the project.
 */
public class ViolationExclusionRejectionNotifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sends the rejection mail; a failure reaches the caller as MailSender.MailException.
	 */
	private final IMailSender mailSender;

	/**
	 * Turns the creator name stored on the rule into a user; an empty result stops the
	 * notification.
	 */
	private final UserAliasLookup userAliasLookup;

	/**
	 * Opens the permission, user group and project indexes anew on each permission check.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	/** The primary public id of the project of the rules. */
	private final PublicProjectId projectId;

	/** The name of the project of the rules. */
	private final String projectName;

	/**
	 * Passed to every UserPermissionsProvider built in mayViewProject, so each check goes through
	 * the same cache access.
	 */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor. */
	public ViolationExclusionRejectionNotifier(IMailSender mailSender, UserAliasLookup userAliasLookup,
			GlobalStorageSystem globalStorageSystem, PublicProjectId projectId, String projectName,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.mailSender = mailSender;
		this.userAliasLookup = userAliasLookup;
		this.globalStorageSystem = globalStorageSystem;
		this.projectId = projectId;
		this.projectName = projectName;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/** Mails the rejection of the rule to its creator if the rule is rejected and the creator can be told. */
	public void checkConditionsAndNotify(IgnoreViolationRule rule) throws StorageException, MailSender.MailException {
		IgnoreRuleApprovalState state = rule.approvalState();
		// A missing approval state counts as not rejected, and a rule without a creator has nobody
		// to tell.
		if (state == null || state.state() != EExtendedBlacklistChangeType.REJECTION || rule.tsCreatorUser() == null) {
			return;
		}
		Optional<User> creator = userAliasLookup.resolveUser(rule.tsCreatorUser());
		// Unknown users and users without a mail address are treated alike: logged at info level,
		// then skipped.
		if (creator.isEmpty() || StringUtils.isEmpty(creator.get().getEmailAddress())) {
			LOGGER.info("The creator {} of the rejected ignore rule {} has no mail address", rule.tsCreatorUser(),
					rule.id());
			return;
		}
		// A creator without view permission gets no mail, which would otherwise show them the
		// project's name, id and the rule's notes.
		if (!mayViewProject(creator.get())) {
			return;
		}
		// Null rule notes and a null rejection comment appear as empty text, e.g. "Your ignore
		// rule 7 () of project …".
		mailSender.sendMail(creator.get().getEmailAddress(), "Ignore rule rejected in project " + projectName,
				"Your ignore rule " + rule.id() + " (" + StringUtils.emptyIfNull(rule.notes()) + ") of project "
						+ projectName + " (" + projectId + ") was rejected by " + state.user() + ".\n\nComment: "
						+ StringUtils.emptyIfNull(state.notes()) + "\n");
	}

	/**
	 * The permission index is opened once and used both to compute the user's permissions and to
	 * check view permission on this project.
	 */
	private boolean mayViewProject(User user) throws StorageException {
		PermissionIndex permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		UserPermissionsProvider provider = new UserPermissionsProvider(
				globalStorageSystem.openGlobalIndex(UserGroupIndex.class), permissionIndex, permissionCacheAccess);
		return new ServicePermissions(provider.getUserPermissions(user), projectId,
				globalStorageSystem.openGlobalIndex(ProjectIndex.class), permissionIndex)
				.userHasProjectPermission(projectId, EProjectPermission.VIEW);
	}
}
