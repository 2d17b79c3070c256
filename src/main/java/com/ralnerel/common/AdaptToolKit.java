/*
 * Runs a user action class named in the SIF schema. The schema is parsed as XML, and the ref
 * attribute of its classname entry is loaded by reflection as an Adaptive. runAction then gets the
 * parsed schema and the session, and the reply is built from the SOF schema and the session values
 * the handler left. A missing, uninstantiable or inaccessible class instead sets MSG-ID to
 * SERVICE_NO_FOUND and SEND-RETN-CODE to "0000", and returns an error message carrying REVE-CODE.
 */
package com.ralnerel.common;

import com.ralnerel.common.utilities.SofToolkit;

public class AdaptToolKit {

	private final static String SERVICE_NO_FOUND = "3100";
	
	
	public static String callUserClass(CVarList sessionVar, 
			String RecvSIFSchema, String SendSOFSchema) {
	
		Adaptive at = null;
		
		if (sessionVar == null || RecvSIFSchema == null 
				|| SendSOFSchema == null ) {
			sessionVar.replace("MSG-ID", SERVICE_NO_FOUND);
			sessionVar.replace("SEND-RETN-CODE", "0000");
			return SofToolkit.buildErrMsg(
					sessionVar.get("REVE-CODE"),
					"0000", 
					SERVICE_NO_FOUND);
		}
		
		
		UITCXmlDoc xdoc = new UITCXmlDoc();
			
		xdoc.loadxml(RecvSIFSchema);
			
		String classname = xdoc.getAttr("classname", "ref");
			
		try {
			
			// The class needs an accessible no-argument constructor, because newInstance calls it.
			at = (Adaptive) Class.forName(classname).newInstance();
			
			at.runAction(xdoc, sessionVar);
			
			xdoc.close();
			
			xdoc = null;
			
		} catch (InstantiationException e) {
			
			e.printStackTrace();
			
			sessionVar.replace("MSG-ID", SERVICE_NO_FOUND);
			
			sessionVar.replace("SEND-RETN-CODE", "0000");
			
			return SofToolkit.buildErrMsg(
					sessionVar.get("REVE-CODE"),
					"0000", 
					SERVICE_NO_FOUND);
			
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
			
			sessionVar.replace("MSG-ID", SERVICE_NO_FOUND);
			
			sessionVar.replace("SEND-RETN-CODE", "0000");
			
			return SofToolkit.buildErrMsg(
					sessionVar.get("REVE-CODE"),
					"0000", 
					SERVICE_NO_FOUND);
			
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			
			sessionVar.replace("MSG-ID", SERVICE_NO_FOUND);
			
			sessionVar.replace("SEND-RETN-CODE", "0000");
			
			return SofToolkit.buildErrMsg(
					sessionVar.get("REVE-CODE"),
					"0000", 
					SERVICE_NO_FOUND);
			
		}
		
		
		return SofToolkit.buildSof(SendSOFSchema, sessionVar);
	
	}
}
