/*
 * Sends a plain-text UTF-8 mail over SMTP through Email.send. There are two ways to use it. The
 * first constructor sends at once to the configured MAIL_TO address and reports the result to a
 * ConfigurationTool. The other two constructors store the fields and send either at once or later
 * through send(), which sends at most one successful mail per instance.
 */
package telnebex.server.configuration;

import java.io.File;

import telnebex.server.translation.ServerTranslation;
import telnebex.util.Email;

public class SendMailTool {

	private ConfigurationTool ct = null;
	private String from;
	private String to; 
	private String cc;
	private String bcc;
	private String subject;
        private String content;
	private String host;
	private File attachment; 
	private boolean alreadySent = false;

	/**
	 * Marks the tool to ignore state changes during the send, and the finally block turns that off
	 * again even when Email.send throws. Only after a successful send is status message 506,
	 * filled with the recipient, shown.
	 */
	public SendMailTool(String subject, String content, String from, String host, ConfigurationTool ct) throws Exception {
		this.ct = ct;
		// Ignore state changes while the mail is being sent.
		if (ct!=null) ct.setIgnoreStateChange(true);
		try {
		String to = TelnebexConfig.getProperty(TelnebexConfig.MAIL_TO);
		String cc = "";
		String bcc = "";
		File attachment = null;
		Email.send(from, to, cc, bcc, subject, content,attachment, "utf-8", host, "SMTP");
                Object[] params = {to};
                setStatus(ServerTranslation.translate(506, params));
		} finally {
		if (ct!=null) ct.setIgnoreStateChange(false);		
		}
	}
        
        public SendMailTool(String subject, String content, String to, String host) throws Exception {
            this(subject,content,to,host,true);
        }
        
        /**
         * The sender comes from MAIL_FROM and falls back to MAIL_TO when that property is missing.
         * With send set to false the caller can change the content before calling send().
         */
        public SendMailTool(String subject, String content, String to, String host, boolean send) throws Exception {
            from = TelnebexConfig.getProperty(TelnebexConfig.MAIL_FROM);
            if (from==null) from = TelnebexConfig.getProperty(TelnebexConfig.MAIL_TO);
            cc = "";
            bcc = "";
            attachment = null;
            this.subject=subject; this.content=content; this.to=to;this.host=host;
            if (send) send();
            
        }
        
        /**
         * alreadySent is set only after Email.send returns. A failed attempt can therefore be
         * retried, while a second call after a success sends nothing.
         */
        public void send() throws Exception{
            if (!alreadySent) {
            Email.send(from, to, cc, bcc, subject, content,attachment, "utf-8", host, "SMTP");
            alreadySent=true;
            }
        }
        
        public void setContent(String content){
            this.content=content;            
        }
        
        public String getContent(){
            return content;
        }

	/**
	 * A blank address, after trimming, fails with message 851. An address with no "@" fails with
	 * message 377, filled with the address. Otherwise the address is returned unchanged.
	 */
	public String validate(String recipient) throws Exception {
		if (recipient.trim().length()==0) throw new Exception(ServerTranslation.translate(851));			
		if (recipient.indexOf("@")<0) {
                    Object[] params = {recipient};
                    throw new Exception(ServerTranslation.translate(377, params) + "!");
                }
		return recipient;
	}

	public void setStatus(String message) {
		if (ct!=null) ct.setStatus(message,false);
	}
        
        public String getTo(){
            return to;
        }


}
