package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SQLStatement;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Builds, checks and stores key boards: strings of 4-digit hex codes paired with key letters.
 */
public class KeyBoardTool {

  private static DBToolKit dbTK      = new DBToolKit();
  private final static String CFG_CONN = "conn_eaitxn";
  private final static String CFG_SQL  = "/com/ralnerel/common/config/eaiSqlConfig.xml";
  
  /**
   * Returns keys codes joined with no separator; a zero or negative count gives "".
   */
  public static String newKeyBoard(int keys) {
    StringBuffer bfKey = new StringBuffer("");
    for ( int j=0; j < keys; j++ )  addKeyCode(bfKey);
    return bfKey.toString();
  }
  
  public static void addKeyCode(StringBuffer src){
    byte[] hex = new byte[2];
    Random ran = new SecureRandom();
    String key = "";
    for(int i=0; i<hex.length; i++){
      // The array is refilled on every pass, so each half of the code comes from a separate draw.
      ran.nextBytes(hex);
      key += StringTool.getFixHex(hex[i]).toUpperCase();
    }
    // Every offset is tested, not only multiples of four, so a code that would also appear across
    // two stored codes is drawn again.
    for(int i=0; i<=src.length()-4; i++){
      if(src.substring(i, i+4).equals(key)) {
        addKeyCode(src);
        return ;
      }
    }
    src.append(key);
    return ;
  }

  /** To XOR each 4-digit hex group of src with base
	  * @param src   The hex data, taken in groups of 4 digits.
	  * @param base  The 4-digit hex value.
	  * @return The hex of the XOR data.
  	*/
  public static String xorKeyCode(String src, String base){
  	try{
  		StringBuffer xorKCode = new StringBuffer("");
  		// Digits after the last full group of four are dropped. Example: src "00FF1234" with base
  		// "00FF" gives "0000" then "12CB".
  		for(int i=0; i+4<=src.length(); i+=4){
  			int srcValue = Integer.parseInt(src.substring(i, i+4), 16);
  			int baseValue = Integer.parseInt(base,16);
  			xorKCode.append(StringTool.getFixStr(Integer.toHexString(srcValue ^ baseValue).toUpperCase(),4,"0",1));
  		}
  		return xorKCode.toString();
  	}catch(NumberFormatException e){
  		doDump(e);
  		return null;
  	}catch(Exception e){
  		doDump(e);
  		return null;
  	}
  }
  
	/** To add each letter of keyLetter with its 4-digit code from keyCode into cvl;
	 * only as many pairs as the shorter of both are added.
	 * @param cvl		The list to add to
	 * @param keyCode	The 4-digit codes
	 * @param keyLetter	The letters
	 * @param isReversed	true to use the code as name and the letter as value
	 * @return false if an input is empty or the codes can not be read
	 */
	public static boolean buildKeyBoardVar(CVarList cvl, String keyCode, String keyLetter, boolean isReversed){
		if("".equals(keyLetter) || keyLetter == null || "".equals(keyCode) || keyCode == null ) return false;
			
		// Pairs made = min(letters, codes/4); "abc" with a 16-digit code string makes 3 pairs.
		int len = 0;
		if(keyLetter.length() <= keyCode.length()/4) 
			len = keyLetter.length();
		else
			len = keyCode.length()/4;
		
  	try{
  		for(int i=0; i<len; i++){
  			// trim turns a space letter or a padded code into "".
  			String vName = keyLetter.substring(i,i+1).trim();
  			String vCode = keyCode.substring(i*4, i*4+4).trim();
  			
  			if(isReversed)
  				cvl.add(vCode,vName);
  			else
  				cvl.add(vName,vCode);
  		}
  		return true;
  	}catch(IndexOutOfBoundsException e){
  		doDump(e);
  		return false;
  	}
	}
	
	/**
	 * Gives null in exactly the cases where the four-argument form returns false, so no partial
	 * list comes back.
	 */
	public static CVarList buildKeyBoardVar(String keyCode, String keyLetter, boolean isReversed){
		CVarList cvl = new CVarList();
		if(buildKeyBoardVar(cvl,keyCode,keyLetter,isReversed))
			return cvl;
		else
			return null;
	}
	
