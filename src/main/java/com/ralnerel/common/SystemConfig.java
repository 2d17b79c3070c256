/*
 * Loads two XML configuration documents, DBConfig.xml and SystemConfig.xml, into shared UITCXmlDoc
 * instances and serves their values through static getters. It also holds shared date formatters
 * and builds a timestamp with a reduced year. Class initialization reads /config.xml from the
 * classpath to choose the load mode and folder, then calls initial. initial loads both documents,
 * sets the debug flag and encoding from SystemConfig.xml, and starts one idle thread that sleeps
 * until finial clears it. In debug mode each config getter reloads its file before answering, so
 * edits are seen without a restart.
 */
package com.ralnerel.common;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * SystemConfig <br>getDateFormatter,getDataFormatter,getDebugMode,getSystemTime<br>
 * getSystemDate
 */
public class SystemConfig implements Runnable{

    public final static int JAVA_1_6 = 3;
    public final static int JAVAVER = JAVA_1_6;

    /**
     * Codes returned by getTypeDefine for the type names it recognises.
     */
    public final static int SYS_TYPE_STRING = 0;
    public final static int SYS_TYPE_CONST = 1;
    public final static int SYS_TYPE_VARIANT = 2;
    public final static int SYS_TYPE_VARCHAR = 3;
    public final static int SYS_TYPE_INT = 4;

    /**
     * Sleep interval in milliseconds for the idle thread; after finial, run exits within about
     * this long.
     */
    private static long waiTime = 10000;
    /**
     * The idle thread; non-null means initial has already started it, and run keeps looping only
     * while it stays set.
     */
    private static Thread me = null;
    private static final UITCXmlDoc db_config = new UITCXmlDoc();
    private static final UITCXmlDoc system_config = new UITCXmlDoc();
    public static final int URLTYPEADDRESS = 0; 
    public static final int URLTYPEREF = 1;
    public static final int NOTSET = -1;
    /**
     * Set by initial to URLTYPEADDRESS (configurl is a file-system folder) or URLTYPEREF (a
     * classpath folder); the debug reloads use it to repeat the same mode.
     */
    public static int urltype = NOTSET;
    public static String configurl = "";
    
    /**
     * system is on debug mode
     */
    public static boolean DebugMode = false;
    private static String sysenc = "BIG5";
    
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances format and parse under their
     * own lock.
     */
    public final static SimpleDateFormat dateFormatter = new SyncDateFormat("yyyyMMdd");

    public final static SimpleDateFormat timeFormatter = new SyncDateFormat("HHmmss");

    public final static SimpleDateFormat logTimeFormatter = new SyncDateFormat("yyyyMMddHHmmss");

    /**
     * DateFormat's convenience calls format(Date) and parse(String) route through these two
     * overrides, so they are serialized per instance as well.
     */
    private static class SyncDateFormat extends SimpleDateFormat {
        SyncDateFormat(String pattern) {
            super(pattern);
        }
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }
   
    public static void setEncode(String enc) {
      sysenc = enc;
    }
    
    /**
     * Can be called again to reload both files and recompute DebugMode and sysenc, but only the
     * first call starts the idle thread. Load exceptions are printed rather than thrown.
     */
    public  synchronized static void initial(int url_type,String configpath){
		 urltype = url_type;
		 configurl = configpath;
		  switch (urltype){
		    case URLTYPEADDRESS : 
		    	try{
		           db_config.load(configurl+"/DBConfig.xml",false);
		           system_config.load(configurl+"/SystemConfig.xml",false);
		        }catch(Exception e){
		           e.printStackTrace();
		        }
		         break;
		       case URLTYPEREF:
		    	   try{
		    		   db_config.load(configurl+"/DBConfig.xml",true);
		    		   system_config.load(configurl+"/SystemConfig.xml",true);
		    	   }catch(Exception e){
				    	e.printStackTrace();
		    	   }
		    default:break;
		  }
			// A missing debug tag reads as an empty string, so DebugMode ends false; on later
			// calls with DebugMode already true, this read reloads SystemConfig.xml first.
			if (SystemConfig.getSystemConfigValue("debug").equals("1"))
				DebugMode = true;
			else
				DebugMode = false;
			
			sysenc = SystemConfig.getSystemConfigValue("encode");
			// A missing encode tag also reads as empty, so BIG5 applies.
			if (sysenc.equals(""))
			   sysenc = "BIG5";
	
	
		if (me == null) {
			SystemConfig runme = new SystemConfig();
			me = new Thread(runme);
			me.start();
		}
    }
  
    public static String getSystemEncode() {
      return sysenc;  
    }
    
    /**
     * finial SystemConfig
     */
    public static void finial() {
        // Clearing me ends the idle thread's loop at its next wake-up, and a later initial can
        // start a new thread.
        if (me != null)
            me = null;
    }
    
