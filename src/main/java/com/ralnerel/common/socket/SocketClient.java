/*
 * Runs one TCP connection on its own thread for a SocketReceived owner. run sets the status, calls
 * connect, then calls action, which reads buffers with SocketTool.readBuffer and passes each one
 * through dataarrival to the owner's arrive. senddata and close may be called from other threads
 * and share currentstatus with that loop: close sets STOPSERVICE, which action checks after every
 * read. In SINGLE mode run ends after one session; otherwise it reconnects.
 */
package com.ralnerel.common.socket;

import com.ralnerel.common.utilities.SocketTool;
import com.ralnerel.common.utilities.StringTool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Socket Client
 * 運作流程
 * 1.生成實體:connectmode==1，繼承SocketReceived，宣告實體raa，參數一帶raa
 * 	 生成實體:connectmode==0,利用已有的Socket實體，把Socket傳入作建構，同時實體的Socket生成，同時設定connectmode=0
 * 2.設定連線位置:host及port
 * 3.啟動服務
 * 
 * 接到資料後，回應函數arrive，請繼承此class，並回應SocketReceived的函數
 * 1.arrive 回應函數(此函數會在其他thread之行，要考慮是否要使用sinchronized)
 * 2.clientclose 接應函數(connectmode==0，用面一次客戶端結束的時候，Client會回應給建構者)
 * 注意:因多郡戶端的因素，所以宣告時請使用非static變數，以防物件的串擾
 * 
 */
public class SocketClient extends Thread {
	final static public int STARTSERVICE = 0; // 開始服務
	final static public int STOPSERVICE = 1; // 停止服務
	final static public int STOPTHREAD = 2; // 結束所有Thread
	final static public int STARTSEND = 3; // 準備接收資料
	final static public int STARTFINISH = 4; // 資料處理中
	/**
	 * SINGLE tries once and ends run after one session; any other mode retries with 50-second
	 * pauses.
	 */
	final static public int SINGLE = 0;
	final static public int AROUND = 1;

	private int currentstatus = STOPSERVICE;
	/**
	 * Raised only when setCurrentStatus changes the value, and cleared by
	 * getCurrentStatusChangeEvent.
	 */
	private boolean statusischange = false;
	protected String host = "127.0.0.1";
	protected int port = 0;
	protected long startSend=0;
	private Socket theSocket = null;
	private OutputStream socketOut = null;
	private InputStream socketIn = null;
	private int connectmode = AROUND;
	private SocketReceived owner = null;
	/**
	 * Read timeout in milliseconds, passed to setSoTimeout at each connect; the default is 50
	 * seconds.
	 */
	private int apprisetime=50*1000;

	public SocketClient(SocketReceived parent) {
		owner = parent;
	}

	public SocketClient(SocketReceived parent, String config, String tag) {
		owner = parent;
	}

	public SocketClient(String host, int port) {
		owner = null;
		this.host = host;
		this.port = port;
	}
	
	public SocketClient(SocketReceived parent,String host, int port) {		
		owner = parent;
		this.host = host;
		this.port = port;
	}
	public SocketClient(SocketReceived parent,String host, int port,int mode) {
		owner = parent;
		this.host = host;
		this.port = port;
		connectmode = mode;
	}
	/**
	 * Wraps a socket that is already connected: host and port come from its remote end, and mode 0
	 * (SINGLE) ends run after this session.
	 */
	public SocketClient(SocketReceived parent, Socket client) {
		owner = parent;
		theSocket = client;
		setconfig(theSocket.getInetAddress().getHostAddress(), theSocket.getPort());
		this.connectmode = 0;
	}
	protected Socket getcurrentsocket(){
		return theSocket;
	}
	public void setapprisetime(int timeout){
		this.apprisetime = timeout;
	}
	public void setconfig(String host, int port) {
		this.host = host;
		this.port = port;
	}
	/**
	 * 改變目前的連接狀態
	 * 
	 * @param int status 開始服務(0)，停止服務(1)，結束Thread(2)，準備接收(3)，資料處理中(4)
	 * @return int 改變後的狀態
	 */
	public int setCurrentStatus(int status) {
		// For example, going from STARTSERVICE to STARTSEND raises the flag, while STARTSEND to
		// STARTSEND leaves it as it was.
		if (currentstatus != status) {
			statusischange = true;
		}
		currentstatus = status;
		return currentstatus;
	}
	
