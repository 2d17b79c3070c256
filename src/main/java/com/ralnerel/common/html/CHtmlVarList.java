package com.ralnerel.common.html;

import java.util.ArrayList;

/**
 * Ordered list of named variables; curVar records the variable touched by the last get, add or
 * size call.
 */
public class CHtmlVarList {
	/** 該變數列表 */
	private ArrayList htmlVar;
	private CHtmlVar curVar = null;
	
	
	public CHtmlVarList(){
			htmlVar = new ArrayList();
	}
	/**
	 * 取出目前變數的值
	 * @return 該變數值(已放入變數中的第一項)
	 */
	public String get(){
		// Without a current variable, the first variable in the list is used, and it becomes
		// current.
		if(curVar==null)
			return get(0);
		return curVar.get();
	}
	/**
	 * 取出指定位置變數的值
	 * @param index 該變數的位置
	 * @return 該變數值
	 */
	public String get(int index){
		// A negative index is not guarded and makes ArrayList.get throw.
		int size = this.htmlVar.size();
		if((size-1)<index) return "";
		this.curVar	= (CHtmlVar)htmlVar.get(index);
		return curVar.get();
	}
	/**
	 * 取出指定變數的值
	 * @param vname 該變數的名稱
	 * @return 該變數的值
	 */
	public String get(String vname){
		this.curVar = this.getVarByName(vname);
		if(curVar==null) return "";	
		return curVar.get();
	}
	/**
	 * 取出指定變數的指定內容值
	 * @param vname 該變數的名稱
	 * @param index 該變數要取出的列號
	 * @return 該變數的值
	 */
	public String get(String vname,int index){
		this.curVar	= this.getVarByName(vname);
		if(curVar==null) return "";
		return curVar.get(index);
	}
	/**
	 * 取出指定變數名稱的物件
	 * @param vName 變數的名稱
	 * @return 若無此變數的設定，則返回null
	 */
	private CHtmlVar getVarByName(String vName){
		int size = this.htmlVar.size();
		CHtmlVar curVar = null;
		int i;
		// The search is linear and names compare case-sensitively; on a miss the loop ends with i
		// == size.
		for(i=0;i<size;i++){
			curVar	= (CHtmlVar)htmlVar.get(i);
			if(curVar.vName.equals(vName)) break;
			curVar = null;
		}
		if(i==size) return null;
		return curVar;
    }
	/**
	 * 移除該變數列表的所有內容
	 */
	public void removeAll(){
		int size = this.htmlVar.size();
		for(int i=0;i<size;i++){
			CHtmlVar var = (CHtmlVar)htmlVar.get(i);
			var.removeAll();
		}
		htmlVar.clear();
	}
	/**
	 * 移除該變數列表的其中一筆變數設定
	 * @param index 移除該變數列表中的那一項
	 */
	public void remove(int index){
		int size = this.htmlVar.size();
		if(size-1<index) return;
		CHtmlVar var = (CHtmlVar)htmlVar.get(index);
		var.removeAll();
		htmlVar.remove(index);
	}
	/**
	 * add 變數內容
	 * @param vname 變數的名稱
	 * @param value 該變數所要加入的內容
	 */
	public void add(String vname,String value){
		// Adding to an existing name appends another value rather than replacing it, so a name
		// repeated n times holds n values.
		this.curVar = this.getVarByName(vname);
		if(this.curVar==null) {
			this.curVar = new CHtmlVar();
			curVar.vName = vname;
			htmlVar.add(curVar);
		}
		curVar.add(value);		
	}
	/**
	 * 取出該變數列表的個數(變數個數)
	 * @return 變數個數
	 */
	public int size(){
		return htmlVar.size();
	}
	/**
	 * 取出指定名稱變數的個數(內容的個數)
	 * @param vname 指定要取出個數的變數名稱
	 * @return 指定變數的個數(變數中的內容數目)
	 */
	public int size(String vname){
		this.curVar =this.getVarByName(vname);
		if (curVar==null) return 0;
		return curVar.size();
	}
	public void destoryCHtmlVarList(){
		int size = this.htmlVar.size();
		for(int i=0;i<size;i++){
			CHtmlVar var = (CHtmlVar)htmlVar.get(i);
			var.destoryCHtmlVar();
		}
		htmlVar.clear();
		htmlVar = null;
	}
}
