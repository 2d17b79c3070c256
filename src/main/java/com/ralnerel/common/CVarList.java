/*
 * Keeps an ordered list of CVar variables found by name with a linear search, so each name maps to
 * one entry holding several values. Lookups, writes and index reads all set curVar, and the
 * no-argument get then reads the first value of the last variable touched. Reads of unknown names
 * or indexes past the end give "" or 0 instead of failing.
 */
package com.ralnerel.common;

import java.util.ArrayList;


public class CVarList {

	private ArrayList VarList = null;
	
	
	private CVar curVar = null;

	public CVarList() {
		VarList = new ArrayList();
	}


	public String getName(int index) {

		int size = VarList.size();

		if (size -1 < index)
			return ("");

		curVar = (CVar) VarList.get(index);
		return ( curVar.vName );
	}

	public int getType(int index) {

		int size = VarList.size();

		if (size -1 < index)
			return -1;

		curVar = (CVar) VarList.get(index);
		return (curVar.vType);
	}

	/**
	 * When nothing has been touched yet, this reads the first variable.
	 */
	public String get() {
		if (curVar == null)	 return get(0);
		return curVar.get();
	}


	public String get(int index) {

		int size = VarList.size();

		if (size -1 < index)
			return ("");

		curVar = (CVar) VarList.get(index);
		return (curVar.get());
	}

	public String get(String vname) {
		
		curVar = getVarByName(vname);
		
		if (curVar == null)
			return ("");
		return (curVar.get());
	}

	public String get(String vname, int index) {

		curVar = getVarByName(vname);
		
		if (curVar == null)	return ("");
		
		return (curVar.get(index));
	}



	/**
	 * Returns the first variable with exactly that name, or null; add and replace look the name up
	 * before creating, so names stay unique.
	 */
	private CVar getVarByName(String vName) {

		CVar curVar = null;
		int size = 0, i = 0;
		size = VarList.size();

		for (i = 0; i < size; i++) {

			curVar = (CVar) VarList.get(i);

			if (curVar.vName.equals(vName))  break;
			else  curVar = null;
		}

		if (i == size) return null;
		
		return (curVar);

	}


	public void removeAll() {

		int size = 0;
		size = VarList.size();

		for (int i = 0; i < size; i++) {
			CVar var = (CVar) VarList.get(i);
			var.removeAll();
		}
		VarList.clear();
	}

	public void remove(int index) {

		CVar var = null;
		int size;
		size = VarList.size();

		if (size -1 < index) return;

		var = (CVar) VarList.get(index);
		var.removeAll();
		VarList.remove(index);
	}


	/**
	 * Only the values are cleared: the empty variable keeps its place, so size and getName still
	 * count it, unlike remove by index.
	 */
	public void remove(String vname) {

		curVar = getVarByName(vname);

		if (curVar != null)
			curVar.removeAll();
	}

	public void remove(String vname, int index) {
		curVar = getVarByName(vname);
		if (curVar != null)
			curVar.remove(index);
	}

	public void replace(String vname, String value) {
		replace(vname, 0, value);
	}


	/**
	 * A missing variable is created only for index 0; for example, replace("x", 2, "v") on an
	 * unknown x does nothing.
	 */
	public void replace(String vname, int index, String value) {

		curVar = getVarByName(vname);

		if (curVar == null) {

			if (index != 0) return;

			curVar = new CVar();
			curVar.vName = vname;
			VarList.add(curVar);
		}

		curVar.replace(index, value);
		return;
	}


	public void replacetype(String vname, int type) {

		curVar = getVarByName( vname);

		if (curVar == null) return;

		 curVar.vType = type;
	}



	public void add(String vname, String value) {

		curVar = getVarByName( vname);

		if (curVar == null) {

			curVar = new CVar();
			curVar.vName = vname;
			VarList.add(curVar);
		}

		curVar.add(value);
		curVar.vName = vname;	
	}


	public int size() {
		return VarList.size();
	}

	public int size(String vname) {

		curVar = getVarByName(vname);

		if (curVar == null)
			return 0;
		return (curVar.size());
	}

	public void destoryCVarList() {
		
		CVar var;
		int size;
		size = VarList.size();
	
		for (int i = 0; i < size; i++) {
			var = (CVar) VarList.get(i);
			var.destoryCVar();
		}
		VarList.clear();
		VarList = null;
		
	}

	/**
	 * Fills idxArray with the original positions of the variable's values in ascending string
	 * order, so idxArray needs at least that many slots; -1, -2 and -3 mean no name, no such
	 * variable and no values. For values b, a, c the pairs sort to a/1, b/0, c/2, giving idxArray
	 * 1, 0, 2.
	 */
	public int sortByVname(String vname, int[] idxArray) {
		if ( vname == null || vname.equals("") ) return -1;
		CVar v = this.getVarByName(vname);
		if ( v == null ) return -2;
		ArrayList oAL = v.getVarValue();
		if ( oAL == null || oAL.size() <= 0 ) return (-3);
		String[][] strArray = new String[2][oAL.size()];
        for ( int i = 0; i < oAL.size(); i++ ){
        	strArray[0][i] = (String) oAL.get(i);
        }
        for ( int i = 0; i < oAL.size(); i++ ){
        	strArray[1][i] = String.valueOf(i);
        }
		CVarList.sort(strArray);
		for ( int i = 0; i < oAL.size(); i++ ){
			idxArray[i] = Integer.parseInt(strArray[1][i]);
        }
		return 0;
	}
	// Bubble sort on row 0; row 1 is moved along with it.
	public static void sort(String[][] array) {
		// Both rows must have the same length and row 0 must hold no nulls; comparison uses
		// compareTo, so "10" sorts before "9", and only strictly greater neighbours swap, so equal
		// values keep their order.
		for (int i = array[0].length; --i>=0;) {
			for (int j = 0; j < i; j++) {
				if (array[0][j].compareTo(array[0][j+1]) > 0) {
					String tmp = array[0][j];
					String tmp2 = array[1][j];
					array[0][j] = array[0][j+1];
					array[0][j+1] = tmp;
					array[1][j] = array[1][j+1];
					array[1][j+1] = tmp2;
				}
			}
		}
	}
	
	/**
	 * test1 ends as TTTTTT, SSSSSSS, AAAAAA, CCCC11, since the two replace calls overwrite indexes
	 * 0 and 1 of its four added values; test2 prints 111111 and 1111BB, and test3 prints 111111.
	 */
	public static void main(String argv[]) {
		CVarList sessionVar = new CVarList();

		sessionVar.add("test1", "111111");
		sessionVar.add("test2", "111111");
		sessionVar.add("test3", "111111");
		sessionVar.add("test1", "1AA111");
		sessionVar.add("test2", "1111BB");
		sessionVar.add("test1", "AAAAAA");
		sessionVar.add("test1", "CCCC11");
		sessionVar.replace("test1", "TTTTTT");
		sessionVar.replace("test1", 1, "SSSSSSS");
		
		int i = 0, j = 0;
		for (i = 0; i < sessionVar.size(); i++) {
			for (j = 0; j < sessionVar.size(sessionVar.getName(i)); j++) {
				System.out.println("\t" + sessionVar.get(sessionVar.getName(i), j));
			}
		}
		
		
	}
}
