// Stand-in for the IDE, the one host that is not here. It connects to the helper on 127.0.0.1,
// writes each line of standard input as one serialized String, prints each String it receives,
// answers "shake" with "shake_ack" as a live IDE does and ends when the helper closes the connection.
// Run: java stubs/IdeClient.java <port>
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IdeClient {
	public static final String CLOSED = new String("(connection closed)");
	private ObjectOutputStream mOutputStream;
	private LinkedBlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();
	
	public IdeClient(int port) throws IOException {
		final Socket socket = new Socket("127.0.0.1", port);
		mOutputStream = new ObjectOutputStream(socket.getOutputStream());
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream());
					while(true) {
						String message = (String)inputStream.readObject();
						if(message.equals("shake")) {
							send("shake_ack");
						}
						mReceived.add(message);
					}
				} catch (IOException | ClassNotFoundException e) {
					mReceived.add(CLOSED);
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}
	
	public synchronized void send(String message) throws IOException {
		mOutputStream.writeObject(message);
		mOutputStream.flush();
	}
	
	// The next String from the helper, CLOSED once the helper has closed the connection, null after millis
	public String next(long millis) throws InterruptedException {
		return mReceived.poll(millis, TimeUnit.MILLISECONDS);
	}
	
	public static void main(String[] args) throws Exception {
		final IdeClient client = new IdeClient(Integer.parseInt(args[0]));
		Thread input = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while((line = reader.readLine()) != null) {
						client.send(line);
					}
				} catch (IOException e) {
				}
			}
		});
		input.setDaemon(true);
		input.start();
		String message;
		while((message = client.next(Long.MAX_VALUE)) != CLOSED) {
			System.out.println(message);
		}
	}
}
