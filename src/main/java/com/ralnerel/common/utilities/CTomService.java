/*
 * Reads request parameters as sent by the three istom modes of TomSkt.doSend. Mode 1 is
 * URL-decoded, modes 2 and 3 are unpacked by StringTool.hexPackStr, and mode 3 also gets the
 * separate P7 parameter put back into its REVE-VP7 element.
 */
package com.ralnerel.common.utilities;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class CTomService
{
	public static String getParameter(String name, HttpServletRequest req)
	{
		String isTom = req.getParameter("istom");

		// Without istom, or when the parameter is absent, the raw value is returned.
		if (isTom == null || req.getParameter(name) == null)
			return req.getParameter(name);

		if (isTom.equals("1"))
			return java.net.URLDecoder.decode(req.getParameter(name));
		else if (isTom.equals("2"))
			return StringTool.hexPackStr(req.getParameter(name));
		else if (isTom.equals("3"))
		{
			String sif = StringTool.hexPackStr(req.getParameter(name));
			String p7 = req.getParameter("P7");

			if (p7 == null)
				p7 = "";

			return addP7toSIF(sif, p7);
		}
		return req.getParameter(name);
	}

	public static String addP7toSIF(String src, String p7)
	{
		String pattern1 = "<REVE-VP7>";
		String pattern2 = "</REVE-VP7>";
		String pattern3 = "<REVE-VP7 />";
		String newSIF = src;

		int hIdx = src.indexOf(pattern1);
		int tIdx = src.indexOf(pattern2);
		int nIdx = src.indexOf(pattern3);

		try
		{
			// A self-closing tag is expanded into an open/close pair around p7; an existing pair
			// gets p7 between its tags, replacing any content already there.
			if (nIdx >= 0)
				newSIF = src.substring(0, nIdx) + pattern1 + p7 + pattern2 + src.substring(nIdx + pattern3.length());
			else if (hIdx >= 0)
				newSIF = src.substring(0, hIdx + pattern1.length()) + p7 + src.substring(tIdx);  
			return newSIF;
		}
		catch (Exception e)
		{
			System.err.println("addP7toSIF():" + e.getMessage());
			return src;
		}
	}
}
