package com.ralnerel.common.html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * @FUNC  : CHTMLParse
 *          User send a URL string to this class, this class will return the HTML code from this URL.
 **/
public class CHTMLParse
{
	/**
	 * Written by parsePage and read by printHTMLCode; it is cleared at the start of each parse, so
	 * one instance can fetch several pages in turn.
	 */
	StringBuffer sTotalString = new StringBuffer();
  public void parsePage( String sUrl )
  {
      String sCurrentLine = "" ;
      //put HTML <Base> tag in head in HTML file.
      String sBaseString = "" ;
      boolean existHead = false ;
      sTotalString.delete( 0 , sTotalString.length() ) ;
      if( !sUrl.startsWith( "http://" ) && !sUrl.startsWith( "https://" ) )
        sUrl      = "http://" + sUrl ;
      HttpURLConnection l_connection = null ;
      BufferedReader l_reader = null ;
      
      try
      {
      	sBaseString = this.filterBaseUrl( sUrl ) + "\n"  ;
  	      URL l_url = new URL( sUrl );  
	      Properties systemProperties = System.getProperties();    
	      // These are JVM-wide system properties (30 s connect, 90 s read, in milliseconds), so
	      // they also apply to later connections elsewhere in the process.
	      systemProperties.setProperty( "sun.net.client.defaultConnectTimeout" , "30000" );    
	      systemProperties.setProperty( "sun.net.client.defaultReadTimeout" , "90000" );  
	      l_connection = (HttpURLConnection) l_url.openConnection();
	      l_connection.connect();
	      InputStream l_urlStream = l_connection.getInputStream();
	      // No charset is given, so the platform default charset decodes the response.
	      l_reader =new BufferedReader(new InputStreamReader(l_urlStream));        
        while( ( sCurrentLine = l_reader.readLine() ) != null )
        {
            // readLine strips line terminators, so each line is re-terminated with "\n".
            sTotalString.append( sCurrentLine ).append( "\n" ) ;
            if( existHead == false )
            {
            	// existHead ensures only the first matching line gets the tag. The test
            	// upper-cases the line, so <head> matches too, but the tag is appended after the
            	// whole line.
            	if( sCurrentLine.toUpperCase().indexOf( "<HEAD>" ) != -1 )
            	{
              		sTotalString.append( sBaseString ) ;
              		existHead = true ;
            	}
            }
        }
        if( existHead == false )
        {
          String sHeadStr = "<Head>\n" + sBaseString + "</Head>\n" ;
          // Inserting at position 0 puts the Head block ahead of everything, including any doctype
          // line.
          sTotalString.insert( 0 , sHeadStr ) ; 
          existHead = true ;
        }
    }
    catch( Exception e )
    {
        e.printStackTrace();
        // Throws away whatever was read before the failure.
        sTotalString.delete( 0 , sTotalString.length() ) ;
    }
    finally
    {
        try { if( l_reader != null ) l_reader.close() ; } catch( Exception e ) {}
        if( l_connection != null ) l_connection.disconnect() ;
    }
  }
  
  public CHTMLParse(){}
  
  /**
   * Fetches at construction, so printHTMLCode can be called right away.
   */
  public CHTMLParse( String sUrl )
  {
    parsePage( sUrl ) ;
  }
  
  String filterBaseUrl( String sUrl )
  {
    String bUrl = "" ;
    // the folder of the path, before any query or fragment; a bare host gives its root
    String sPath = sUrl.split( "[?#]" )[0] ;
    int keyidx = sPath.lastIndexOf( "/" ) + 1 ;
    bUrl = keyidx > sPath.indexOf( "//" ) + 2 ? sPath.substring( 0 , keyidx ) : sPath + "/" ;
    return ( "<BASE HREF=" + "\"" + bUrl + "\"" + " " + "/>" ) ;
  }
  public String printHTMLCode()
  {
    return sTotalString.toString() ;
  }
  
  public static void main( String[] args)
  {
    CHTMLParse CP = new CHTMLParse();
    CP.parsePage( "portal.example/z/glossary/glhome.asp.htm" ) ;
    System.out.println( CP.printHTMLCode() ) ;   
  }
}
