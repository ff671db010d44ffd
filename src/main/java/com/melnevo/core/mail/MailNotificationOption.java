package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;

/** Server option {@value #OPTION_ID}: whether the server sends mails, through which SMTP server and from whom. */
public class MailNotificationOption implements IOption {

	/**
	 * These defaults (no mails, localhost, port 25) are what MailSender.getNotificationOption
	 * returns when the server has no such option.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "mail-notification";

	/** Whether mails are sent. */
	@JsonProperty("isMailsActivated")
	public boolean isMailsActivated = false;

	/** The host of the SMTP server. */
	@JsonProperty("smtpHost")
	public String smtpHost = "localhost";

	/** The port of the SMTP server. */
	@JsonProperty("smtpPort")
	public int smtpPort = 25;

	/** The sender address of the mails. */
	@JsonProperty("senderAddress")
	public String senderAddress = "melnevo@localhost";
}
