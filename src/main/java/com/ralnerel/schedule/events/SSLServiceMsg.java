/*
 * Sends notification emails built from a Big5, comma-separated input file, then renames that file
 * to a dated backup. doEvent reads the file and keeps one record per key made of fields 0, 5 and
 * 6, choosing the one with the largest field 7. For each kept record it fills a CVarList of
 * template variables, renders one of the classpath .pst templates through CHtmlConvert and hands
 * the result to sendMail. The argument string must hold exactly five comma-separated values, and
 * the outcome is kept in a field that getStatus reports.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.ActionInfo;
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

public class SSLServiceMsg implements Eventual {
	
	/**
	 * Set to EventRunning on entry to doEvent, then to EventFinish or EventFail on most paths.
	 */
	private int status = Eventual.NOEvent;
	private String msg = "";
	
	/**
	 * Formats the current day as yyyyMMdd for the backup file suffix; being static, one formatter
	 * serves every instance.
	 */
	protected final static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	
	
	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return this.msg;
	}

	/**
	 * argv order is SMTP user, password, mail host, sender address and input file path; any other
	 * count fails without reading anything. Returns the final status, except -1 when the file
	 * cannot be opened.
	 */
	public int doEvent(String argv) {
		String[] argvs = StringTool.split(argv, ",");
		status = Eventual.EventRunning;
		if (argvs.length != 5)  {
			status = Eventual.EventFail;
		} else {
		    FileInputStream fin = null;
      	try {
      		fin = new FileInputStream(argvs[4]);
      	} catch (FileNotFoundException e) {
      		e.printStackTrace();
      		return -1;
      	}
      	InputStreamReader isr = null;
      	if (fin != null) {
      		try {
      			// Input is decoded as Big5; an unsupported charset ends the run as EventFail.
      			isr = new InputStreamReader(fin,"Big5");
      		} catch (UnsupportedEncodingException e) {
      			status = Eventual.EventFail;
      			return status;
      		}
      	
      	
      	LineNumberReader lnr = null;
      	if ( isr != null ) {
      		lnr = new LineNumberReader(isr);
      		try {
      			String line = "";
      			String[] result = null;
      			String regsubject = "範例公司電子銀行服務「非約定帳戶交易服務」【申請/變更啟用】通知"; //註冊信的主旨
      			String unregsubject = "範例公司電子銀行服務「非約定帳戶交易服務」【申請/變更啟用】通知"; //註銷信的主旨
      			String fundregsubject = "範例公司電子銀行服務「基金交易服務」【申請啟用】通知";  //基金註冊信的主旨
      			CVarList sessionVar = new CVarList();
      			CVarList dataVar = new CVarList();
      			
      			CHtmlConvert reghtml = new CHtmlConvert();
      			CHtmlConvert unreghtml = new CHtmlConvert();
      			CHtmlConvert fundreghtml = new CHtmlConvert();
      			
      			// The templates are loaded once and reused for every record, so each .pst resource
      			// must be present on the classpath before the run.
      			URL url = this.getClass().getResource("/com/ralnerel/schedule/events/config/register.pst");
      			InputStream is = url.openStream();
      			reghtml.convertInputStream(is);
      			is.close();
      			is = null;
      			url = null;
      			
      			url = this.getClass().getResource("/com/ralnerel/schedule/events/config/unregister.pst");
      			is = url.openStream();
      			unreghtml.convertInputStream(is);
      			is.close();
      			is = null;
      			url = null;
     
      			url = this.getClass().getResource("/com/ralnerel/schedule/events/config/fundregister.pst");
      			is = url.openStream();
      			fundreghtml.convertInputStream(is);
      			is.close();
      			is = null;
      			url = null;
      			
      			//依line最後一欄位"異動日期"判斷，同一ID、狀態與日期只保留最大的異動時間那筆資料
      			while (line != null) {
      				if (!line.equalsIgnoreCase("")) {
      					result = StringTool.split(line, ",");
      					// Lines without exactly eight fields are ignored. The fields are 0 ID, 1
      					// name, 2 sex code, 3 email, 4 order number, 5 status, 6 date yyyyMMdd and
      					// 7 time HHmmss.
      					if (result.length == 8) {
      						// An empty value under the concatenated key means the key is new.
      						// Index 0 is stored with replace and add appends indexes 1 to 7 in
      						// field order, which the later get(vname, n) calls rely on.
      						if (dataVar.get(result[0].trim()+result[5].trim()+result[6].trim()).equals("")) {
      							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),0,result[0].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[1].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[2].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[3].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[4].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[5].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[6].trim());
      							dataVar.add(result[0].trim()+result[5].trim()+result[6].trim(),result[7].trim()); 
      						} else {
      							// Field 7 is compared as text, so equal-width HHmmss values order
      							// by time: a stored 093000 is replaced by 101500 for the same key,
      							// while an equal or earlier time keeps the stored record.
      							if (dataVar.get(result[0].trim()+result[5].trim()+result[6].trim(),7).compareToIgnoreCase(result[7].trim()) < 0) {
      								dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),0,result[0].trim());
      								dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),1,result[1].trim());
          							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),2,result[2].trim());
          							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),3,result[3].trim());
          							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),4,result[4].trim());
          							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),5,result[5].trim());
          							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),6,result[6].trim());
          							dataVar.replace(result[0].trim()+result[5].trim()+result[6].trim(),7,result[7].trim());
          							
      							}
      						}
      					}
      				}
      				line = lnr.readLine();
      			}
      			
      			// Each kept record produces at most one mail, chosen by its status field: 2 sends
      			// the registration template, A in either case sends the fund template, and any
      			// other status sends nothing.
      			for (int i = 0; i < dataVar.size(); i++) {
      				String vname = dataVar.getName(i);
      				sessionVar.replace("SID",dataVar.get(vname,0));
      				sessionVar.replace("CNAME",dataVar.get(vname,1));
      				// A non-numeric or missing sex code falls back to 0 and so to the combined
      				// salutation.
      				int sex = 0;
      				try {
      					sex = Integer.parseInt(dataVar.get(vname,2));
      				} catch (Exception e) {
      					sex = 0;
      				}
      				switch (sex) {
      				case 1:
      					sessionVar.replace("SEX","先生");
      					break;
      				case 2:
      					sessionVar.replace("SEX","小姐");
      					break;
      				default:
      					sessionVar.replace("SEX","先生／小姐");
      					break;
      				}
      				 
      				sessionVar.replace("EMAIL",dataVar.get(vname,3));
      				sessionVar.replace("ORDERNO",dataVar.get(vname,4));
      				sessionVar.replace("STATUS",dataVar.get(vname,5));
      				// Field 6 must be at least six characters long. The year is parsed as an int,
      				// while the month and day stay as text, and the three are joined with 年, 月 and
      				// 日.
      				sessionVar.replace("DATE",Integer.parseInt(dataVar.get(vname,6).substring(0,4)) + "年"+dataVar.get(vname,6).substring(4,6)+"月"+dataVar.get(vname,6).substring(6)+"日");
      				// Field 7 HHmmss becomes HH:mm:ss, e.g. 093015 gives 09:30:15.
      				sessionVar.replace("TIME",dataVar.get(vname,7).substring(0,2)+":"+dataVar.get(vname,7).substring(2,4)+":"+dataVar.get(vname,7).substring(4));
      				if (sessionVar.get("STATUS").equals("2")) {
      					reghtml.setVar(sessionVar);
      					// Host is argvs[2], sender argvs[3] and login argvs[0] and argvs[1], while
      					// the recipient is the record's email; the result of sendMail leaves
      					// status unaffected.
      					this.sendMail(
      						argvs[2],
      						regsubject,
      						reghtml.doConvert(),
      						sessionVar.get("EMAIL"),
      						argvs[3],
      						argvs[0],
      						argvs[1]);
      				}
      				if (sessionVar.get("STATUS").equalsIgnoreCase("A")) {
      					// The last character of the ID is dropped before the fund query, e.g. a
      					// ten-character ID passes its first nine; an empty ID passes as empty.
      					String idno = dataVar.get(vname,0);
      					if (idno.length()>0) {
      						idno = idno.substring(0,idno.length()-1);
      					}
      					sessionVar.replace("REVE-ID-NO",idno);
      					// The query adds its result, so the code of the previous record is cleared.
      					sessionVar.remove("SEND-REG-PWD");
      					ActionInfo act = new ActionInfo();
      					// Both outcomes of the YESFUNDSEL action send the fund mail; only the
      					// SEND-REG-PWD content differs.
      					if (act.doAction(ActionInfo.TAG_CONN_APTXN,"YESFUNDSEL",sessionVar)) {
      						fundreghtml.setVar(sessionVar);
      					} else {
      						//開通失敗,將密碼空下
      						sessionVar.replace("SEND-REG-PWD","");
      						fundreghtml.setVar(sessionVar);
      					}
      					
      					this.sendMail(
      							argvs[2],
      							fundregsubject,
      							fundreghtml.doConvert(),
      							sessionVar.get("EMAIL"),
      							argvs[3],
      							argvs[0],
      							argvs[1]);
      				}
      			}
      			
      			
      			// Cleanup runs only after every record is processed. The reader chain is closed
      			// before the rename, and an IOException from any earlier step skips the rename.
      			reghtml.destoryCHtmlConvert();
      			reghtml = null;
      			unreghtml.destoryCHtmlConvert();
      			unreghtml = null;
      			
      			lnr.close();
      			isr.close();
      			fin.close();
      			
            // 使用File類建立對象
            File fNewFile = new File(argvs[4]);
                
            try {
            	// 如果不存在，就先建立檔案
            	if (!fNewFile.exists()) {
            		if(fNewFile.createNewFile())
            			FileLog.stdOut( "create " + argvs[4] );
            		else
            			FileLog.stdOut( "create " + argvs[4] + " Fail" );
            	}else{
            		FileLog.stdOut("T939M already exists");
            	}
            }catch(IOException e){
             	e.printStackTrace();
            }
                
            // The backup name appends the current day and .bak to the input path, e.g. input.txt
            // becomes input.txt followed by today's yyyyMMdd digits and .bak. renameTo returns
            // false rather than throwing, and that only logs a message, leaving status
            // EventFinish.
            File fRenameFile = new File( argvs[4] + SSLServiceMsg.dateFormatter.format(new Date()) + ".bak");
            // 重新命名底稿檔
            boolean renamed = fNewFile.renameTo(fRenameFile);
            
            if(!renamed)
            	FileLog.stdOut("T939M rename Fail!!");
                      			
      			status = Eventual.EventFinish;
      		} catch (IOException e) {
      			e.printStackTrace();
      			status = Eventual.EventFail;
      		}
      		
      		
      	} else {
      		try {
      			isr.close();
      			fin.close();
      		} catch (IOException e1) {
      			e1.printStackTrace();
      		}
      		status = Eventual.EventFail;
      	}
      	} else {
      		status = Eventual.EventFail;
      	}
      }
			return status;
	}
	 

	/**
	 * Builds one message without SMTP authentication. Each setter is checked in turn, and the
	 * first one that returns false ends the method with false before anything is sent; true is
	 * returned only when sendout succeeds.
	 */
	private boolean sendMail(String host,String subject,String msg,String sTo, String  sFrom,String user, String pwd)
	{
		String mailbody = "";
		
		SendMail themail = new SendMail(host);
		themail.setNeedAuth(false);
		
		
	
	    if(!themail.setSubject(subject) )
	    {
	        themail =null;
	        return false;
	    }
	    if(!themail.setBody(msg))
	    {
	        themail = null;
	        return false;
	    }

	    if(!themail.setTo(sTo))
	    {
	        themail =null;
	        return false;
	    }
	    if(!themail.setFrom(sFrom))
	    {
	        themail = null;
	        return false;
	    }
	    
	    themail.setNamePass(user, pwd);
	    
	    if(!themail.sendout())
	    {
	        themail = null;
	        return false;
	    }
	    return true;
	}
}
