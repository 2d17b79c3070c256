/*
 * Holds process-wide configuration: two XML resources are parsed into UITCXmlDoc objects when the
 * class is initialized, and the getters read values and nodes from them. While DebugMode is true,
 * every getter reloads its resource before reading, so edits to the XML take effect without a
 * restart. The class also offers shared date and time formatters and maps type names to the
 * SYS_TYPE codes.
 */
package com.ralnerel.common.config;

import com.ralnerel.common.UITCXmlDoc;

import java.text.SimpleDateFormat;

import org.w3c.dom.Node;

public class SystemConfig {
	/**
	 * Public and not final, so other code can switch the per-call reloading in the getters on or
	 * off at runtime.
	 */
	public static boolean DebugMode = true;
	public static boolean getDebugMode(){
		return DebugMode;	
	}
	public static final SimpleDateFormat dateFormatter = 
		new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat timeFormatter = 
			new SimpleDateFormat("HHmmss");
	public static SimpleDateFormat getDataFormatter(){
		return dateFormatter;
	}	
	public static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final UITCXmlDoc db_config = new UITCXmlDoc();
	static{
		// Static blocks run in source order, so this load happens before system_config is built in
		// the second block.
		db_config.load("/com/ralnerel/common/config/DBConfig.xml",true);
	}
	private static final UITCXmlDoc system_config;
	
	
	public static UITCXmlDoc getDBConfig(){
		// In debug mode the resource is parsed again on every call, trading speed for
		// always-current values.
		if(getDebugMode()){
			db_config.load("/com/ralnerel/common/config/DBConfig.xml",true);
		}
		return db_config;
	}	
	static{
		system_config = new UITCXmlDoc();
		system_config.load("/com/ralnerel/common/config/SystemConfig.xml",true);
	}
	
	public static String getSystemConfigValue(String tagname){		
 	    if(getDebugMode()){
 	    	system_config.load("/com/ralnerel/common/config/SystemConfig.xml",true);
 	    }
		return system_config.getNodeValue(tagname);
	}
	
	public static Node getSystemConfigNode(String tagname){		
		if(getDebugMode()){
    	system_config.load("/com/ralnerel/common/config/SystemConfig.xml",true);
   	    }
		// Only the first node matching tagname is returned, even if the XML holds several.
		return UITCXmlDoc.getFirstNode(
				system_config.getNodeList(tagname));
	}
	
	public static final int SYS_TYPE_STRING = 0;
	public static final int SYS_TYPE_CONST = 1;
	public static final int SYS_TYPE_VARIANT = 2;
	

	/**
	 * Matching ignores case and surrounding spaces, and any unrecognised name falls back to
	 * SYS_TYPE_STRING; for example " const " gives 1 and "int" gives 0.
	 */
	public static int getTypeDefine(String stype){
		stype = stype.trim();
		if (stype.equalsIgnoreCase("String")){
			return SYS_TYPE_STRING;
		} 
		else if (stype.equalsIgnoreCase("CONST")){
			return SYS_TYPE_CONST;
		}
		else if (stype.equalsIgnoreCase("var")){
			return SYS_TYPE_VARIANT;
		}
		return SYS_TYPE_STRING;		
	}
	
}
