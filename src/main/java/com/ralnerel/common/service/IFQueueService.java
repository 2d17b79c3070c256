package com.ralnerel.common.service;

import com.ralnerel.common.CVarList;

import java.text.SimpleDateFormat;

/**
 * This is a queue service interface
 */
abstract public class IFQueueService implements IFService
{
	/*Define Normal SimpleDateFormat 八位时间*/
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	/*Define Normal SimpleDateFormat 短时间*/
	public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");

	/*Define Normal Log SimpleDateFormat 14位长时间*/
	public static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/*
	 *Write a request record
	 */
	abstract public String writeRecord(Object request);

	/*
	 *Write an object record into a table
	 */
	abstract public void writeRecord(String table,Object obj);


	/*
	 *Build a variable list from an object
	 */
	abstract public CVarList buildVarList(Object var);

	/*
	 * Run the service
	 */
	abstract public void doService();


	/**
	 * Left-pads with zeros to the given length, for example (42, 6) gives "000042". If the number
	 * has more digits than length, the negative array size throws an exception.
	 */
	public static String toSequenceNo(long num,int length)
	{
		String seq = num + "";
		seq=seq.trim();
		char[] ochar = new char[length-seq.length()];
		for( int i=0 ; i < ochar.length ;i++ )
			ochar[i]='0';
		return new String(ochar)+seq;

	}
}
