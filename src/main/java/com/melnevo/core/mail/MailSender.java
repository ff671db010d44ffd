package com.melnevo.core.mail;

import java.util.Properties;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** Sends mails over SMTP to the server of the {@link MailNotificationOption}. */
public class MailSender implements IMailSender {

	/** The option with the SMTP server and the sender address. */
	private final MailNotificationOption option;

	/**
	 * Private. Instances come from createMailSender, which reads the option once, so a changed
	 * option needs a new sender.
	 */
	private MailSender(MailNotificationOption option) {
		this.option = option;
	}

	/** Returns the mail option of the server, or the default (no mails) if none is set. */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		MailNotificationOption option = ServerOptionRegistry.getInstance()
				.getServerOption(MailNotificationOption.OPTION_ID, MailNotificationOption.class, serverOptionIndex);
		// An unset option yields a fresh default whose isMailsActivated is false. sendMail does
		// not check that flag, so callers must.
		if (option == null) {
			return new MailNotificationOption();
		}
		return option;
	}

	/** Creates the sender of the server's mail option. */
	public static IMailSender createMailSender(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return new MailSender(getNotificationOption(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class)));
	}

	@Override
	public void sendMail(String recipient, String subject, String body) throws MailException {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", option.smtpHost);
		// Stored as a String, since Properties.getProperty ignores values that are not strings.
		properties.put("mail.smtp.port", String.valueOf(option.smtpPort));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(option.senderAddress));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		} catch (MessagingException e) {
			// The message names the recipient so callers can tell which address failed, and the
			// original exception stays attached as the cause.
			throw new MailException("Could not send mail to " + recipient + ": " + e.getMessage(), e);
		}
	}

	/** A mail could not be sent. */
	public static class MailException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
