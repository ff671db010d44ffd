package com.melnevo.core.mail;

/** Sends mails. */
public interface IMailSender {

	/** Sends the plain text mail to the recipient. */
	void sendMail(String recipient, String subject, String body) throws MailSender.MailException;
}
