/*
 * Runs a one-client SocketServer whose handler echoes each message in upper case, connects
 * SocketClients to it in turn, and checks that a connect to its port fails after close. Each
 * accepted socket goes to EchoServer.acceptSocket, which wraps it in a server-side SocketClient
 * fed by a SocketReader; a closing client calls closeSocketClient so the next one can be served.
 * Two smaller tests check how SocketTool.readBuffer sizes its read and how a reconnecting client
 * behaves on a host that cannot be resolved.
 */
package com.ralnerel.common.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.ralnerel.common.utilities.SocketTool;

/** SocketServer with one client at a time, server-side SocketClient and SocketReader, and a SocketClient on 127.0.0.1. */
public class SocketTest {

	/** The caller's server: each connection answers what it reads in upper case. */
	static class EchoServer implements SocketServerable {
		/**
		 * Set by the test after construction, since SocketServer needs this owner first; used by
		 * clientclose and close.
		 */
		SocketServer server;
		/**
		 * volatile so that the CLOSED set by close() is seen by other threads calling isclose().
		 */
		volatile int state = NONCLOSED;

		public void acceptSocket(Socket s) {
			SocketReceived echo = new SocketReceived() {
				// Assigned in start() before the reader thread begins, so arrive finds it set.
				SocketClient handler;

				public void arrive(byte[] msg) {
					// Upper-cases in the platform default charset and writes the result back on
					// the same socket.
					handler.senddata(new String(msg).toUpperCase().getBytes());
				}

				public void clientopen() {
				}

				public void clientclose() {
					server.closeSocketClient();
				}

				// Builds the handler around the accepted socket, then starts the reader on its
				// input stream; returning this makes creation and start one expression.
				// IOException is rethrown unchecked because acceptSocket declares none.
				SocketReceived start() {
					try {
						handler = new SocketClient(this, s);
						handler.connect();
						new SocketReader(handler, s.getInputStream()).start();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					return this;
				}
			}.start();
		}

		public int isclose() {
			return state;
		}

		public void close() {
			state = CLOSED;
			server.close();
		}
	}

	static class Receiver implements SocketReceived {
		/**
		 * Holds up to 10 messages; add throws IllegalStateException if more arrive unread.
		 */
		final BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(10);
		final CountDownLatch open = new CountDownLatch(1);

		public void arrive(byte[] msg) {
			got.add(msg);
		}

		public void clientopen() {
			open.countDown();
		}

		public void clientclose() {
		}
	}

	/**
	 * A port that was free a moment ago; the probe socket is closed before returning so the server
	 * can bind it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void clientsTakeTurnsAtAOneClientServer() throws Exception {
		int port = freePort();
		EchoServer owner = new EchoServer();
		owner.server = new SocketServer(owner, port, 1);
		owner.server.start();
		try {
			for (int round = 0; round < 2; round++) { // the second is served once the first has closed
				Receiver r = new Receiver();
				SocketClient client = null;
				// Tries up to 50 times, with a new client each time and 100 ms waits, until
				// clientopen fires.
				for (int i = 0; i < 50 && r.open.getCount() > 0; i++) {
					client = new SocketClient(r, "127.0.0.1", port, SocketClient.SINGLE);
					client.start();
					r.open.await(100, TimeUnit.MILLISECONDS);
				}
				// senddata must return 0, and the echo must arrive within 5 s.
				assertEquals(0, client.senddata("hello " + round));
				assertEquals("HELLO " + round, new String(r.got.poll(5, TimeUnit.SECONDS)));
				assertEquals(0, client.senddata(new byte[] { 'a' })); // a single byte is data too
				assertArrayEquals(new byte[] { 'A' }, r.got.poll(5, TimeUnit.SECONDS));
				// After close, the client thread must end within 5 s.
				client.close();
				client.join(5000);
				assertTrue(!client.isAlive());
			}
		} finally {
			owner.close();
		}
		// the listening socket is released once the server thread, woken from accept, has ended
		owner.server.join(5000);
		assertTrue(!owner.server.isAlive());
		// With the server thread gone, a fresh connect to the same port must return -2.
		assertEquals(-2, new SocketClient(new Receiver(), "127.0.0.1", port, SocketClient.SINGLE).connect());
	}

	@Test
	public void bytesArrivingWhileABufferIsReadWaitForTheNextRead() throws Exception {
		// available() reports 2 on its first call although 5 bytes are there, so readBuffer must
		// return only ab and leave cde for the next call.
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("abcde".getBytes())) {
			int calls;

			public synchronized int available() throws IOException {
				return calls++ == 0 ? 2 : super.available(); // "ab" was there when the buffer was sized
			}
		};
		assertArrayEquals("ab".getBytes(), SocketTool.readBuffer(in));
		assertArrayEquals("cde".getBytes(), SocketTool.readBuffer(in));
	}

	@Test
	public void reconnectingClientWaitsOnAnUnknownHostAndSendsNothingUnconnected() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// Counts every connect attempt made by the client's thread.
		SocketClient client = new SocketClient(new Receiver(), "no-such-host.invalid", 1) {
			public int connect() {
				tries.incrementAndGet();
				return super.connect();
			}
		};
		client.start();
		Thread.sleep(1000);
		// Within the first second only one attempt may have happened, so the wait between attempts
		// lasts longer than that.
		assertEquals(1, tries.get()); // the next try comes after the wait, as after a refused connect
		assertEquals(SocketClient.STARTSERVICE, client.getCurrentStatus());
		// Unconnected, senddata must return -1.
		assertEquals(-1, client.senddata("x"));
		// STOPTHREAD ends the loop and the interrupt cuts its wait short, so the thread must stop
		// within 5 s.
		client.setCurrentStatus(SocketClient.STOPTHREAD);
		client.interrupt();
		client.join(5000);
		assertTrue(!client.isAlive());
	}
}
