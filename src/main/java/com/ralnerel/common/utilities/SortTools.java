/*
 * Reorders the rows of several parallel CVarList columns so they follow the ascending string order
 * of one key column, rewriting those columns in place.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;

import java.util.ArrayList;

public class SortTools {

  /**
   * Inserts row numbers one by one, from the last row to the first, placing each before any equal
   * key, so equal keys keep their order; e.g. keys B,A,B give rows 1,0,2. Keys compare as strings,
   * so 10 sorts before 9. Only columns named in field are rewritten, and the result is always
   * true.
   */
  public static boolean SortVarList(CVarList session, String key, String field){
    String[] f = StringTool.split(field, ",");
    CVarList ret = new CVarList();
    ArrayList index = new ArrayList();
    for(int i=session.size(key)-1; i>=0; i--){
      String t = String.valueOf(i);
      if(index.size() == 0){
        index.add(t);
      }
      else {
        String v = session.get(key,i);
        int j = index.size()-1;
        for(; j>=0; j--){
          String v1 = session.get(key,Integer.parseInt((String)index.get(j)));
          if(v.compareTo(v1) <= 0)
            continue;
          else {
            j++;
            if(j >= index.size())
              index.add(t);
            else
              index.add(j, t);
            break;
          }
        }
        if(j < 0)
          index.add(0, t);
      }
    }
    for(int i=0; i<index.size(); i++){
      for(int j=0; j<f.length; j++){
        ret.add(f[j], session.get(f[j],Integer.parseInt((String)index.get(i))));
      }
    }
    // Old columns are removed only after every value is copied, since the copy reads them by old
    // row number.
    for(int j=0; j<f.length; j++){
      session.remove(f[j]);
    }
    for( int i=0; i<ret.size(f[0]); i++){
      for(int j=0; j<f.length; j++){
        session.add(f[j], ret.get(f[j],i));
      }
    }
    return true;
  }
}