	/**
	 * To shuffle the characters of src
	 * @param src
	 * @return the shuffled characters
	 */
	public static String charShuffle(String src){
	  char[] shuffled = new char[src.length()];
	  // A blank marks a slot that is still free.
	  for(int i=0; i<src.length(); i++){
	    shuffled[i] = ' ';
	  }
	  
	  Random ran = new SecureRandom();
	  for(int i=0; i<src.length(); i++){
	    // Picks one of the src.length()-i free slots; the inner loop counts free slots until it
	    // reaches that one.
	    int abPos = ran.nextInt(src.length()-i);
	    int shPos = 0;
	    for(int j=0; j<src.length(); j++){
	      if(shuffled[j] != ' ') continue;
	      
	      if(shPos == abPos){
	        shuffled[j] = src.charAt(i);
	        // Ends the scan once the character is placed.
	        j = src.length();
	        continue;
	      }
	      
	      shPos++;
	    }
	  }
	  return new String(shuffled);
	}
	
	/**
	 * To build the keys on board from comma separated patterns.
	 * @param patterns like '1-3,5,a-d'
	 * @return eg. '1235abcd'; null if a pattern is wrong or a key repeats
	 */
	public static String toKeys(String patterns){
	  StringBuffer keysOnBoard = new StringBuffer("");		//the keys to build...
	  // StringTokenizer skips empty tokens, so "1,,2" is accepted.
	  StringTokenizer stPatterns = new StringTokenizer(patterns,",");
	  
	  while(stPatterns.hasMoreTokens()){
	    //to append a key
	    if(toSubKey(keysOnBoard,stPatterns.nextToken().trim()) == false) return null;
	  }
	  
	  return keysOnBoard.toString();
	}
	
	/** append the sub-key from sub-pattern
	 * @param sbKeys		The buffer to add keys
	 * @param subPattern	eg. '3',or 'a-c','5-1'
	 * @return false - error subpattern;
	 */
	private static boolean toSubKey(StringBuffer sbKeys, String subPattern){
	  //return true if add successful
	  if(subPattern.length() <= 0) return false;
	  
	  subPattern = subPattern.trim();
	  
	  int dashIdx = subPattern.indexOf("-");
	  // Without a dash only the first character counts, so "ab" adds just "a"; a lone "-" is added
	  // as a key.
	  if(dashIdx < 0 || subPattern.length() == 1)
	    return addKey(sbKeys, subPattern.substring(0,1));
	  
	  // A dash at either end leaves that side of the range without a bound.
	  if(dashIdx == 0 || dashIdx == subPattern.length()-1) return false;
	  
	  // Only the characters next to the first dash are used; "5-1" is swapped and gives "12345".
	  int low = subPattern.charAt(dashIdx-1);
	  int high = subPattern.charAt(dashIdx+1);
	  int swap = high;
	  
	  if(low > high) {
	    high = low;
	    low = swap;
	  }
	  
	  //process to add nubmers/characters between low and high character; 
	  for(int i=low; i<=high; i++){
	    if(addKey(sbKeys, String.valueOf((char)i)) == false) return false;
	  }
	  
	  return true;
	}
	
	/**
	 * To append key to sb.
	 * @param sbKeys
	 * @param key
	 * @return false if the key is already in sbKeys
	 */
	private static boolean addKey(StringBuffer sbKeys, String key){
	  //return true if add the key successful
	  
	  for(int i=1; i<sbKeys.length()+1; i++){
	    // Only the first character of key is compared.
	    if(sbKeys.substring(i-1,i).equals(key.substring(0,1)))
	      return false;
	  }
	  
	  sbKeys.append(key);
	  return true;
	}
	
