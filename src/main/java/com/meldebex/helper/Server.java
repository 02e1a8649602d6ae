/*
 * Runs a helper process on the loopback address that keeps a list of client agents, with the most
 * recently connected or focused agent first. Each accepted connection first prunes dead agents by
 * shaking them, then the new agent is added at the front and told the client count. After the
 * first connection, a Swing timer repeats the pruning with autoClose set, so the process stops the
 * adb proxy and exits once no client is left. Agent handler threads call the static methods to
 * pass notices to other agents and to answer project queries, with the static mLock guarding the
 * list and notice writes.
 */
package com.meldebex.helper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Timer;

public class Server {
	private int port;
	/**
	 * notifyOpenFile and notifyAdbProxyExit depend on this order: they reach the first live agent
	 * other than the sender.
	 */
	public static LinkedList<ClientAgent> clients;
	public static ServerSocket server;
	final static int MELDEBEX_DEFAULT_PORT = 52300;
	static Object mLock = new Object();
	public static void main(String[] args) throws IOException {
		new Server().run();
	}
	
	public Server() {
		int port = MELDEBEX_DEFAULT_PORT;
		// The port may be overridden by ../configure/helper_port.txt next to the jar
		String path = getConfigurePath("helper_port.txt");
		if((new File(path)).exists()) {
			// A file holding " 52400\n" trims to 52400. If the read fails, null becomes "null" and
			// fails to parse, and the default port stays.
			String number = readFileContent(path,null);
			try {
				port = Integer.valueOf(String.valueOf(number).trim());
			}catch(NumberFormatException e) {
				;
			}
		}
		this.port = port;
		clients = new LinkedList<ClientAgent>();
		// Loaded here so a later "adb_path:" request can kill the adb server on that port.
		ClientAgent.mLastAdbPort = AdbProxy.getLastAdbPort();
	}

	// Path of a file in the configure folder found through .. from the folder that holds the jar
	static String getConfigurePath(String fileName) {
		// For a jar at /x/lib/h.jar this gives /x/lib/../configure/<fileName>; URL decoding turns
		// %20 into a space.
		String path = Server.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = new File(path).getParent();
		path = path + File.separator + ".." + File.separator + "configure" + File.separator + fileName;
		try {
			path = URLDecoder.decode(path,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return path;
	}

	/**
	 * Returns "" when the file is missing and null when reading fails.
	 */
	public static String readFileContent(String path, String encode) {
		if(!(new File(path)).exists()) {
			return "";
		}
        CharSequence inputStr = readFile(path,encode);
        if(inputStr == null) {
            return null;
        }
        return inputStr.toString();
    }

    private static CharSequence readFile(String file, String encode) {  
        try (FileInputStream fin = new FileInputStream(file)) {  
            FileChannel ch = fin.getChannel();  
            // The whole file is mapped read-only; a null encode means the platform default
            // charset.
            ByteBuffer buffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());  
            if(encode == null) {
                return Charset.defaultCharset().decode(buffer);
            }
            else {
                return Charset.forName(encode).decode(buffer);
            }
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {
            e.printStackTrace();  
        }  
        return null;  
  }
	
	
	public void run() {
		try {
			// Bound to the loopback address with a backlog of 50; if binding fails, the process
			// exits.
			server = new ServerSocket(this.port, 50, InetAddress.getLoopbackAddress()) {
				 @Override
				 protected void finalize() throws IOException {
				     this.close();
				 }
			};
		} catch (IOException e1) {
			System.err.println("Fail to start MeldeBexHelper");
			System.exit(0);
			return;
		}
		
		System.out.println("MeldeBexHelper run on Port:" + this.port);
		
		Socket client = null;
		boolean bClientTimer = false;
		while (true) {
			try {
				client = server.accept();
				synchronized(mLock) {
					// autoClose is false because the list may be empty before the new agent is
					// added, and exiting then would drop the new client.
					closeClient(null,false);
					System.out.println("Connection established with client: " + client.getInetAddress().getHostAddress() + 
							InetAddress.getLocalHost().getHostAddress());
					ClientAgent clientAgent = createClient(client);
					clients.add(0,clientAgent);
					// The count includes the new agent, for example "connected:2" when one earlier
					// agent survived the shake.
					sendToClient(clientAgent.mOutputStream,"connected:" + clients.size());
					if(!bClientTimer) {
						clientCheckTimer();
						bClientTimer = true;
					}
				}
			} catch (IOException e) {
				break;
			}
		}
	}
	
	// Every 30 seconds drops dead clients and exits when none remain
	public void clientCheckTimer() {
		// Swing's Timer fires on the event dispatch thread, so each sweep takes mLock there.
		Timer clientTimer = new Timer(30000,new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				synchronized(mLock) {
					closeClient(null,true);
				}
			}
		});
		clientTimer.setRepeats(true);
		clientTimer.start();
	}
	
