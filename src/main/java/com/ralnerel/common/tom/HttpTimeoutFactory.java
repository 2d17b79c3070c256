/*
 * Supplies URL stream handlers that carry one fixed timeout value, returning a new
 * HttpTimeoutHandler for every protocol name asked for.
 */
package com.ralnerel.common.tom;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class HttpTimeoutFactory implements URLStreamHandlerFactory 
{ 
  int fiTimeoutVal = 0; 
  public HttpTimeoutFactory(int piTimeoutVal) 
  { 
    fiTimeoutVal = piTimeoutVal; 
  } 
  
  public URLStreamHandler createURLStreamHandler(String pcProtocol) 
  { 
    return new HttpTimeoutHandler(fiTimeoutVal); 
  } 
}
