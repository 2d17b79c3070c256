/*
 * Contract for pluggable services: start with an argument string, stop, reload reporting the
 * RELOAD codes, and status reported as STOPCOMMAND or STARTCOMMAND.
 */
package com.ralnerel.common.service;

/**
 * This is a service interface
 */
public interface IFService
{
	public static final int STOPCOMMAND = 100;
	public static final int STARTCOMMAND = 101;

	public static final int RELOADSUCCESSFUL = 201;
	public static final int RELOADFAILED = 200;


	public void startService(String argv);

	public void stopService();

	public int reloadConfig();

	public int getStatus();
}