	/**
	 * To reset the listed key-boards to database
	 * @param newKBVar	The new key boards: IDX, KEYCODE, KEYLETTER
	 * @return true if all key boards are written
	 */
	public static boolean dbResetKeyBoards(CVarList newKBVar){
	  DBConnector dbCon = new DBConnector();
	  Connection conn = null;
		PreparedStatement preStmt = null;
		
		try {
		  conn = dbCon.createConnection(CFG_CONN);
		  // With auto-commit off, the clear and the inserts form one transaction; every failure
		  // path closes with false and only full success closes with true.
		  conn.setAutoCommit(false);
		  
		  preStmt = conn.prepareStatement(sqlClearKeyBoards());
		  
		  // Zero rows cleared is accepted, so an empty table does not stop the reset.
		  if(preStmt.executeUpdate() < 0){
		    dbTK.close(conn, preStmt, false);
		    return false;
		  }
		  
		  preStmt = conn.prepareStatement(sqlInsertKeyBoards());
		  
		  // Rows are counted by IDX, so KEYCODE and KEYLETTER need at least as many entries.
		  for (int i = 0; i < newKBVar.size("IDX"); i ++) {
			  preStmt.clearParameters();
			  preStmt.setString(1,newKBVar.get("IDX",i));
			  preStmt.setString(2,newKBVar.get("KEYCODE",i));
			  preStmt.setString(3,newKBVar.get("KEYLETTER",i));
	      
			  // Each insert must write a row, or the whole reset is abandoned.
			  if(preStmt.executeUpdate() <= 0){
			    dbTK.close(conn, preStmt, false);
			    return false;
			  }
	    }
		  
		  dbTK.close(conn, preStmt, true);
		  return true;
		}
		catch(SQLException e) {
			doDump(e);
			dbTK.close(conn, preStmt, false);
			return false;
		}
	  
	}
	
	/**
	 * get sql string to clear the key boards in the database
	 * @return String
	 */
	public static String sqlClearKeyBoards(){
	  SQLStatement sqlStmt = new SQLStatement();
	  String sqlStr = "";
	  sqlStmt.reloadSQLStatement(CFG_SQL, true, "kb000");
	  sqlStr = sqlStmt.getSQLString();
	  sqlStmt.destroy(false);
	  return sqlStr;
	}
	
	/**
	 * get sql string to insert the key boards into database
	 * @return String
	 */
	public static String sqlInsertKeyBoards(){
	  SQLStatement sqlStmt = new SQLStatement();
	  String sqlStr = "";
	  sqlStmt.reloadSQLStatement(CFG_SQL, true, "kb001");
	  return sqlStmt.getSQLString();
	}

	/**
	 * To select spec. keyBoard information.
	 * @param idx
	 * @param cvl
	 * @return
	 */
	public static int dbSelectKeyBoard(String idx, CVarList cvl){
	  SQLStatement sqlStmt = new SQLStatement();
	  String sqlStr = "";
	  sqlStmt.reloadSQLStatement(CFG_SQL, true, "kb003");
	  sqlStmt.setParameter("REVE-KB-IDX",idx);
	  sqlStr = sqlStmt.getSQLString();
	  sqlStmt.destroy(false);
	  return DBToolKit.exeQuery(CFG_CONN, sqlStr, cvl, true);
	}
	
	/**
	 * To select the key boards information.
	 * @param cvl
	 * @return
	 */
	public static int dbSelectKeyBoards(CVarList cvl){
		SQLStatement sqlStmt = new SQLStatement();
	  String sqlStr = "";
	  sqlStmt.reloadSQLStatement(CFG_SQL, true, "kb002");
	  sqlStr = sqlStmt.getSQLString();
	  sqlStmt.destroy(false);
	  return DBToolKit.exeQuery(CFG_CONN, sqlStr, cvl, true);
	}
	
	public static void doDump(String msg){
	  FileLog.stdOut(KeyBoardTool.class.getName(),msg);
	}
	
	private static void doDump(Exception e){
	  FileLog.stdErr(KeyBoardTool.class.getName(),e);
	}

	public static void main(String[] args) {
		DBConnector dbCon = new DBConnector();
		Connection conn = dbCon.createConnection(CFG_CONN);
		System.out.println(conn.toString());
}
}
