/*
 * Starts an adb server on one private port and relays loopback connections on a second port to it.
 * The constructor picks both ports, `startProxy` launches the server through `ClientAgent`,
 * records its port in a configure file and starts an accept thread. That thread pairs each
 * accepted client with a fresh adb connection, and two relay threads copy bytes, one per
 * direction. `mSockets` is shared under its own lock by the relay threads and `exitAdbProxy`,
 * which closes the listener and every relayed socket, kills the server and empties the stored
 * port.
 */
package com.meldebex.helper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

// Runs the adb server on a private port and relays the adb clients that connect to the proxy port to it
public class AdbProxy {
	private int mAdbPort;
	private int mProxyPort;
	private ServerSocket mProxyServer = null;
	private ArrayList<Socket> mSockets = new ArrayList<Socket>();
	public boolean mStarted = false;
	
	public AdbProxy() {
		// Both sockets are open at once, so the two ports differ, and both close at the end of the
		// try so they can be bound later; on failure both ports stay 0.
		try (ServerSocket adb = new ServerSocket(0); ServerSocket proxy = new ServerSocket(0)) {
			mAdbPort = adb.getLocalPort();
			mProxyPort = proxy.getLocalPort();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getProxyPort() {
		return mProxyPort;
	}
	
	public int getAdbPort() {
		return mAdbPort;
	}
	
	public boolean startProxy() {
		String[] adbCmd = {"-P",String.valueOf(mAdbPort),"start-server"};
		ClientAgent.runAdbCmdNoProxy(adbCmd);
		saveLastAdbPort(String.valueOf(mAdbPort));
		try {
			// A single connect confirms the adb server is accepting before the proxy listens; if
			// it is not, this returns false without a listener.
			new Socket(InetAddress.getLoopbackAddress(), mAdbPort).close();
			mProxyServer = new ServerSocket(mProxyPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		final ServerSocket proxyServer = mProxyServer;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// `exitAdbProxy` closing the server makes `accept` throw, which is swallowed, and
				// this test then ends the loop.
				while(!proxyServer.isClosed()) {
					try {
						Socket client = proxyServer.accept();
						try {
							Socket adb = new Socket(InetAddress.getLoopbackAddress(), mAdbPort);
							// Each relay registers its source socket, so the two calls put both
							// the client and adb sockets into `mSockets`.
							relay(client, adb);
							relay(adb, client);
						} catch (IOException e) {
							// If the adb server refuses, only this client is dropped and accepting
							// continues.
							client.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}).start();
		mStarted = true;
		return true;
	}
	
	// Copies bytes from one socket to the other until either side closes, then closes both
	private void relay(final Socket from, final Socket to) {
		synchronized(mSockets) {
			mSockets.add(from);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// `transferTo` blocks until EOF or an error on either side.
					from.getInputStream().transferTo(to.getOutputStream());
				} catch (IOException e) {
				}
				synchronized(mSockets) {
					mSockets.remove(from);
					mSockets.remove(to);
				}
				// Closing both sockets makes the opposite relay's blocked read fail, so that
				// thread ends too.
				try {
					from.close();
					to.close();
				} catch (IOException e) {
				}
			}
		}).start();
	}
	
	public void exitAdbProxy() {
		try {
			if(mProxyServer != null) {
				mProxyServer.close();
			}
			// Iterating under the lock keeps relay threads from changing the list mid-loop;
			// closing each socket ends its relay thread.
			synchronized(mSockets) {
				for (Socket socket : mSockets) {
					socket.close();
				}
				mSockets.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] adbCmd = {"-P",String.valueOf(mAdbPort),"kill-server"};
		ClientAgent.runAdbCmdNoProxy(adbCmd);
		// The empty string records that no adb server is left on a stored port.
		saveLastAdbPort("");
		mStarted = false;
	}
	
	public static void saveLastAdbPort(String port) {
		File file = new File(Server.getConfigurePath("last_adb_port.txt"));
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), port.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getLastAdbPort() {
		return Server.readFileContent(Server.getConfigurePath("last_adb_port.txt"), null);
	}
}