    /**
     * test debug Mode
     *
     * @return true if system is on debug mode
     */
    public static boolean getDebugMode() {
        return DebugMode;
    }
    
    /**
     * getCDateTime
     *
     * @return current date time(民國年)
     */
     public static String getCDateTime() {

      String date = logTimeFormatter.format(new Date());

      //yyyyMMddHHmmss
      date = ((Integer.parseInt(date.substring(0, date.length() - 10), 10) -1911)) + date.substring(date.length() - 10);

      return date;

    }
     
    public static String getSystemTime(){
        return timeFormatter.format(new Date());
    }
    
    public static String getSystemDate() {
        return dateFormatter.format(new Date());
    }
    
    /**
     * Both formatter getters return the same shared SyncDateFormat, so a caller that changes its
     * pattern or time zone changes it for every user.
     */
    public static SimpleDateFormat getDateFormatter() {
        return dateFormatter;
    }
    
    /**
     * getDataFormatter with "yyyyMMdd"
     *
     * @return SimpleDateFormat("yyyyMMdd")
     */
    public static SimpleDateFormat getDataFormatter() {
        return dateFormatter;
    }
    
    /**
     * getDBConfig
     *
     * @return DBConfig
     */
    public static UITCXmlDoc getDBConfig() {
        // In debug mode the file is reparsed from the same folder and mode that initial used, so
        // every call pays for a parse.
        if (getDebugMode()){
        	if(urltype==URLTYPEREF){
        		db_config.load(configurl+"/DBConfig.xml",true);	
            }else{
        	   db_config.load(configurl+"/DBConfig.xml",false);
            }
        }
        return db_config;
    }
    
    /**
     * getSystemConfigValue
     *
     * @param tagname
     *            tagname
     *
     * @return tag value
     */
    public static String getSystemConfigValue(String tagname) {
    	  if (getDebugMode()){
    		if(urltype==URLTYPEREF){
            	system_config.load(configurl+"/SystemConfig.xml",true);
            }else{
              system_config.load(configurl+"/SystemConfig.xml",false);
            }
        }
        // Returns the joined text and CDATA of the first element with this tag anywhere in the
        // document, or an empty string when the tag is absent.
        return system_config.getNodeValue(tagname);
    }
    
    /**
     * getSystemConfigNode
     *
     * @param tagname
     *            tagname
     *
     * @return Node
     */
    public static Node getSystemConfigNode(String tagname) {
    	if (getDebugMode()){
    		if(urltype==URLTYPEREF){
             system_config.load(configurl+"/SystemConfig.xml",true);
           }else{
        	   system_config.load(configurl+"/SystemConfig.xml",false);	
           }
        }
        // The first element node among all matches, or null when none match.
        return UITCXmlDoc.getFirstNode(system_config.getNodeList(tagname));
    }
    
    /**
     * Matching ignores case and surrounding spaces; any other name, such as "number", falls back
     * to SYS_TYPE_STRING.
     */
    public static int getTypeDefine(String stype){
        stype = stype.trim();
        if (stype.equalsIgnoreCase("String"))
            return SYS_TYPE_STRING;
        if (stype.equalsIgnoreCase("CONST"))
            return SYS_TYPE_CONST;
        if (stype.equalsIgnoreCase("var"))
            return SYS_TYPE_VARIANT;
        if (stype.equalsIgnoreCase("VARCHAR"))
            return SYS_TYPE_VARCHAR;
        if (stype.equalsIgnoreCase("Int"))
            return SYS_TYPE_INT;
       
        return SYS_TYPE_STRING;
    }
    
    
    /**
     * run wait until program STOP
     */
    public void run() {

        try {
            while (me != null)
                Thread.sleep(waiTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only during class initialization and set to null afterwards.
     */
    private static  UITCXmlDoc config = null;
    /**
     * Mode and folder used when /config.xml is missing or lacks them; a non-numeric urltype
     * attribute keeps 1 (classpath) while the folder is still taken.
     */
    private static int type = 1;
    private static String upath = "/com/ralnerel/common/config";
    static{
    	config = new UITCXmlDoc();
        // Static initializers run in textual order, so this block sees all fields above already
        // set, and any first use of the class loads the configuration; load returns 0 or more only
        // on a successful parse.
        if (config.load("/config.xml", true)>=0) {
		          try{
		              type =  Integer.parseInt(config.getAttr("config-path" , "urltype") );
		          }catch(Exception e){			
		          }
		          upath = config.getNodeValue("config-path");
	    }
        config.close();
        config = null;  
    	SystemConfig.initial(type,upath);
	} 
    
    /**
     * Calling getCDateTime forces class initialization, so running this exercises the whole
     * configuration load; the timestamp itself is discarded.
     */
    public static void main(String[] args) {
    	SystemConfig.getCDateTime();
    }
}