	/**
	 * A given client has its socket closed and is removed. The sweep then drops agents with closed
	 * sockets; with a null client it also shakes each open agent and closes any that do not
	 * answer, holding mLock up to 3 seconds for each. With autoClose set, handlerExit runs before
	 * and after the sweep.
	 */
	public static void closeClient(ClientAgent client,boolean autoClose) {
		if(client != null) {
			try {
				client.mClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronized(mLock) {
				clients.remove(client);
			}
		}
		
		if(autoClose) {
			handlerExit();
		}
		
		ArrayList<ClientAgent> closedClients = new ArrayList<ClientAgent>();
		synchronized(mLock) {
			for (ClientAgent clientAgent : clients) {
				Socket check = clientAgent.mClient;
				if(check.isClosed()) {
					closedClients.add(clientAgent);
				}
				else {
					if (client == null && !clientAgent.shake()) {
						try {
							check.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						closedClients.add(clientAgent);
					}
				}
				
			}
			clients.removeAll(closedClients);
		}
		
		if(autoClose) {
			handlerExit();
		}
	}
	
	static void handlerExit() {
		// With no clients left, this stops the adb proxy, closes the listener and ends the
		// process; the exit is skipped only if close throws.
		if (clients.size() <= 0) {
            if (ClientAgent.mAdbProxy != null) {
            	ClientAgent.mAdbProxy.exitAdbProxy();
            }
			try {
				server.close();
				System.exit(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	ClientAgent createClient(Socket client) {
		ClientAgent clientAgent = new ClientAgent();
		clientAgent.attachSocket(client);
		return clientAgent;
	}
	
	private static void sendToClient(ObjectOutputStream outputStream,String command) {
		synchronized(mLock) {
			try {
				// mLock is reentrant, so callers already holding it do not block here; the flush
				// sends the message at once.
				outputStream.writeObject(command);
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The whole "open:..." line goes unchanged to one agent: the first live one in list order that
	 * is not the sender. Nothing is sent when there is none.
	 */
	public static void notifyOpenFile(String fileName,ClientAgent sender) {
		
		synchronized(mLock) {
			for (ClientAgent clientAgent : clients) {
				Socket client = clientAgent.mClient;
				if(client.isClosed()) {
					continue;
				}
				if(clientAgent != sender) {
					sendToClient(clientAgent.mOutputStream,fileName);
					break;
				}
			}
		}
		
	}
	
	public static void notifyAdbProxyExit(ClientAgent sender) {
		synchronized(mLock) {
			for (ClientAgent clientAgent : clients) {
				Socket client = clientAgent.mClient;
				if(client.isClosed()) {
					continue;
				}
				
				if(clientAgent != sender) {
					sendToClient(clientAgent.mOutputStream,"adbProxyExit");
					break;
				}
			}
		}
	}
	
	/**
	 * Unlike the file notice, this reaches every live agent except the sender.
	 */
	public static void notifyPrjOpen(String prjName,ClientAgent sender) {
		synchronized(mLock) {
			for (ClientAgent clientAgent : clients) {
				Socket client = clientAgent.mClient;
				if(client.isClosed()) {
					continue;
				}
				if(clientAgent != sender) {
					sendToClient(clientAgent.mOutputStream, "prjOpened:" + prjName);
				}
			}
		}
	}
	
	/**
	 * For example, [A,B,C] with C focused becomes [C,A,B]; nothing changes with one client or when
	 * the agent is already first.
	 */
	public static void focusClient(ClientAgent clientAgent) {
		synchronized(mLock) {
			if(clients.size() <= 1) {
				return;
			}
			if(clients.get(0) == clientAgent) {
				return;
			}
			clients.remove(clientAgent);
			clients.add(0,clientAgent);
		}
	}
	
	/**
	 * Returns text rather than a boolean because the caller appends it to an "rpc_ret:" reply.
	 */
	public static String checkPrjOpened(String prjName) {
		synchronized(mLock) {
			for (ClientAgent clientAgent : clients) {
				if(clientAgent.mPrjName != null && clientAgent.mPrjName.equals(prjName)) {
					return "true";
				}
			}
		}
		return "false";
	}
	
	/**
	 * Each name is followed by a newline, as in "a\nb\n"; the result is empty when no project is
	 * open.
	 */
	public static String getOpenedPrjs() {
		StringBuilder stringBuilder = new StringBuilder();
		synchronized(mLock) {
			for (ClientAgent clientAgent : clients) {
				if(clientAgent.mPrjName != null) {
					stringBuilder.append(clientAgent.mPrjName).append("\n");
				}
			}
		}
		return stringBuilder.toString();
	}
}
