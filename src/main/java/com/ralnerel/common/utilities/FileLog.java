package com.ralnerel.common.utilities;

import com.ralnerel.common.UITCXmlDoc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLog extends Thread {
    /**
     * SimpleDateFormat is not thread-safe; the unsynchronized dump overload also calls format, so
     * concurrent callers can share these instances.
     */
    protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat
    (
        "yyyyMMdd"
    );
    protected static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat
    (
        "yyyyMMddHHmmss"
    );

    private static final String CFG_FILE = "/com/ralnerel/common/config/logconfig.xml";
    private static UITCXmlDoc config = new UITCXmlDoc();

    public static final String CFG_DIR = "stdtrace";
    public static final String CFG_TXN_DIR = "txnrec";
    public static final String CFG_ERR_DIR = "stderr";
    public static final String FILEPAT_OUT = "stdOut_";
    public static final String FILEPAT_ERR = "stdErr_";
    public static final String FILEPAT_MNG = "ServiceInfo_";
    public static final String FILEPAT_TXNREC = "TXNREC_";

    static
    {
        // Loads the configuration when the class is initialised. After a failed load config is
        // null, so later isdump or getlogpath calls throw NullPointerException.
        loadConfig();
    }

    public FileLog() {
        super();
    }

    /**
     * 用來載入設定檔資料
     * @return 若資料沒錯誤,則為0
     */
    public static int loadConfig() {
    	int loadStatus = 0;
        config = new UITCXmlDoc();
        loadStatus = config.loadxml
        (
            FileLog.class.getResourceAsStream(CFG_FILE)
        );
        if(loadStatus != 0){
            try {
            	config.close();
            	config = null;
			} catch (Exception ex) {
                ex.printStackTrace();
	        }
        }
        
        return loadStatus;
    }

    /**
     * 用來判斷是否需要寫log, 依據參數設定檔決定
     * @return true: 需要, flase: 不需要 其他均為不需要
     */
    private static boolean isdump(String logtype) {
        String check = config.getAttr(logtype, "isdump");
        // Any value except missing, empty or "0" turns logging on.
        if(check != null && !check.equals("") && !check.equals("0"))
            return true;
        else
            return false;
    }

    /**
     * 用來取得指定的路徑名稱, 依據參數設定檔決定
     * @return 路徑名稱, 若沒有設定則為空字串
     */
    private static String getlogpath(String logtype) {
        String filepath = config.getAttr(logtype, "filepath");
        if(filepath != null && !filepath.equals(""))
            return filepath;
        else
            return "";
    }

    /**
     * 可直接輸入Log來dump,但會同時判斷是否需要dump
     * @param log 要dump log
     * @param out 要被寫入的對象
     * @param logtype 指定的類型
     * @param ischeck 是否要判斷需要dump
     */
    public static void dump(String log, OutputStreamWriter out, String logtype, boolean ischeck) {
        dump(log, out, isdump(logtype), ischeck);
    }

    /**
     * 可直接輸入Log來dump, 寫入後會關閉輸出
     * @param log 要dump log
     * @param out 要被寫入的對象
     * @param isdump 是否需要dump
     * @param ischeck 是否要判斷需要dump
     */
    public static void dump(String log, OutputStreamWriter out, boolean isdump, boolean ischeck) {
    	// Writes when logging is enabled or the check is bypassed; the stream is always closed
    	// afterwards, so each writer is good for one call only.
    	if(isdump || !ischeck) {
    		try {
    			out.write("[" + logTimeFormatter.format(new Date()) + "] " + log + "\n");
    			out.flush();
    			out.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * 可直接輸入Log,並說明細部等檔,以及是否需要判斷是否需要dump
     * @param log 要dump log
     * @param logfilepat, 要寫入的檔名
     * @param logtype 指定的類型
     * @param ischeck 是否要判斷需要dump
     */
    public synchronized static void dump(String log, String logfilepat, String logtype,
    		boolean ischeck) {
    	if(isdump(logtype) || !ischeck) {
    		// One file per day: pattern, then yyyyMMdd, then ".log", appended to.
    		String logfile = logfilepat + FileLog.dateFormatter.format(new Date()) + ".log";
    		FileOutputStream file;
    		try {
    			file = new FileOutputStream
    			(
    				getlogpath(logtype) + logfile,
                    true
    			);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			return;
    		}
    		try {
    			OutputStreamWriter out = new OutputStreamWriter(file, "BIG5");
    			// This re-reads isdump for logtype, so the config is consulted twice per call.
    			dump(log, out, logtype, ischeck);
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * 可以指定位置 log
     * @param log 要dump log
     * @param logfile, 要寫入的檔名
     */
    public synchronized static void dumpData(String log, String logfile) {
    	FileOutputStream file;
    	try {
    		file = new FileOutputStream
    		(
    			logfile,
    			true
    		);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return;
    	}
    	try {
    		OutputStreamWriter out = new OutputStreamWriter(file, "BIG5");
    		out.write(log + "\n");
    		out.flush();
    		out.close();
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * 可直接輸入Log,並說明細部等檔,以及是否需要判斷
     * @param log 要dump log
     * @param logfilepat, 要寫入的檔名
     * @param logpath 要寫入的路徑
     * @param isdump 是否需要dump
     * @param ischeck 是否要判斷
     */
    public synchronized static void dump(String log, String logfilepat, String logpath,
    boolean isdump, boolean ischeck) {
    	if(isdump || !ischeck) {
    		String logfile = logfilepat + FileLog.dateFormatter.format(new Date()) + ".log";
    		FileOutputStream file;
    		try {
    			file = new FileOutputStream
    			(
    				logpath + logfile,
                    true
    			);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			return;
    		}
    		try {
    			OutputStreamWriter out = new OutputStreamWriter(file, "BIG5");
    			dump(log, out, isdump, ischeck);
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * 可直接輸入Log, 但會同時判斷是否需要dump
     * @param log 要dump log
     * @param logtype 指定的類型
     */
    public static void dump(String log, String logtype, boolean ischeck) {
        // An empty file-name pattern gives files named only by the date, like "20050330.log".
        dump(log, "", logtype, ischeck);
    }

    /**
     * 可直接輸入Log
     * @param log 要dump log
     * @param logtype 指定的類型
     */
    public static void dump(String log, String logtype) {
        dump(log, "", logtype, true);
    }

    /**
     * 可直接輸入Log,來輸入到標準log path
     * @param log 要dump log
     */
    public static void stdDump( String logfilepat, String log)
    {
    	// The third argument is the log type CFG_DIR, checked, so its isdump entry decides.
    	dump(log, logfilepat, CFG_DIR, true);
    }

    /**
     * 可直接輸入Log,來輸入到標準log path , 並加註log header , eg. PID
     * @param log 要dump log
     */
    public static void stdDump( String logfilepat, String logHeader, String log)
    {
    	log = "[" + logHeader + "] " + log;
        dump(log, logfilepat, CFG_DIR, true);
    }

    /**
     * 可直接輸入Exception來輸入到標準log path , 不會Crash在那
     * @param e Exception
     */
    public static void stdDump( String logfilepat, Exception e )
    {
        String log = "";
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Message and stack trace are written as one log entry; getMessage may add "null" as
            // text.
            log = e.getMessage() + "\n" + sw.toString();
            dump(log, logfilepat, CFG_ERR_DIR, true);
        }
        catch (Exception ex)
        {
            log = "Fail to printStackTrace.";
            dump(log, logfilepat, CFG_ERR_DIR, true);
        }
    }

    /**
     * 可直接輸入Exception來輸入到標準log path , 不會Crash在那, 並加註log header , eg. PID
     * @param e Exception
     */
    public static void stdDump( String logfilepat, String logHeader, Exception e)
     {
        String log = "[" + logHeader + "] ";
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log += e.getMessage() + "\n" + sw.toString();
            dump(log, logfilepat, CFG_ERR_DIR, true);
        }
        catch (Exception ex)
        {
            log += "Fail to printStackTrace.";
            dump(log, logfilepat, CFG_ERR_DIR, true);
        }
    }

    /**
     * 可直接輸入Log來輸入到標準log path, 來源參數設定檔
     * @param log 要dump log
     */
    public static void stdOut( String log)
    {
        stdDump(FILEPAT_OUT, log);
    }

    /**
     * 可直接輸入Log來輸入到標準log path, 來源參數設定檔並加註log header , eg. PID
     * @param log 要dump log
     */
    public static void stdOut(String logHeader, String log)
    {
        stdDump(FILEPAT_OUT, logHeader, log);
    }

    /**
     * 可直接輸入Exception來輸入到標準log path, 來源參數設定檔
     * @param e Exception
     */
    public static void stdErr( Exception e )
    {
        stdDump(FILEPAT_ERR, e);
    }

    /**
     * 可直接輸入Exception來輸入到標準log path, 來源參數設定檔並加註log header , eg. PID
     * @param e Exception
     */
    public static void stdErr(String logHeader, Exception e )
    {
        stdDump(FILEPAT_ERR, logHeader, e);
    }

    public static void txnDump( String txnLog )
    {
    	// Writes go to the path set for the "txnrec" entry in the configuration, only when that
    	// entry's isdump flag is on.
    	dump(txnLog, FILEPAT_TXNREC, "txnrec", true);
    }

    public int id;

    @Override
    public void run() {
      for(int i = 0; i < 1000; i++) {
      }
    }

    public static void main(String[] args) {
      for(int i = 0; i < 100; i++) {
        FileLog thread = new FileLog();
        thread.id = i;
        thread.start();
      }
    }
}
