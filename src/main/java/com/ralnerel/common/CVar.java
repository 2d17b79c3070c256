/*
 * Holds one named variable as an ordered list of string values with an int type tag; reads outside
 * the list yield "" rather than failing.
 */
package com.ralnerel.common;

import java.util.ArrayList;

public class CVar {

	public int vType = 0;

	private ArrayList varValue = null;

	public String vName = null;

	public CVar() {
		varValue = new ArrayList();
		vName = "";
	}

	public String get() {
		return get(0);
	}

	public String get(int index) {

		int size = varValue.size();

		// A negative index reads the first value.
		if (index < 0) return get();
		
		if (size == 0 || size -1 < index)
			return ("");
		
		return ( (String) varValue.get(index));
	}
	


	public void removeAll() {
		varValue.clear();
	}

	public void remove(int index) {

		int size = varValue.size();

		if (size -1 < index)
			return;

		varValue.remove(index);
	}

	/**
	 * A null value is stored as an empty string.
	 */
	public void add(String value) {

		if (value == null)	varValue.add("");
		
		else	varValue.add(value);
	}

	/**
	 * Past the end, only index 0 on an empty list appends; any other out-of-range write is
	 * ignored.
	 */
	public void replace(int index, String value) {

		int size = varValue.size();

		if (size - 1 < index) {

			if (index == 0)
				add(value);
			
			return;
		}

		varValue.set(index, value);
	}

	public void replace(String value) {
		varValue.set(0, value);
	}
	
	public int size() {
		return varValue.size();
	}
	
	/**
	 * Leaves varValue null, so the object must not be used afterwards.
	 */
	public void destoryCVar() {
		this.removeAll();
		varValue = null;
	}
	
	public ArrayList getVarValue(){
		return varValue;
	}
}