	/**
	 * 讀取目前的連接狀態
	 * 
	 * @param none
	 * @return int 現在的狀態
	 */
	public int getCurrentStatus() {
		return currentstatus;
	}
	
	/**
	 * 使用旗標通知,狀態改變事件(服務可能已經先回應)
	 * 
	 * @param remaintime 等待時間
	 * 
	 * @return boolean true 表示狀態爲觸發狀況
	 */
	synchronized public boolean getCurrentStatusChangeEvent(long remaintime) {
		try {
			try {
				// Waits up to remaintime milliseconds on this object's monitor; 0 waits until
				// notified.
				this.wait(remaintime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Throwable t) {
		}
		if (statusischange) {
			statusischange = false;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 通知上層的應用，狀態已經改變
	 * 因使用旗標通知狀態改變時間，所以此函數已不使用
	 * @return int 
	 * 			0:無錯誤
	 */
	public int appriseevent() {
		return 0;
	}
	/**
	 * senddata:送字串munber資料 
	 * @param src 傳送資料
	 * @return int
	 * 		  -1:寫出失敗
	 * 		  0:成功
	 */
	public int senddata(String src) {
		return senddata(src.getBytes());
	}
	/**
	 * senddata：送byte munber資料out
	 * @param src 傳送資料
	 * @return -1 寫出失敗
	 * 			0 成功
	 */
	public int senddata(byte[] src) {
		// Refuses to write when closed, or before connect has opened the stream.
		if (currentstatus == this.STOPSERVICE || socketOut == null)
			return -1;
		// Marks STARTSEND before writing, so the change flag is raised even if the write then
		// fails.
		startSend = new java.util.Date().getTime();
		setCurrentStatus(STARTSEND);
		try {
			socketOut.write(src);
			socketOut.flush();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * 主控者要求關閉Socket
	 * @return int:
	 * 		0:完成(Socket已關閉時不再關閉)
	 */
	public int close() {
		// Repeated calls return at once, so clientclose runs once per session.
		if (currentstatus == STOPSERVICE)
			return 0;
		currentstatus = STOPSERVICE;
		setCurrentStatus(STOPSERVICE);
		try {
			if (socketIn != null) {
				socketIn.close();
			}
			if (socketOut != null) {
				socketOut.close();
			}
			if (theSocket != null) {
				theSocket.close();
			}
		} catch (IOException e) {
		} finally {
			// Cleared even if a close threw, so the next connect opens a fresh socket.
			theSocket = null;
			socketIn = null;
			socketOut = null;
		}
		if (owner != null) {
			owner.clientclose();
		}
		return 0;
	}
	
	/** 接收資料會送達目前的應用函數
	 * @param source 接到的資料內容
	 * @return int
	 * 			1:資料為null，已關閉連線
	 * 			0:成功送出
	 */
	public int dataarrival(byte[] source) {
		setCurrentStatus(SocketClient.STARTFINISH);
		// Null means end of stream: the client closes and 1 is returned, which SocketReader uses
		// to stop.
		if (source == null) {
			close();
			return 1;
		} else {
			if (owner != null) {
				owner.arrive(source);	
			} else {
				String line = new String(source);
				System.out.println(line + ":: TTTTTT");
			}
		}
		return 0;
	}
	
	/**
	 * Socket 連線
	 * 
	 * @param void
	 * @return int
	 * 		-2:無法連線
	 * 		 0:成功連線
	 * 		-1:主機名稱錯誤
	 */
	public int connect() {
		// A socket passed to the constructor is used as it is; a new one is opened only when
		// theSocket is null.
		if (theSocket == null) {
			while (true) {
				try {
					theSocket = new Socket(this.host, this.port);
					theSocket.setTcpNoDelay(false);
					break;
				} catch (UnknownHostException e) {
					System.err.println("host = " + this.host);
					System.err.println("port = " + this.port);
					// Outside SINGLE mode, the 50-second pause before returning -1 sets the pace
					// of run's retry loop.
					if (connectmode != SINGLE) {
						try {
							sleep(50*1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					return -1;
				} catch (IOException e) {
					System.err.println("host = " + this.host);
					System.err.println("port = " + this.port);
					e.printStackTrace();
					// SINGLE gives up with -2; other modes sleep 50 seconds and retry, so connect
					// blocks until it succeeds.
					if (connectmode == SINGLE) {
						return -2;
					} else {
						try {
							sleep(50*1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
		if (theSocket != null) {
			try {
				theSocket.setSoTimeout(apprisetime);
				socketIn = theSocket.getInputStream();
				socketOut = theSocket.getOutputStream();
				if (owner != null) {
					owner.clientopen();
				}
			} catch (SocketException e) {
				return -1;
			} catch (IOException e) {
				return -2;
			}
			currentstatus = STARTSERVICE;
		}
		return 0;
	}
	
	/**
	 * Socket 動作
	 * 等待接收對方資料，接收完成，必需把資料送回讓主程式使用
	 * 如狀態為要求close，或是讀取資料錯誤，便直接中止
	 * 並把連線Socket關閉。
	 * @param void
	 * @return void
	 */

	public void action() {
		int bsz = 0;
		boolean isclose = false;
		byte[] linebuf =null;
		BufferedInputStream reader = new BufferedInputStream(socketIn);
		while (true) {
			int f = -1;
			linebuf = null;
			try {
				// 讀取資料，把整行資料讀出來
				linebuf = SocketTool.readBuffer(reader);
				if (linebuf != null) {
					dataarrival(linebuf);
				} else {
					isclose = true;
				}
			} catch(InterruptedIOException e){
				 // 讀取逾時，送出4 byte的0
				 byte[] ret = new byte[4];
				 ret[0] = 0;
				 ret[1] = 0;
				 ret[2] = 0;
				 ret[3] = 0;
				 // The owner's arrive therefore also runs once per apprisetime milliseconds of
				 // silence, with these four bytes as its data.
				 dataarrival(ret);
			} catch (IOException e) {
				isclose = true;
			}finally {
				// Runs after every read: closes on end of stream or error, then returns once
				// status is STOPSERVICE, whether the close just above set it or another thread's
				// close did.
				if (isclose)
					close();
				switch (currentstatus) {
				case STOPSERVICE:
					close();
					return;
				default:
				}
			}
		}// end while
		
	}

	public void setConnectMode(int mode) {
		connectmode = mode;
	}

	/**
	 * Since close clears theSocket, each later pass outside SINGLE mode opens a new connection to
	 * the same host and port.
	 */
	public void run() {
		while (currentstatus != STOPTHREAD) {
			//更新現在狀態event
			setCurrentStatus(SocketClient.STARTSERVICE);
			if(connect()==0){
				action();
			}
			if (connectmode == SINGLE) {
				currentstatus = STOPTHREAD;
				break;
			}
		}
	}

	/**
	 * Demo: a SINGLE-mode client to local port 1004 sends the message decoded by
	 * StringTool.hexStrToByte and then closes.
	 */
	public static void main(String args[]) {
		SocketClient skt = new SocketClient("127.0.0.1", 1004);
		skt.setConnectMode(SocketClient.SINGLE);
		skt.start();
		String msg="020080600822810002003020058020C000040000000000000001000000010022082200324938170100038108D101210118037141303030303030303230303038323230313838383030303100063030303030310302";
		byte[] bmsg= StringTool.hexStrToByte(msg);
		skt.senddata(bmsg);
		skt.close();
	}
}
