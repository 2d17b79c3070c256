/*
 * Thread that reads whatever bytes are available from a stream and hands each chunk to a
 * SocketClient's dataarrival, stopping when that call reports end of stream.
 */
package com.ralnerel.common.socket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 利用InputStream 串流讀取繼承Thread function，
 * 把資料送到SocketClient.dataarrival函數
 */
public class SocketReader extends Thread{
    private BufferedInputStream reader=null;
    private SocketClient datapool=null;
    public boolean isclose=false;
    private SocketReader(){
    }
    public SocketReader(SocketClient sc,InputStream reader){
        this.reader=new BufferedInputStream(reader);
        datapool=sc;
    }
    public void run(){
        String line=null;
        isclose=false;
        while(true){
        	byte[] linebuf =null;
            try {
                int bsz=0;
                // 先讀一個byte，再讀出其餘可用的資料
                int f=reader.read();
                // With 9 more bytes waiting, the chunk is 10 bytes long; a chunk is whatever has
                // arrived so far, not a framed message.
                if(f!=-1){
                    bsz=reader.available();
                    linebuf=new byte[bsz+1];
                    linebuf[0]= (byte) f ;
                }
                if (bsz>0) {
                	bsz = reader.read(linebuf, 1 , bsz);
                	line = new String(linebuf);
                }
                // At end of stream linebuf stays null, so dataarrival closes the client and
                // returns 1.
                if(datapool.dataarrival(linebuf) == 1){
                	close();
                	return ;
                }
            }catch(InterruptedIOException e){     
            }catch(IOException e){
            	isclose=true;
            }finally{
                // close acts only after an IOException has set isclose; a read timeout just loops
                // again.
                close();
            }
        }
    }
    private void close(){
        if (isclose==true) if(reader!=null){
            try {
                reader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }finally{
                reader=null;
                datapool.close();
            }
        }
    }
}
