/*
 * Builds a JavaMail session from the protocol and host alone, fills a MimeMessage with recipients,
 * subject, date and body, and sends it at once; nothing is kept between calls.
 */
package telnebex.util;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a plain text mail, optionally with one attached file.
 */
public class Email {

	/**
	 * cc and bcc may be empty, attachment null. protocol is the transport, e.g. "SMTP".
	 */
	public static void send(String from, String to, String cc, String bcc, String subject, String content, File attachment, String charset, String host, String protocol) throws Exception {
		// Lowercased because the name also forms the property key, e.g. "SMTP" gives
		// mail.smtp.host.
		String transport = protocol.toLowerCase();
		Properties props = new Properties();
		props.put("mail.transport.protocol", transport);
		props.put("mail." + transport + ".host", host);
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// InternetAddress.parse accepts comma-separated lists and throws on malformed addresses.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		// Null or empty cc and bcc add no header.
		if (cc != null && cc.length() > 0)
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		if (bcc != null && bcc.length() > 0)
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		message.setSubject(subject, charset);
		message.setSentDate(new Date());
		// Without an attachment the body is plain text; with one it is a multipart of the text,
		// then the file under its own name.
		if (attachment == null) {
			message.setText(content, charset);
		} else {
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, charset);
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
			file.setFileName(attachment.getName());
			MimeMultipart multipart = new MimeMultipart();
			multipart.addBodyPart(text);
			multipart.addBodyPart(file);
			message.setContent(multipart);
		}
		// Connection or delivery failures surface as MessagingException.
		Transport.send(message);
	}
}
