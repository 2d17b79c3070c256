/*
 * Downloads files over FTP with Apache Commons Net through one FTPClient held per instance.
 * connect opens the socket and logs in, and dataType chooses ASCII or binary transfer. download
 * writes a remote file to local disk, and disconnect ends the session. All of them run on the same
 * client, so connect must come first, and none of them throws.
 */
package com.ralnerel.common.socket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP 下載; 各方法成功傳回 0, 失敗傳回 -1
 */
public class FTPHandler {
	private FTPClient ftp = new FTPClient();

	public FTPHandler() {
	}

	public int connect(String host, String port, String user, String pass) {
		try {
			ftp.connect(host, Integer.parseInt(port.trim()));
			// Login is tried only when the server's greeting is a positive completion. Either
			// failure closes the socket before -1 is returned.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, pass)) {
				disconnect(true);
				return -1;
			}
			ftp.enterLocalPassiveMode();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	//0: ASCII, 1: binary
	public int dataType(int type) {
		try {
			// Any type other than 1 selects ASCII.
			return ftp.setFileType(type == 1 ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE) ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public int download(String localDir, String localFile, String remotePath, String remoteFile) {
		File file = new File(localDir, localFile);
		//失敗時不留下本地檔 (含未連線), 呼叫端不會讀到前次的檔案
		if (!ftp.isConnected()) {
			file.delete();
			return -1;
		}
		// Joins path and name with exactly one slash: "in" or "in/" with "a.txt" both give
		// "in/a.txt". A null or empty path uses the name alone.
		String remote = (remotePath == null || remotePath.equals("")) ? remoteFile
				: (remotePath.endsWith("/") ? remotePath : remotePath + "/") + remoteFile;
		try {
			OutputStream out = new FileOutputStream(file);
			boolean ok;
			try {
				ok = ftp.retrieveFile(remote, out);
			} finally {
				out.close();
			}
			if (!ok)
				file.delete();
			return ok ? 0 : -1;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return -1;
		}
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	public int disconnect(boolean logout) {
		try {
			// logout is sent only on request and only while connected; disconnect runs either way.
			if (logout && ftp.isConnected())
				ftp.logout();
			ftp.disconnect();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
