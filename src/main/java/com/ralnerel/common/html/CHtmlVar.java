package com.ralnerel.common.html;

import java.util.ArrayList;

/**
 * One named variable holding an ordered list of string values, one per loop pass.
 */
public class CHtmlVar {
	/** 放變數內容的列表 */
	private ArrayList varValue;
	/** 變數的名稱 */
	public String vName = "";	
	/**
	 * 初始化該物件
	 */
	public CHtmlVar(){
		varValue = new ArrayList();		
	}
	/**
	 * 取出該變數的值
	 * @return 該變數的值
	 */
	public String get(){
		return get(0);
	}
	/**
	 * 取出該變數的值 
	 * @param index 該變數在列表中的第幾項
	 * @return 該變數的值
	 */	
	public String get(int index){
		int size = varValue.size();
		// A negative index falls back to the first value; an index past the end gives "" rather
		// than an exception.
		if (index<0) return get();
		if((size==0)||(size-1<index)) 	return "";
		return (String)varValue.get(index);
	}
	/**
	 * 移除該變數的所有內容
	 */
	public void removeAll(){
		varValue.clear();
	}
	/**
	 * 移除該變數的某一項內容
	 * @param index 該變數列表中的那一項
	 */
	public void remove(int index){
		int size = varValue.size();
		if (size-1<index) return;
		varValue.remove(index);
	}
	/**
	 * 加入該變數的內容
	 * @param value 該變的內容
	 */
	public void add(String value){
		varValue.add(value);
	}
	/**
	 * 取出該變數的個數
	 * @return 該變數個數(已放入的內容項數)
	 */
	public int size(){
		return varValue.size();
	}
	public void destoryCHtmlVar(){
		removeAll();
		varValue = null;
	}
}
