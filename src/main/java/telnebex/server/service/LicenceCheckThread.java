/*
 * Checks a licence string of the form "expiration:signature" against a fixed public key, sends
 * reminder mails as expiry nears, and on any failure either shuts the server down or throws. run()
 * repeats the check once a day while running stays true, with shutdown on failure enabled. The
 * public one-argument checkLicence runs a single check that throws instead. Failure text is kept
 * in the static message field, which fail() uses as the text of the exception it throws.
 */
package telnebex.server.service;

import com.websina.license.SignatureUtil;
import com.websina.util.ByteHex;
import com.websina.util.DateParser;

import java.sql.Date;
import java.text.DateFormat;

import telnebex.api.utils.StringUtils;
import telnebex.api.utils.Timer;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.configuration.SendMailTool;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenceCheckThread implements Runnable {

	/**
	 * Set true only by the one-off public checkLicence; it is not read within this class.
	 */
	public static boolean standAlone = false;
	public static boolean running;
	static long delay;
	static long earStamp;
    static String signature;
	public static String message;
	/**
	 * Milliseconds per hour and per day; day is both the pause between checks in run() and the
	 * divisor for days left.
	 */
	final long hour = 3600000;
	final long day = 86400000;
	private static Log logger = LogFactory.getLog(LicenceCheckThread.class);	
	/**
	 * Hex text, turned into key bytes by ByteHex.convert at verification time.
	 */
	String publicKey = 
		"308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EEC" +
		"E4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556C" +
		"D7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A615" +
		"0F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760" +
		"508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994" +
		"AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF" +
		"09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4" +
		"F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A038185000281810" +
		"0DA3D1401BA48BC4AAF42E29E5294E40B6B2690C60C98361FC88092A054485D74114B14092063D15" +
		"90095AF67BFBC7F6A5D4D5456BA68A41390EF59CA1902CD3375B4F349603E3905626BC6C73B8AEAD" +
		"1E7196908EF7F909B49D531FC886B99DD88644FD18E338612FDCAB9B8146DF8AE8FEA85AB7EFDC7A" +
		"DFDDA6FE21902E2E0";

	private void init() throws Exception{
		running = true;
		delay = day;
	}
	
	public synchronized void run() {
		try{
			init();
		}
		catch (Exception ex){
			logger.debug(ex.getMessage());
		}
		while(running){
			try{
				// Passing true makes fail() shut the server down rather than throw; the signature
				// is read from the properties on every pass.
				checkLicence(true, TelnebexProperties.getSignature());
				Timer.sleep(delay);
			}
			catch (Exception ex){
				logger.debug(ex.getMessage());
			}	
		}
	}

	/**
	 * One-off check for callers outside the daily loop; the false flag makes any failure surface
	 * as an Exception carrying the error message.
	 */
	public void checkLicence (String telnebexSignature) throws Exception {	
		standAlone = true;
		try{
			init();
		}
		catch (Exception ex){
			logger.debug(ex.getMessage());
		}	
		this.checkLicence(false, telnebexSignature);
	}
	
	/**
	 * With false, the stored message becomes the exception text so the caller sees the reason;
	 * with true, admin shutdown is requested and the JVM is halted with status 0 if that throws.
	 */
	void fail(boolean shutDownOnError) throws Exception {
		if (!shutDownOnError){
			throw new Exception(getErrorMessage());
		}
		try{
			logger.debug("shutting down server");
			TelnebexAdmin.shutdown();
		}
		catch (Exception e){
			Runtime.getRuntime().halt(0);
		}
	}	



	/**
	 * Steps run in order: blank signature, malformed split, signature mismatch, then expiry; each
	 * failure stores a message, calls fail and returns. When fail throws inside the try, the catch
	 * below stores that same message and calls fail again, so the caller still gets the same text.
	 */
	void checkLicence(boolean shutDownOnError, String telnebexSignature) throws Exception {
		try{
			if (telnebexSignature == null || telnebexSignature.length() == 0){
				setErrorMessage(ServerTranslation.translate(100) + ": " 
																   	+ ServerTranslation.translate(101) + "! \n" 
																   	+ ServerTranslation.translate(105));
				fail(shutDownOnError);
				return;
			}			
			
			
			// Splits at the last colon, so "abc:de:F0" gives "abc:de" and "F0"; a string with no
			// colon yields null.
			String[] data = extractFeature(telnebexSignature);
			String signature = null;
			if (data==null || (signature=data[1]).length()==0){
				setErrorMessage(ServerTranslation.translate(100) + ": " 
																   	+ ServerTranslation.translate(101) + "! \n" 
																   	+ ServerTranslation.translate(105));
				fail(shutDownOnError);
				return;
			}
			String expiration = data[0];
			// The signature must have been made over exactly this text, including the trailing
			// newline.
			String format = "Expiration="+ expiration +"\n";
			boolean isValid = SignatureUtil.verify(format,ByteHex.convert(signature), ByteHex.convert(publicKey));
			if (!isValid){
				setErrorMessage(ServerTranslation.translate(100) + ": " + 
																   	ServerTranslation.translate(102) + "! \n" 
																   	+ ServerTranslation.translate(105));
				fail(shutDownOnError);
				return;
			}
			
			Date date = DateParser.toSqlDate(expiration);
			// Integer division truncates toward zero: 36 hours left gives 1, and 12 hours past
			// expiry gives 0, so expired below only becomes true after a full day past the date.
			int daysLeft = (int)((date.getTime()-System.currentTimeMillis()) / (day) );
			// Any count under 31 is passed on; sendEmailNotifcation decides whether that day gets
			// a mail.
			if (daysLeft < 31){
				sendEmailNotifcation(daysLeft);
			}
			boolean expired = daysLeft < 0;
			if (expired){	
				setErrorMessage(ServerTranslation.translate(100) + ": " + 
																   	ServerTranslation.translate(103) + " " 
																   	+ DateFormat.getDateInstance().format(date) 
																   	+ "! \n" + ServerTranslation.translate(105));
				fail(shutDownOnError);
				return;
			}


			logger.debug("licence is valid until " +DateFormat.getDateInstance().format(date)+" ["+daysLeft+ " days left]");
		}
		catch (Exception ex){
			setErrorMessage(ex.getMessage());
			fail(shutDownOnError);
		}
		catch (Error err){
			setErrorMessage(err.getMessage());
			fail(shutDownOnError);
		}		
	}

	String[] extractFeature(String sign) throws Exception {
		int i = sign.lastIndexOf(":");
		if (i < 0) return null;
		return new String[]{sign.substring(0,i),sign.substring(i+1)};
	}

	/**
	 * Chooses the mail by daysLeft: negative, zero, or 30, 21, 14 and anything below 8. Every
	 * other value returns with no mail. The mail is also skipped when the address or host property
	 * is blank.
	 */
	public void sendEmailNotifcation(int daysLeft) throws Exception {
		String serverAddress = TelnebexProperties.getBindIP();
		String serverName = TelnebexProperties.getServer();
		String mail_subject;
		String mail_content;
		if (daysLeft < 0){
			mail_subject = ServerTranslation.translate(1011);
			mail_content = 
			ServerTranslation.translate(1013);
		}
		else if (daysLeft == 0){
			mail_subject = ServerTranslation.translate(1012);
			mail_content = 
			ServerTranslation.translate(1014);
		}
		else if (daysLeft == 30 || daysLeft == 21 || daysLeft == 14 || daysLeft < 8){
			mail_subject = ServerTranslation.translate(1012);
			mail_content = 
			ServerTranslation.translate(1015, new Object[]{Integer.valueOf(daysLeft)});
		}
		else{
			return;
		}
		mail_subject += " (Sent from "+ serverName + " on address "+serverAddress + ")";
		// The configured MAIL_FROM address is used as the recipient.
		String mail_to = TelnebexProperties.getProperty(TelnebexProperties.MAIL_FROM);
		String mail_host = TelnebexProperties.getProperty(TelnebexProperties.MAIL_HOST);
		if (StringUtils.isWhitespace(mail_to) || StringUtils.isWhitespace(mail_host)){
			return;
		}
		logger.debug("sending email notification");
		new SendMailTool("*** "+mail_subject+" ***",mail_content + "! \n\n" + ServerTranslation.translate(105), mail_to, mail_host);
	}


	
	public void shutdown(){
		running = false;
	}

	/**
	 * A null message, such as from an exception without one, is replaced by translated generic
	 * text, so a failure always leaves a non-null message.
	 */
	void setErrorMessage(String msg){
		if (msg == null){
			msg = ServerTranslation.translate(100) + ": " + 
				ServerTranslation.translate(104) + "!\n"
				+ ServerTranslation.translate(105);
		}
		logger.debug(msg);
		message = msg;
	}
	
	public String getErrorMessage(){
		return message;
	}	
	
}
