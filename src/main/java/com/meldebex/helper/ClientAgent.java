/*
 * Serves one client connection, with all messages sent as serialized String objects. attachSocket
 * opens the object output stream and starts a handler thread that reads messages, passes notices
 * (open:, focus, openPrj:) to static Server methods and answers each known "rpc:" request with an
 * "rpc_ret:" string. The adb command, last adb port and AdbProxy are static, so every agent shares
 * them. shake writes "shake" and waits on a latch that the handler thread releases when
 * "shake_ack" arrives. The read loop ends on "exit", a null object or an IOException, and each of
 * these removes the agent through Server.closeClient.
 */
package com.meldebex.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ClientAgent{
	/**
	 * Server closes this socket and checks isClosed on it to find dead agents.
	 */
	Socket mClient = null;
	/**
	 * The handler thread writes replies here, shake writes pings and Server writes notices to
	 * other agents.
	 */
	public ObjectOutputStream mOutputStream = null;
	public InputStream mInputStream = null;
	/**
	 * Guards shakeOk and countDownLatch, which shake and the handler's shake_ack branch share.
	 */
	Object mLock = new Object();
	/**
	 * Null until an "openPrj:" message arrives; Server.checkPrjOpened and getOpenedPrjs read it.
	 */
	String mPrjName = null;
	
	/**
	 * Created lazily by the first init_adb_proxy or start_adb_proxy request from any agent, and
	 * stopped by Server.handlerExit once no clients remain.
	 */
	public static AdbProxy mAdbProxy = null;
	/**
	 * Used as argument zero by runAdbCmdNoProxy and replaced by an "adb_path:" request.
	 */
	static String mAdbCommand = "adb";
	public static String mLastAdbPort = null;
	Thread mHandlerThread = null;
	
	public void attachSocket(Socket client) {
		mClient = client;
		try {
			mOutputStream = new ObjectOutputStream(client.getOutputStream());
			mInputStream = client.getInputStream();
			// Only the output stream is built here, because an ObjectInputStream constructor
			// blocks until it reads the peer's stream header.
			mHandlerThread = new Thread(new ClientHandler(mInputStream));
			mHandlerThread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	CountDownLatch countDownLatch = null;
	boolean shakeOk = false;
	
	class ClientHandler implements Runnable {
		private InputStream inputStream;
		private ObjectInputStream mObjectInputStream = null;
		
		public ClientHandler(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		
		@Override
		public void run() {
			try {
				// Only java.lang.String may be resolved, and proxy classes are refused; the
				// InvalidClassException thrown is an IOException, so it ends the loop through the
				// IOException handler.
				mObjectInputStream = new ObjectInputStream(inputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if(!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in message stream");
					}
				};
				String readLine = null;
				while((readLine = (String)mObjectInputStream.readObject()) != null ) {
					if(readLine.equals("exit") || readLine.equals("rpc:exit")) {
					    // The reply is written before closeClient closes the socket; after the
					    // break, the cleanup below runs and calls closeClient again.
					    mOutputStream.writeObject("rpc_ret:ok");
						Server.closeClient(ClientAgent.this, true);
						break;
					}
					System.out.println(readLine);
					if(readLine.startsWith("open:")) {
						Server.notifyOpenFile(readLine, ClientAgent.this);
						continue;
					}
					if(readLine.startsWith("focus")) {
						Server.focusClient(ClientAgent.this);
						continue;
					}
					if(readLine.startsWith("openPrj:")) {
						// For example, "openPrj:demo" stores "demo".
						mPrjName = readLine.substring("openPrj:".length());
						Server.notifyPrjOpen(mPrjName,ClientAgent.this);
						continue;
					}
					
					// An rpc request that matches no branch gets no reply.
					if(readLine.startsWith("rpc:")) {
						readLine = readLine.substring("rpc:".length());
						
						if(readLine.startsWith("isPrjOpened:")) {
							readLine = readLine.substring("isPrjOpened:".length());
							// For example, "rpc:isPrjOpened:demo" gets "rpc_ret:true" if any
							// agent, this one included, has opened "demo".
							mOutputStream.writeObject("rpc_ret:" + Server.checkPrjOpened(readLine));
							continue;
						}
						
						if(readLine.startsWith("getOpenedPrjs:")) {
							mOutputStream.writeObject("rpc_ret:" + Server.getOpenedPrjs());
							continue;
						}
						
						if(readLine.startsWith("updateState:")) {
							// This shakes every other live agent. The shake of this agent returns
							// true at once because it runs on this agent's own handler thread.
							Server.closeClient(null, false);
							mOutputStream.writeObject("rpc_ret:true");
							continue;
						}
						
						if(readLine.startsWith("init_adb_proxy:")) {
							// The reply is "inited,<proxyPort>,<adbPort>" for a new proxy or
							// "running,..." for an existing one; neither branch starts the proxy.
							if(mAdbProxy == null) {
								mAdbProxy = new AdbProxy();
								mOutputStream.writeObject("rpc_ret:" +
								                          "inited," + mAdbProxy.getProxyPort() + 
								                          "," + mAdbProxy.getAdbPort());
							}else {
								mOutputStream.writeObject("rpc_ret:" +
								                          "running," + mAdbProxy.getProxyPort() + 
								                          "," + mAdbProxy.getAdbPort());
							}
							continue;
						}
						
						if(readLine.startsWith("start_adb_proxy:")) {
							if(mAdbProxy == null) {
								mAdbProxy = new AdbProxy();
							}
							if(!mAdbProxy.mStarted) {
								if(mAdbProxy.startProxy()) {
									mOutputStream.writeObject("rpc_ret:ok");
								}else {
									mOutputStream.writeObject("rpc_ret:fail");
								}
							}else {
								mOutputStream.writeObject("rpc_ret:ok");
							}
							continue;
						}
						
						if(readLine.startsWith("exit_adb_proxy:")) {
							// Only one other live agent is told, through notifyAdbProxyExit.
							if(mAdbProxy != null) {
								mAdbProxy.exitAdbProxy();
								Server.notifyAdbProxyExit(ClientAgent.this);
							}
							mOutputStream.writeObject("rpc_ret:ok");
							continue;
						}
						
						if(readLine.startsWith("adb_path:")) {
							// Everything after the prefix becomes the program, so the kill-server
							// below already runs with the new command.
							mAdbCommand = readLine.substring("adb_path:".length());
							// Stop the adb server left running on the previously saved port
							if(mLastAdbPort != null && !mLastAdbPort.isEmpty()) {
								String[] adbCmd = {"-P",mLastAdbPort,"kill-server"};
								runAdbCmdNoProxy(adbCmd);
								mLastAdbPort = null;
								AdbProxy.saveLastAdbPort("");
							}
							mOutputStream.writeObject("rpc_ret:ok");
							continue;
						}
					}
					
					if(readLine.equals("shake_ack")) {
						// Setting the flag before countDown under mLock means shake sees true once
						// its wait ends.
						synchronized(mLock) {
							shakeOk = true;
							countDownLatch.countDown();
						}
					}
				}
				Server.closeClient(ClientAgent.this, true);
				inputStream.close();
				mClient.shutdownInput();
				mClient.shutdownOutput();
				mClient.close();
			} catch (IOException e) {
				// This also handles a class that resolveClass refused.
				Server.closeClient(ClientAgent.this, true);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The arguments are placed after mAdbCommand; for example, {"-P","5037","kill-server"} runs
	 * "adb -P 5037 kill-server". Standard output is echoed until end of stream, then the process
	 * is destroyed; exceptions are only printed.
	 */
	public static void runAdbCmdNoProxy(String[] cmdParas) {
		ArrayList<String> cmdList = new ArrayList<String>();
		cmdList.add(mAdbCommand);
		for(String item : cmdParas) {
			cmdList.add(item);
		}
		
		Process process = null;
		InputStream is = null;
        BufferedReader reader = null;
		try {
			process = Runtime.getRuntime().exec(cmdList.toArray(new String[0]));

            is = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(is != null) {
					is.close();
				}
				if(reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(process != null) {
				process.destroy();
				process = null;
			}
		}
	}
	
	// Sends "shake" and waits up to 3 seconds for the client's "shake_ack"
	public boolean shake() {
		// A client whose own thread shakes (rpc:updateState:) or waits for the lock has just spoken, and its shake_ack could not be read in time
		if(Thread.currentThread() == mHandlerThread || mHandlerThread.getState() == Thread.State.BLOCKED) {
			return true;
		}
		synchronized(mLock) {
			try {
				shakeOk = false;
				// A fresh latch is made before "shake" is written, so the matching shake_ack
				// counts down this latch.
				countDownLatch = new CountDownLatch(1);
				mOutputStream.writeObject("shake");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// This returns early on countDown; after a timeout, or after a failed write, shakeOk
			// stays false and the method reports false.
			countDownLatch.await(3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return shakeOk;
	}
	
	private void sendToClient(String command) {
		try {
			mOutputStream.writeObject(command);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
