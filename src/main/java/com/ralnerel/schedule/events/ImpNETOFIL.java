/*
 * Imports a text file fetched by FTP into a database, one row per non-blank line. doEvent loads
 * the SQL config and the schema XML, reads the FTP settings from the schema, downloads the file,
 * then calls doaction. The schema also gives the local file path and the field layout. doaction
 * turns each line into name/value pairs with buildargv, binds them into a select with exesql, and
 * runs the insert or the update depending on whether a row was found. openCFG and openSchema must
 * run before doaction, because doaction reads file, xmlschema and xmlconfig; destory clears the
 * two documents again.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.socket.FTPHandler;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.NodeList;

public class ImpNETOFIL implements Eventual{
	//schedule系統狀態
	//0：初始狀態 
	//1：執行成功
	//2：執行中
	//3：執行失敗
	private int status=Eventual.NOEvent;
	private String rmsg="";
	/**
	 * Shared by all instances; udate is formatted once at construction as eight digits of year,
	 * month and day.
	 */
	protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	
	private String dt_in_file="";
	
	UITCXmlDoc xmlconfig=null;
	UITCXmlDoc xmlschema=null;
	
	/**
	 * Set only by openSchema when the filedef type is "file"; while it stays null, doaction
	 * returns -1 at once.
	 */
	String file=null;
	String ipaddress=null;
	String udate = dateFormatter.format(new Date()) ;
	String as400ipaddr="172.16.108.8"; //===UAT as400 ip
	String as400libname= "EAILIBT"; //===UAT import lib
	
	private static final String EAIConn_Tag=SysInfo.TAG_CONN_EAITXN;
	public static final String CFG_SQL="/com/ralnerel/common/config/eaiSqlConfig.xml";
	public static final String SchemaXML="/com/ralnerel/common/config/NETOFIL.xml";

	//欄位名稱與值
	class ArgvPat {
		String name=null;
		String value=null;
	}

	/**
	 * 讀取xml檔(CFG_SQL)
	 * @param filename
	 */
	public int openCFG(String filename) {
		xmlconfig=new UITCXmlDoc();
		xmlconfig.load(filename,true);
		// Returns 0 whatever the load did, so callers cannot detect a bad config from this value.
		return 0;
	}
	
	/**
	 * 讀取xml檔(SchemaXML)
	 * @param filename
	 */
	public int openSchema(String filename)
	{
		xmlschema=new UITCXmlDoc();
		xmlschema.load(filename,true);
		String filetype=xmlschema.getAttr("filedef","type");
		// The path is location and name joined with no separator added, so the location attribute
		// must end with one.
		if(filetype.equals("file"))
			file=xmlschema.getAttr("filedef","location")+xmlschema.getAttr("filedef","name");
		return 0;
	}
	
	/**
	 * 執行事件
	 */
	public int doEvent(String argv) {
		status=Eventual.EventRunning;
		FileLog.stdDump("ImpNETOFIL","ImpNETOFIL start running...");
		
		// The schema must be loaded before the ftpinfo attributes are read just below.
		openCFG(CFG_SQL);
		openSchema(SchemaXML);
		//取得原始檔
		FTPHandler ftp = new FTPHandler();
		String hostname = xmlschema.getAttr("ftpinfo","hostname").trim();
		String portno =  xmlschema.getAttr("ftpinfo","portno").trim();
		String ftpid =   xmlschema.getAttr("ftpinfo","id").trim();
		String ftppass = xmlschema.getAttr("ftpinfo","pass").trim();
		String remotePath = xmlschema.getAttr("ftpinfo","path").trim();
		// Fails before connecting if any of the four values is blank; a blank remote path is
		// allowed through.
		if (hostname.equals("")||portno.equals("")||ftpid.equals("")||ftppass.equals(""))return Eventual.EventFail;
		
		int rtn = ftp.connect(hostname, portno, ftpid, ftppass);
		rtn = ftp.dataType(0);
		rtn = ftp.download(".", "NETOFIL", remotePath, "NETOFIL");
		// Disconnects only when the handler still reports a connection.
		if (ftp.isConnected()) {
			rtn = ftp.disconnect(true);
		} 
		
		//依據參數比對資料並insert or update
		int rc=doaction();
		
		FileLog.stdDump("ImpNETOFIL","ImpNETOFIL ends.");
		// doaction's -1 becomes EventFail and 0 becomes EventFinish.
		if(rc<0)return Eventual.EventFail;
		return Eventual.EventFinish;
	}
	
	public int doaction()
	{
		if(file==null)return -1;
		
		FileInputStream fin =null;
		try {
			fin=new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		InputStreamReader isr=null;
		if(fin==null)return -1;
		isr=new InputStreamReader(fin);
		LineNumberReader lnr=null;
		if(isr==null)return -1;
		lnr=new LineNumberReader(isr);
		String line=null;
		try {
			line = lnr.readLine();
			String result[]=null;
			// A null or empty filter selects fixed-position parsing in buildargv; otherwise its
			// characters are the token delimiters.
			String pat=xmlschema.getAttr("content","filter");
			
			//取出xml中的content資料
			NodeList nl=xmlschema.getNodeList("content");

			//回EAI DB作處理!
			DBToolKit dbtk=new DBToolKit();
			Connection eaicn=dbtk.createConnection(SysInfo.CFG_CONN,true,EAIConn_Tag);

			//取出select sql
			SQLStatement querysql=null;
			// The select is optional: with an empty config node querysql stays null and every line
			// is treated as new and inserted.
			if(!xmlconfig.getNodeValue("impnetofilselsql").equals(""))
			{
				querysql=new SQLStatement();
				querysql.reloadSQLStatement(xmlconfig,"impnetofilselsql");
			}
			
			//取出insert sql
			SQLStatement insertsql=null;
			if(xmlconfig.getNodeValue("impnetofilinssql")!=null)
			{
				insertsql=new SQLStatement();
				insertsql.reloadSQLStatement(xmlconfig,"impnetofilinssql");
			}

			//取出update sql
			SQLStatement updatesql=null;
			if(xmlconfig.getNodeValue("impnetofilupdsql")!=null)
			{
				updatesql=new SQLStatement();
				updatesql.reloadSQLStatement(xmlconfig,"impnetofilupdsql");
			}
			
			String sql=null;
			Statement stmt=null;
			try {
				stmt = eaicn.createStatement();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			ResultSet rs=null;
			ArgvPat argv[]=null;
			
			//行的操作
			for(;line!=null;line=lnr.readLine()){
				//0=>無資料,需要執行insert
				//-1=>查詢失敗,不執行
				//-2=>已有資料,需要執行update
				int check=-1;
				// Blank lines are skipped before parsing, so they never reach the database.
				if(line.trim().equals(""))continue;
				//準備依照尺規取出需要的值
				argv=buildargv(nl,pat,line);
				
				//execute query sql
				if(querysql==null)check=0;
				else if(querysql!=null){
					sql=exesql(querysql,argv);
					try {
						//執行查詢sql,並回傳結果
						rs = stmt.executeQuery(sql);
						if(rs.next())
						{
							check=-2;
						}
						else check=0;
						
					} catch (SQLException e) {
						FileLog.stdDump("ImpNETOFIL",sql);
						e.printStackTrace();
					}
				}
				// Overwritten on every line, so after the loop it holds fields 1 to 3 of the last
				// line, tab-joined; the layout must define at least four fields.
				rmsg=argv[1].value+"\t"+argv[2].value+"\t"+argv[3].value;
			    switch(check){
				  //execute insert sql
				  case 0:
					  sql=exesql(insertsql,argv);
					  try {
						//執行新增
						stmt.executeUpdate(sql);
					} catch (SQLException e) {
						FileLog.stdDump("ImpNETOFIL",sql);
						e.printStackTrace();
					}
					  break;
				  //execute update sql
				  case -2:
					      sql=exesql(updatesql,argv);
					      try {
							//執行修改
					    	  stmt.executeUpdate(sql);
						} catch (SQLException e) {
							FileLog.stdDump("ImpNETOFIL",sql);
							e.printStackTrace();
						}
					  break;
				  default:
					  break;
				}
			}//end for

			if(rs!=null)rs.close();
			stmt.close();
			eaicn.close();
			rs = null;
			stmt = null;
			eaicn = null;
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return -1;
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}

	/**
	 * 將argv帶入sql中
	 * @param sql SQLStatement object
	 * @param argv ArgvPat[] object
	 * @return String object 完整的sql String
	 */
	private String exesql(SQLStatement sql, ArgvPat argv[]) {
		// Parameters are cleared first so values bound for the previous line cannot carry over
		// into this one.
		sql.clearParameter();
		for(int i=0;i<argv.length;i++)
		{
			//把要更新的經過處理後的資料放入sql中
			sql.setParameter(argv[i].name, argv[i].value);
		}
		return sql.getSQLString();
	}

	/**
	 * 依照schema xml中所描述的內容
	 * 將檔案中的一行依照field的描述
	 * 帶入適當的argv object中
	 * 最後回傳建立好的argv
	 * @param nl NodeList object
	 * @param pat String object
	 * @param line String object
	 */
	private ArgvPat[] buildargv(NodeList nl,String pat,String line) {
		//取出資料長度
		String t=UITCXmlDoc.getAttr(nl.item(0),"length");
		// The field count comes from the content element's length attribute; zero or less makes
		// this method return null.
		int argvlength=Integer.parseInt(t);
		//取出field資料
		NodeList nll=xmlschema.getNodeList("field");
		if(argvlength>0){
			ArgvPat argv[]=new ArgvPat[argvlength];
			if((pat==null)||(pat.equals(""))){
			  for(int i=0;i<argvlength;i++){
				int start=Integer.parseInt(UITCXmlDoc.getAttr(nll.item(i),"start"));
				// End is exclusive: with start 3 and length 5 the value is line.substring(3,8); a
				// line shorter than 8 yields "" and then the default.
				int end=start+Integer.parseInt(UITCXmlDoc.getAttr(nll.item(i),"length"));
				argv[i]=new ArgvPat();
				//將argv[i]的name欄位以field的組成欄位sql get string
				argv[i].name=nll.item(i).getFirstChild().getNodeValue();
				//依據start,end將資料取出. ps.真正值會與argv[i].name對應
				if(end<=line.length()){
					argv[i].value=line.substring(start,end);
					//字串處理(依據schema xml中的length欄位內容)
					//做法是依據xml length 做用substring的方式切出結果
					String sl=UITCXmlDoc.getAttr(nll.item(i),"length");
					if((sl!=null)&&(!sl.equals(""))){
						 int len=Integer.parseInt(sl);
						 // Here the value already has exactly length characters, so this cut keeps
						 // it whole.
						 argv[i].value=argv[i].value.substring(0,len);
					}
					if(argv[i].value==null)argv[i].value="";
					argv[i].value=argv[i].value.trim();
				}
				else argv[i].value="";
				//        依據type決定資料型態
				//判斷是否為空字串,如果為空字串要改成default value
				if((argv[i].value.equals("")))argv[i].value=UITCXmlDoc.getAttr(nll.item(i),"default");
				//判斷type=BOOL且資料不是0時,要把結果改成1
				if(UITCXmlDoc.getAttr(nll.item(i),"type").equals("BOOL"))
				  if(!argv[i].value.equals("0"))argv[i].value="1";

				// Only this fixed-position branch applies the .9999 and C2WDATE conversions; the
				// delimited branch below converts only INTEGER.
				if(UITCXmlDoc.getAttr(nll.item(i),"type").equals(".9999"))
					argv[i].value=format(argv[i].value,".9999");	
					
			
				if(UITCXmlDoc.getAttr(nll.item(i),"type").equals("C2WDATE"))
					argv[i].value=format(argv[i].value,"C2WDATE");				
                     
			  }//end for
			
			}
			else{
			  StringTokenizer st=null;
				// StringTokenizer treats each character of pat as a delimiter and merges runs of
				// them, so an empty field yields no token and the remaining values shift left.
				st=new StringTokenizer(line,pat);
			  for(int i=0;i<argvlength;i++){
				argv[i]=new ArgvPat();
				//將argv[i]的name欄位以field的組成欄位sql get string
				argv[i].name=nll.item(i).getFirstChild().getNodeValue();
				//依序取出token. ps.真正值會與argv[i].name對應
				if(st.hasMoreTokens()){
				  argv[i].value=st.nextToken();
				  //字串處理(依據schema xml中的length欄位內容)
				  //做法是依據xml length 做用substring的方式切出結果 (較短的值不切)
				  String sl=UITCXmlDoc.getAttr(nll.item(i),"length");
				  if((sl!=null)&&(!sl.equals(""))){
					int len=Integer.parseInt(sl);
					// Values longer than length are cut to it; shorter ones are kept as they are.
					argv[i].value=argv[i].value.substring(0,Math.min(len,argv[i].value.length()));
				  }
				  if(argv[i].value==null)argv[i].value="";
				  argv[i].value=argv[i].value.trim();
				}
				else argv[i].value="";
				//        依據type決定資料型態
				//判斷是否為空字串,如果為空字串要改成default value
				if((argv[i].value.equals("")))argv[i].value=UITCXmlDoc.getAttr(nll.item(i),"default");
				//判斷type=BOOL且資料不是0時,要把結果改成1
				if(UITCXmlDoc.getAttr(nll.item(i),"type").equals("BOOL"))
				  if(!argv[i].value.equals("0"))argv[i].value="1";
				if(UITCXmlDoc.getAttr(nll.item(i),"type").equals("INTEGER"))
                  argv[i].value=""+Integer.parseInt(argv[i].value);	
			  }
			}
			return argv;
		}
		return null;
	}
	
	/**
	 * 將src用pat來切割
	 * @param src
	 * @param pat
	 * @return
	 */
	private String[] split(String src,String pat)
	{
		String result[]=null;
		int	i=0;
		int	j=0;
		int	patnum=0;
		//計算要切割的段數
		i=0;
		while((i=src.indexOf(pat,i))>0){i++;patnum++;}
		//將src切割成result
		result=new String[patnum+1];
		for(i=0,j=0,patnum=0;(i=src.indexOf(pat,i))>0;j=i+1)
		{
			result[patnum]=src.substring(j,i-1);
			j=i+1;
			patnum++;
		}
		result[patnum]=src.substring(j);
		return result;
	}
	
	public int destory() {
		// After this a new doaction needs openCFG and openSchema to run again.
		xmlconfig = null;
		xmlschema = null;
		return 0;
	}
	
	/**
	 * 轉換
	 * @param raw
	 * @param formatStr
	 * @return
	 */
	public String format(String raw , String formatStr){
		//處理上column值為null會有的例外
		try{
			if(raw==null||raw.equals(""))
				return raw ;
			if (formatStr.equalsIgnoreCase(".99") )
				return new java.math.BigDecimal(raw).movePointLeft(2).toPlainString();
			else if (formatStr.equalsIgnoreCase(".999") )
				return  new java.math.BigDecimal(raw).movePointLeft(3).toPlainString();
			else if (formatStr.equalsIgnoreCase("INTEGER"))
			    return String.valueOf(Integer.parseInt(raw));
		    else if (formatStr.equalsIgnoreCase(".9999") )
				return  new java.math.BigDecimal(raw).movePointLeft(4).toPlainString();
			//匯款分行:C時回傳1,其他回傳2
			else if (formatStr.equalsIgnoreCase("SEND-FUND-COUNTRY"))
			{
				if (raw.equalsIgnoreCase("C"))
					return "1";
				else
					return "2";
			}
			//民國年轉西元年
			else if (formatStr.equalsIgnoreCase("C2WDATE"))
			{
				// parseInt drops leading zeros, so a seven-digit value starting with 0 reaches
				// getC2WDate as six digits and takes its two-digit-year branch.
				return getC2WDate(String.valueOf(Integer.parseInt(raw)));
			}			
			else
				return raw;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return raw;
		}

	}//end
	
	public static String getC2WDate(String cDate)
	{
		String temp="";
	    // A six-digit value adds 1911 to its first two digits, so "99" becomes 2010, and the rest
	    // is appended; an all-zero value is kept.
	    if(cDate.length()==6){
	    	if(cDate.equals("000000"))temp=cDate;
	    	else{
	          temp=String.valueOf(Integer.parseInt(cDate.substring(0,2))+1911);
	          temp=temp+cDate.substring(2);
	    	}
	    }
	    else if(cDate.length()==7){
	    	if(cDate.equals("0000000"))temp=cDate;
	    	else{
	          temp=String.valueOf(Integer.parseInt(cDate.substring(0,3))+1911);
	          temp=temp+cDate.substring(3);
	    	}
	    }
	    else if(cDate.length()==8){
	          // Eight and nine characters are read as a year, a skipped character, a two-digit
	          // part, another skipped character and the rest; for "113x05x20" the year is
	          // 113+1911=2024 and the result continues "0520".
	          temp=String.valueOf(Integer.parseInt(cDate.substring(0,2))+1911);
	          temp=temp+cDate.substring(3,5)+cDate.substring(6);
	    }
	    else if(cDate.length()==9){
	          temp=String.valueOf(Integer.parseInt(cDate.substring(0,3))+1911);
		      temp=temp+cDate.substring(4,6)+cDate.substring(7);
	    }
	    else temp=cDate;
	    return temp;
	}
	
	 public int getStatus(){
	    return status;
	  }
	
	 public String getMessage(){
	    return rmsg;
	  }	
	 
	 public static void main(String[] argv)
	 {
		 // Runs one import with an empty argument, which doEvent does not read.
		 ImpNETOFIL imp=new ImpNETOFIL();
		 imp.doEvent("");
		 imp.destory();
		 System.out.println("NETOFIL import complete!");
	 }
}
