/*
 * A Big5 comma-separated file named in doEvent's argument is read into records keyed by six of
 * their ten fields. One notice is mailed per stored key, using one of two classpath HTML templates
 * chosen by the record's status field. Template values pass through a single CVarList that is
 * reused for every record. After mailing, the input file is renamed with a date and .bak suffix,
 * so each file is consumed by one run. sendMail builds and sends one message with
 * setNeedAuth(false).
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.SendMail;
import com.ralnerel.common.html.CHtmlConvert;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.schedule.Eventual;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeeServiceMsg implements Eventual 	
{
	/**
	 * doEvent sets this to EventRunning at its start and to EventFinish or EventFail at its end.
	 * The missing-file path returns -1 and leaves it at EventRunning.
	 */
	private  int      status = Eventual.NOEvent;
	/**
	 * doEvent never assigns this, so getMessage returns an empty string.
	 */
	private  String   msg = "";
	
	/**
	 * Gives the eight-digit year-month-day suffix of the backup file name.
	 */
	protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	
	public int getStatus()
	  {
	   return status;
	  }
	 
	public String getMessage()
	  {
	   return msg;
	  }

	/*
	 * array(0): mail user
	 * array(1): mail password
	 * array(2): smtpHost
	 * array(3): From
	 * array(4): FileName
	 * */
	@Override
	public int doEvent(String argv) 
	{
		String[] argvs = StringTool.split(argv, ",");
		status = Eventual.EventRunning;
		
		// Exactly five comma-separated parts are required; any other count fails the run before a
		// file is opened.
		if (argvs.length != 5)
		{
			status = Eventual.EventFail;
			return (status);
		}
		
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(argvs[4]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Returns -1 rather than a status constant.
			return (-1);
		}
		
		InputStreamReader isr = null;
		if (fin != null)
		{
			try {
				isr = new InputStreamReader(fin, "Big5");
			} catch (UnsupportedEncodingException e) {
				status = Eventual.EventFail;
				return (status);
			}
		}
		else
		{
			status = Eventual.EventFail;
			return (status);
		}
		
		LineNumberReader lnr = null;
		if (isr != null)
			lnr = new LineNumberReader(isr);
		else
		{
			try {
				isr.close();
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			status = Eventual.EventFail;
			return (status);
		}
		
		try
		{
			String line = "";
			String[] result = null;
			String pkregsubject = "聯邦銀行停車費代繳異動失敗通知";
			String pkpaysubject = "聯邦銀行停車費代繳扣帳失敗通知";
			CVarList sessionVar = new CVarList();
			CVarList dataVar = new CVarList();
			CHtmlConvert pkreghtml = new CHtmlConvert();
			CHtmlConvert pkpayhtml = new CHtmlConvert();
			InputStream is = null;
			// Both templates are loaded before the input is read, and each CHtmlConvert is reused
			// for every mail of its kind.
			URL url = this.getClass().getResource("/com/ralnerel/schedule/events/config/pkregister.pst");
			is = url.openStream();
			pkreghtml.convertInputStream(is);
			is.close();
			is = null;
			url = null;
			url = this.getClass().getResource("/com/ralnerel/schedule/events/config/pkpayment.pst");
			is = url.openStream();
			pkpayhtml.convertInputStream(is);
			is.close();
			is = null;
			url = null;
			
			// line starts as "", so the first pass only reads; the loop ends when readLine returns
			// null at end of file.
			while (line != null)
			{
				if (!line.equalsIgnoreCase(""))
				{
					result = StringTool.split(line, ",");
					// Records with any field count other than ten are skipped without a log entry.
					if (result.length == 10)
					{
						// The key is fields 0, 5, 6, 7, 8 and 9 joined without separators. The
						// reads below take position i under the key as trimmed field i: 1 name, 3
						// address, 4 amount, 6 status, 7 and 8 dates, 9 park code.
						dataVar.replace(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), 0, result[0].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[1].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[2].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[3].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[4].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[5].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[6].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[7].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[8].trim());
						dataVar.add(result[0].trim() + result[5].trim() + result[6].trim() + result[7].trim() + result[8].trim() + result[9].trim(), result[9].trim());
					}
				}
				
				line = lnr.readLine();
			}
			
			String vname = "";
			for (int i = 0; i < dataVar.size(); i++)
			{
				vname = dataVar.getName(i);
				
				// sessionVar is shared by all records. PARK, DATE1, DATE2 and AMOUNT are replaced
				// only in some branches, so a record can carry values left by an earlier one.
				sessionVar.replace("SID", dataVar.get(vname, 0));
				sessionVar.replace("CNAME", dataVar.get(vname, 1));
				int sex = 0;
				try
				{
					sex = Integer.parseInt(dataVar.get(vname, 2));
				}
				catch (Exception e)
				{
					sex = 0;
				}
				sessionVar.replace("EMAIL", dataVar.get(vname, 3));
				
				String park = dataVar.get(vname, 9);
				// Only codes "01" and "02" map to a place name; any other code leaves PARK
				// unchanged.
				if (park.equals("01"))
					sessionVar.replace("PARK", "台南市");
				if (park.equals("02"))
					sessionVar.replace("PARK", "台北縣");
				
				sessionVar.replace("STATUS", dataVar.get(vname, 6));
				
				// Status "1" sends the registration template and "2" the payment template; any
				// other value sends nothing.
				if (sessionVar.get("STATUS").equals("1"))
				{
					// Field 7 must hold at least six leading digits, the first four numeric. The
					// printed year is those four minus 1911, so 2020 becomes 109, followed by the
					// month digits and the rest as the day.
					int year = Integer.parseInt(dataVar.get(vname, 7).substring(0, 4)) - 1911;
					sessionVar.replace("DATE1", year + "年" + dataVar.get(vname, 7).substring(4, 6) + "月" + dataVar.get(vname, 7).substring(6) + "日");
					pkreghtml.setVar(sessionVar);
					// Arguments map to host argvs[2], sender argvs[3], user argvs[0] and password
					// argvs[1]. The boolean result is ignored, so a failed mail is neither retried
					// nor logged.
					sendMail(argvs[2], pkregsubject, pkreghtml.doConvert(), sessionVar.get("EMAIL"), argvs[3], argvs[0], argvs[1]);
				}
				
				if (sessionVar.get("STATUS").equals("2"))
				{
					int year = Integer.parseInt(dataVar.get(vname, 8).substring(0, 4)) - 1911;
					sessionVar.replace("DATE2", year + "年" + dataVar.get(vname, 8).substring(4, 6) + "月" + dataVar.get(vname, 8).substring(6) + "日");
					// Field 4 must parse as a number; it is formatted with the grouping pattern
					// ###,###.
					sessionVar.replace("AMOUNT", StringTool.format(Double.parseDouble(dataVar.get(vname, 4)), "###,###"));
					pkpayhtml.setVar(sessionVar);
					sendMail(argvs[2], pkpaysubject, pkpayhtml.doConvert(), sessionVar.get("EMAIL"), argvs[3], argvs[0], argvs[1]);
				}
			}
			
			pkreghtml.destoryCHtmlConvert();
			pkreghtml = null;
			pkpayhtml.destoryCHtmlConvert();
			pkpayhtml = null;
			
			lnr.close();
			lnr = null;
			
			isr.close();
			isr = null;
			
			fin.close();
			fin = null;
			
			File fNewFile = new File(argvs[4]);
			try
			{
				// The input was just read and still exists, so normally only the log line runs;
				// createNewFile applies only if the file vanished in between.
				if (!fNewFile.exists())
				{
					if (fNewFile.createNewFile())
						FileLog.stdOut("create " + argvs[4]);
					else
						FileLog.stdOut("create " + argvs[4] + " Fail");
				}
				else
				{
					FileLog.stdOut("PKMAIL already exists");
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Renames the input to its name plus the run date and .bak. The next run then finds no
			// input until a new file arrives, and gets -1 from the open above.
			File fRenameFile = new File(argvs[4] + dateFormatter.format(new Date()) + ".bak");
			boolean renamed = fNewFile.renameTo(fRenameFile);
			if (!renamed)
				FileLog.stdOut("PKMAIL rename Fail!!");
			
			// Reached even if the rename or some mails failed.
			status = Eventual.EventFinish;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = Eventual.EventFail;
			return (status);
		}
		
		return (status);
	}
	
	/**
	 * Returns false at the first setter that reports failure. Authentication is turned off, yet
	 * the user name and password are still set. Returns true only when sendout succeeds.
	 */
	private boolean sendMail(String smtpHost, String subject, String msgBody, String To, String From, String Username, String Password)
	{
		String mailbody = "";
		
		SendMail themail = new SendMail(smtpHost);
		themail.setNeedAuth(false);
		if (!themail.setSubject(subject))
		{
			themail = null;
			return (false);
		}
		if (!themail.setBody(msgBody))
		{
			themail = null;
			return (false);
		}
		if (!themail.setTo(To))
		{
			themail = null;
			return (false);
		}
		if (!themail.setFrom(From))
		{
			themail = null;
			return (false);
		}
		themail.setNamePass(Username, Password);
		if (!themail.sendout())
		{
			themail = null;
			return (false);
		}
		
		return (true);
	}
}
