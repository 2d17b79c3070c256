package com.ralnerel.common.service;

/**
 * This is a queue interface
 */
public interface IFQueue
{
	/*
	 *Get a request from queue
	 */
	public Object getRequest();

	/*
	 * Put a request into queue
	 */
	public void putRequest(Object request);

	/*
	 * check the queue is empty?
	 */
	public boolean isEmpty();

	/*
	 *  If queue is empty waiting for notify.
	 */
	public void waitForMsg( long timeout );

	/**
	 * Intended to wake threads blocked in waitForMsg.
	 */
	public void notifyForMsg();
}
