/*
 * Accepts TCP connections on its own thread and hands each socket to a SocketServerable owner,
 * counting the open ones. run keeps accepting while the owner's isclose returns NONCLOSED. After
 * each accept, checkConnect blocks while the count is at maxclients, until the owner calls
 * closeSocketClient, once per finished connection. close ends a blocked accept by closing the
 * server socket.
 */
package com.ralnerel.common.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Tcp socket server 繼承Thread，當實體生成，需要外部控制關閉執行緒
 * 本SocketServer可以設定Socket連線最大的連線數。當連線建立，會放到繼承Socketserverable
 * 函數acceptSocket，可以傳進Socket Stream，讀寫資料
 * 注意:多執行緒的接續
 */
public class SocketServer extends Thread {
	private int port ;
	private int maxclients ;
	private int connects ;
	private ServerSocket server;
	private SocketServerable caller;

	/**
	 * owner must implement SocketServerable, or the cast throws ClassCastException; port 0 makes
	 * run return at once.
	 */
	public SocketServer(Object owner) {
		connects=0;		
		server=null;
		caller=(SocketServerable)owner;
		this.port=0;
		this.maxclients=0;
	}
	public SocketServer(Object owner,int port) {
		connects=0;		
		server=null;
		caller=(SocketServerable)owner;
		this.port=port;
		this.maxclients=50;
	}
	public SocketServer(Object owner,int port,int maxclient) {
		connects=0;		
		server=null;
		caller=(SocketServerable)owner;
		this.port=port;
		this.maxclients=maxclient;
	}
	public void run(){
		super.run();
		server=null;    	    	
		Socket clientSocket = null;
		if(this.port==0) return;
		this.connects = 0;
		try{
			// maxclients 0 means no connection limit and a backlog of 1.
			if(maxclients==0){
				server=new ServerSocket(port, 1);
			}else{
				server=new ServerSocket(port, maxclients); 
			}
		while(caller.isclose()==SocketServerable.NONCLOSED){    // 持續不斷地接受Client端的要求
			clientSocket = server.accept(); 	//等待客戶端連結     	
			openSocketClient(clientSocket);     
			checkConnect();
			}
		} catch (SocketException e) {
			e.printStackTrace();
			server=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	synchronized private void checkConnect(){
		if (this.maxclients==0) return;
		// With maxclients 50, the 50th accept parks this thread until closeSocketClient drops the
		// count to 49.
		while(this.connects>=this.maxclients) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	synchronized public void openSocketClient(Socket clientSocket){
		caller.acceptSocket(clientSocket);    	    	  
		this.connects++;
	}
	synchronized public void closeSocketClient(){
		this.connects--;
		notifyAll();
	}  
	public void close(){
		if (server!=null) {
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
