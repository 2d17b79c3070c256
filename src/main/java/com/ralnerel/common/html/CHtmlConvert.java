/*
 * Fills text templates in two independent ways. In the line-based way, convertFile,
 * convertInputStream or convertSrc stores the source, addVar or setVar supplies values, and
 * doConvert replaces each [[%%NAME%%]] marker with a value from varList. A [[%%LOOP_SEC name%%]] …
 * [[%%ELOOP_SEC%%]] block is repeated once per value of that variable, and G_INDEX yields a
 * running counter. In the XML way, parserSource first splits the text into a tree of "htmls" text
 * nodes and "loops" nodes in srcdoc. After argvdoc is set, startParser walks that tree, repeats
 * loops over argvdoc nodes and replaces [[%%doc.x%%]] markers with argvdoc values.
 */
package com.ralnerel.common.html;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.var.VarList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CHtmlConvert {
	/**
	 * Shows the call order: load the source, add values (names repeat with several values), then
	 * call doConvert.
	 */
	public static void main(String[] args){
		String str = "";
		
		CHtmlConvert hc = new CHtmlConvert();
		hc.convertFile("C:\\WUTemp\\test.xml");
		hc.addVar("ERRORMSG","ERRORMSG");
		hc.addVar("TEST","TEST");
		hc.addVar("TEST","測試");								
		hc.addVar("ERRORMSG","ERRORMSG1");
		hc.addVar("TEST","測試1");
		hc.addVar("TEST","TEST1");								
		hc.addVar("ERRORMSG","ERRORMSG2");
		hc.addVar("TEST","測試2");
		hc.addVar("TEST","TEST2");						
		str = hc.doConvert();
		System.out.println("str=="+str);
		hc = null;
	}
	
	/**
	 * 定義 範本中變數 字首
	 */
	private static final String CPRESTR = "[[%%"; 
	/**
	 * 定義 範本中變數 字尾
	 */
	private static final String CPOSTSTR = "%%]]";  
	/**
	 * 定義 迴圈註解
	 */
	private static final String LOOPSCOMM = "LOOP_SEC";  
	/**
	 * 定義 迴圈結束註解
	 */
	private static final String LOOPECOMM = "ELOOP_SEC";  
	/**
	 * 定義 迴圈結束字串
	 */
	private static final String LOOPENDTKN = CPRESTR+LOOPECOMM+CPOSTSTR;
	/**
	 * 定義 是迴圈的開頭
	 */
	private static final int LOOPSBLOCK=1;
	/**
	 * 定義 是迴圈的結束
	 */
	private static final int LOOPEBLOCK=2;
	/**
	 * 定義 一般註解
	 */
	private static final int USERCOMM=-1; 
	private static final int INOCOMM =-2;
	/**
	 * 該class所儲存的變數的列表
	 */
	private CVarList varList=null;
	/**
	 * 存放轉換後的結果
	 */
	private String Result=null;
	/**
	 * 原始要被轉換的來源
	 */
	private String convertSrc;
	/**
	 * 是個暫存內容為經過處理的xml文件
	 */
	private UITCXmlDoc srcdoc;
	/**
	 * 是個暫存內容為xml文件
	 */
	public UITCXmlDoc argvdoc;
	/**
	 * 是個暫存內容為xml文件(程式呼叫)
	 */
	public VarList argvlist;	
	/**
	 * The G_INDEX counter starts at 1, rises by one with each substitution and is never reset, so
	 * later conversions on the same object carry on the numbering.
	 */
	private int rindex = 1;
	public void setVar(CVarList v){
		varList  = v;
	}
	/**
	 * Names are upper-cased because convertHtml upper-cases tokens before lookup, which makes
	 * marker names case-insensitive.
	 */
	public void addVar(String vName,String value){
		if(varList==null)
			varList = new CVarList();
		varList.add(vName.toUpperCase(),value);
	}
	public void clearVar(){		
		varList.removeAll();
	}
	/**
	 * Recursive: plain lines collect into source. A LOOP_SEC line flushes them as an "htmls" node,
	 * adds a "loops" node and recurses from the next line. The recursive call returns the index of
	 * its ELOOP_SEC line, which the for loop's increment then steps past. Returns that end index,
	 * or the list size at end of input.
	 */
	private int buildConvertDoc(ArrayList convstr, int start, Node root){
		int i=0;
		String source ="";
		Node node;
		String linetmp;
		int index;
		for(index=start;index<convstr.size();index++){
			linetmp = (String)convstr.get(index);
			// "ELOOP_SEC" contains "LOOP_SEC", so the end test must come before the start test, or
			// end lines would open new loops.
			if(linetmp.indexOf(LOOPECOMM)>= 0) break;		
			i = linetmp.indexOf(LOOPSCOMM);
			if(i>=0){
				node = srcdoc.addChild(root,"htmls");
				srcdoc.setNodeValue(node,source);
				srcdoc.addAttribute(node,"index",StringTool.format(index,"00000"));
				node = srcdoc.addChild(root,"loops");
				srcdoc.addAttribute(node,"index",StringTool.format(index,"00000"));
				// For "[[%%LOOP_SEC doc.row%%]]", the second space-separated word is
				// "doc.row%%]]", and cutting it at %%]] gives argv "doc.row".
				String[] pat = StringTool.split(linetmp," ");
				String toke = pat[1].trim(); 
				toke = toke.substring(0,toke.indexOf(CPOSTSTR));
				srcdoc.addAttribute(node,"argv",toke);
				index = this.buildConvertDoc(convstr,index+1,node);
				source = "";
			}
			else	source = source + linetmp;
		}
		if(!source.equals("")){
			node = srcdoc.addChild(root,"htmls");
			srcdoc.setNodeValue(node,source);
			srcdoc.addAttribute(node,"index",StringTool.format(index,"00000"));				
		}	
		return index;
	}
	/**
	 * Returns false for an empty source. Otherwise any previous srcdoc is closed and a new tree is
	 * built from all lines.
	 */
	public boolean parserSource(String src){
		String linetmp;
		this.convertSrc = src;
		if(convertSrc.equals("")) return false;
		if(srcdoc!=null){
			srcdoc.close();
			srcdoc = null;
		}
		srcdoc = new UITCXmlDoc();
		srcdoc.createDoc();
		StringReader sin = new StringReader(src);
		LineNumberReader ds = new LineNumberReader(sin);
		ArrayList convstr = new ArrayList(); 
		do{
			  try {
					linetmp = ds.readLine();
				} catch(IOException e) {
					e.printStackTrace();
					linetmp=null;
				}
			 if(linetmp!=null) convstr.add(linetmp);			 
		}while (linetmp != null);
		try{
			ds.close();
			sin.close();
		}
		catch(Exception e){	}
		ds = null;
		sin = null;		
		buildConvertDoc(convstr,0,srcdoc.getRoot());
		convstr.clear();		
		convstr = null;
		return true;
	}
	/**
	 * When argvdoc is not set, the doc list is null, so every doc.x token becomes empty.
	 * parserSource must have built srcdoc before this call.
	 */
	public String startParser(){
		NodeList nl = null;
		if(argvdoc!=null){
			Node n = argvdoc.getRoot();
			nl = UITCXmlDoc.getChildNodes(n);			
		}
		return startParser(srcdoc.getRoot(),nl,argvlist);
	}
	/**
	 * First joins the text of "htmls" nodes and expanded "loops" nodes in document order. Then
	 * every [[%%…%%]] token is replaced: "doc.title" becomes the first "title" value in doc, and
	 * any other token becomes "". Loops are rendered first, so their tokens are already filled
	 * with per-row values before this outer pass.
	 */
	public String startParser(Node root,NodeList doc,VarList gval){		
		Node node;
		String source="";
		int i = 0;
		NodeList nl = UITCXmlDoc.getChildNodes(root);
		// Ends once getNextElement returns a negative index.
		while(i>=0){
			i = UITCXmlDoc.getNextElement(nl,i);
			if(i>=0){
				node = nl.item(i);
				if(UITCXmlDoc.getNodeName(node).equals("loops")){
					source = source + parserLoop(node);
				}
				else if(UITCXmlDoc.getNodeName(node).equals("htmls")){
					source = source + UITCXmlDoc.getNodeValue(node);					
				}
				i++;
			}
		}
		/* 收集範本中的變數標籤，再以文件中的對應值取代 */
		ArrayList argv = new ArrayList();
		String token;
		String[] tmp;
		String value;
		int j;
		i = 0;
		while(i>=0){
			i = source.indexOf(CPRESTR,i);
			if(i>=0){
				j = source.indexOf(CPOSTSTR, i);
				token = source.substring(i+CPRESTR.length(), j);
				// The next search starts at the closing marker, so text inside a token is not
				// searched again.
				i = j;
				argv.add(token);
			} 
		}
		for(i=0;i<argv.size();i++){
			token = (String)argv.get(i);
			tmp = StringTool.split(token,".");
			value = "";
			if(tmp.length>=2){				
				if(tmp[0].equals("doc"))
					value = UITCXmlDoc.getFirstNodeValue(doc,tmp[1]);
			}
			token = CPRESTR + token + CPOSTSTR;
			// replaceAll replaces every occurrence, so a token listed twice in argv just repeats
			// the same replacement.
			source = StringTool.replaceAll(source,token,value);
		}		
		return source;
	}

	/**
	 * argv "doc.name" selects the nodes named name in argvdoc. For each element, the loop node's
	 * children are rendered with that element's child nodes as doc, so [[%%doc.x%%]] reads that
	 * row's values. The results are concatenated.
	 */
	private String parserLoop(Node root){
		int i = 0;
		NodeList nl = null;
		String token = UITCXmlDoc.getAttr(root,"argv");
		String[] tok = StringTool.split(token,".");
		if(tok.length>=2){
			if(tok[0].equals("doc")){
				nl = argvdoc.getNodeList(tok[1]);
			}
		}
		String src = "";
		while(i>=0){
			i = UITCXmlDoc.getNextElement(nl,i);
			if(i>=0){
				src = src + startParser(root,UITCXmlDoc.getChildNodes(nl.item(i)),this.argvlist);
				i++;
			}			
		}		
		return src;
	}

	public boolean convertSrc(String src){		
		convertSrc = src;
		if(convertSrc.equals("")) return false;
		return true;
	}
	/**
	 * Closes the stream itself. Returns false for a null stream, a read failure or empty content.
	 */
	public boolean convertInputStream(InputStream file){
		if (file == null) return false;	
		try{
			// read to the end: available() and a single read may give only part of a stream
			byte[] btmp = file.readAllBytes();
			file.close();
			file = null;
			convertSrc = StringTool.parseString(btmp);
			btmp = null;
		}
		catch(IOException e){
			this.convertSrc = "";
			e.printStackTrace();
		}
		if(convertSrc.equals("")) return false;
		return true;
	}
	public boolean convertFile(String fileName) {
		FileInputStream file = null;
		
		try {
			// A missing file leaves convertSrc empty, and the method returns false.
			file = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			convertSrc = "";
			return false;
		}
		return convertInputStream(file);
	}
	public String doConvert(){
		// Top-level markers use index 0; only loop bodies are converted with other indexes.
		Result = this.convertHtml(convertSrc,0);
		return this.Result;
	}
	private String getlinefil(String src){
		if (src==null)	return null;
		if(src.indexOf("\r\n")!=-1)
			return "\r\n";
		else if(src.indexOf("\n\r")!=-1)
			return "\n\r";
		else if(src.indexOf("\r")!=-1)
			return "\r";
		else if(src.indexOf("\n")!=-1)
			return "\n";
		return null;
	}
	
	private String convertHtml(String src,int index){
		if((src == null)||(src.equals(""))) return "";

		StringReader sin = new StringReader(src);
		LineNumberReader ds = new LineNumberReader(sin);
		return convertHtml(ds,index);
	}
		
	/**
	 * Reads the source line by line and rejoins the converted lines with "\r\n", whatever the
	 * original terminators were. Text before each marker is kept, and the marker becomes a varList
	 * value at index or a G_ value. A loop start hands the following lines of the same reader to
	 * doLoop. That replaces strbuf, so the text before the marker and the rest of that line are
	 * dropped.
	 */
	private String convertHtml(LineNumberReader ds,int index){
		String xStart=CPRESTR;
		String xEnd=CPOSTSTR;	
		String stringParser="";
		if(ds==null) return "";		
		String linetmp;
		linetmp=null;
		String strbuf;
		do{
			int iStart=0,iEnd=0;
			int iPreEnd=0;
			strbuf = "";
			  try {
				linetmp=ds.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				linetmp=null;
			}
			iStart=0;		
			while((linetmp!=null)&&(iStart>=0)&&(iPreEnd<linetmp.length())){
				iStart=linetmp.indexOf(xStart,iStart);
				if(iStart>=0){
					strbuf = strbuf+linetmp.substring(iPreEnd,iStart);
					iEnd=linetmp.indexOf(xEnd,iStart);
					String token = linetmp.substring((iStart+xStart.length()),iEnd).toUpperCase();
					int size;
					switch(this.isCommand(token)){
						case LOOPSBLOCK: size = this.getLoopSize(token);  
										 strbuf = doLoop(ds,size);
										 // A position past the line's end stops the marker scan
										 // and skips the tail append below.
										 iPreEnd = linetmp.length()+1;
										 break;
						case INOCOMM:    break;
						// Only G_INDEX yields a value; any other G_ name becomes "".
						default:		if(token.startsWith("G_")){
											strbuf = strbuf + this.getGlobalVal(token);
										}
										else
											strbuf = strbuf +  this.varList.get(token,index);
										// For "a[[%%X%%]]b", iStart is 1 and iEnd is 6, so the
										// token is "X" and iPreEnd becomes 10. No further marker
										// follows, so the tail "b" is appended.
										iStart=iPreEnd=iEnd+xEnd.length(); 
									    break;
					}
				}
			}
			if(linetmp!=null){
				if(iPreEnd<linetmp.length())
					strbuf = strbuf + linetmp.substring(iPreEnd);					
				// The first line gets no leading separator.
				if(stringParser.equals("")) stringParser=strbuf;
				else stringParser = stringParser +"\r\n"+strbuf;
			}
		}while(linetmp!=null);
		return stringParser;
	}
	
	/**
	 * Collects body lines, each prefixed with "\r\n", until a line holding LOOPENDTKN. That line
	 * is dropped, and the body is converted size times with index 0…size-1, so variables take
	 * their i-th value. A nested loop is expanded into the body at once, with its own indexes.
	 * Returns "" if input ends before the end marker.
	 */
	private String doLoop(LineNumberReader ds,int size){
		String linetmp,loopBuf,token,strBuf;
		linetmp="";loopBuf="";token="";strBuf="";
		int i,iStart,iEnd;
		i=0;iStart=0;iEnd=0;
		int loopEnd
			=-1;
		 while(loopEnd==-1){
			 try {
				linetmp=ds.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				linetmp=null;
			}
			if(linetmp==null) break;
			// The end marker must appear exactly as [[%%ELOOP_SEC%%]], since this test is not
			// upper-cased.
			loopEnd =linetmp.indexOf(LOOPENDTKN);
			if(loopEnd!=-1){
					 for(i=0;i<size;i++)
								strBuf = strBuf+"\r\n"+ convertHtml(loopBuf,i);
					 return strBuf;
			} 
			// Only the first marker on a body line is checked for a nested loop start; other
			// markers stay for the later convertHtml pass.
			iStart = linetmp.indexOf(CPRESTR);
			token = "";
			if(iStart>=0){
				iEnd = linetmp.indexOf(CPOSTSTR,iStart);
				token = linetmp.substring((iStart+CPRESTR.length()),iEnd).toUpperCase();
			}
			switch(this.isCommand(token)){
				case LOOPSBLOCK: int isize = this.getLoopSize(token);  
										 loopBuf = loopBuf + "\r\n" + doLoop(ds,isize);
										 break;
				default:	loopBuf = loopBuf + "\r\n" + linetmp;										 
			}
		 }
		return "";
	}
	
	private String getGlobalVal(String token){
		String rt;
		if(token.equals("G_INDEX")){
			rt = new Integer(rindex).toString();
			rindex++;
			return rt;
		}
		return "";
	}
	
	private String getVar(String vName,int index){
		if(varList.size(vName)>1){
			return this.varList.get(vName,index);
		}
		return this.varList.get(vName);
	}
	/**
	 * The token must be exactly two space-separated words, such as "LOOP_SEC TEST", or the result
	 * is 0. The second word names the variable, and the result is the size varList reports for it,
	 * or 0 when varList is null.
	 */
	private int getLoopSize(String src){
		StringTokenizer token;
		token = new StringTokenizer(src," ");
		if(token.countTokens()!=2) return 0;
		token.nextToken();
		if(varList==null) return 0;		
		return varList.size(token.nextToken());
	}
	private int isCommand(String sName){
		// Any token containing LOOP_SEC counts as a loop start, so callers check for the end token
		// separately.
		if (sName.indexOf(LOOPSCOMM)>=0)	return LOOPSBLOCK;
		return USERCOMM; 
	}

	/**
	 * After this, addVar builds a fresh list. Note that clearVar needs a non-null varList.
	 */
	public void destoryCHtmlConvert(){
		if(varList!=null)	
			varList.removeAll();
		Result = null;
		varList= null;	
	}
};
