/*
 * Tests the helper by launching its `Server` main as a separate JVM from a per-test temp folder,
 * then speaking to it over loopback sockets. Each test first calls `start`, which copies the
 * compiled classes, writes the port file, launches the process and waits for its startup banner.
 * Most tests then act through `IdeClient` connections, and `read` filters out heartbeat shakes.
 * Raw sockets that never answer a shake check how silent clients are dropped. `stop` kills the
 * process and any adb servers whose ports a test recorded.
 */
package com.meldebex.helper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.IdeClient;

// Each test starts the helper as its users do: its own main in its own process, from a folder laid out
// as lib/ holding the classes beside configure/helper_port.txt with a free port.
class HelperTest {
	@TempDir
	Path dir;
	Process helper;
	int port;
	/**
	 * Filled by adb tests because, as one test shows, an adb server keeps running after the helper
	 * is killed.
	 */
	ArrayList<String> adbPorts = new ArrayList<String>();

	@AfterEach
	void stop() throws Exception {
		// `waitFor` makes sure the helper is gone before its adb servers are killed.
		helper.destroyForcibly().waitFor();
		for (String adbPort : adbPorts) {
			run("adb", "-P", adbPort, "kill-server");
		}
	}

	void start() throws Exception {
		// The port is released when this socket closes, so the helper can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startOn(port);
		waitFor("out.txt", "MeldeBexHelper run on Port:" + port);
	}

	void startOn(int port) throws Exception {
		// Files.walk yields each directory before its contents, so copying a directory creates it
		// empty under lib/classes before its files arrive.
		Path classes = Path.of(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path lib = dir.resolve("lib/classes");
		// A second `startOn` in the same test reuses the copy already made.
		if (!Files.exists(lib)) {
			Files.createDirectories(dir.resolve("lib"));
			try (Stream<Path> files = Files.walk(classes)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, lib.resolve(classes.relativize(file).toString()));
				}
			}
		}
		Files.createDirectories(dir.resolve("configure"));
		Files.writeString(dir.resolve("configure/helper_port.txt"), String.valueOf(port));
		// Runs the same java as the tests; output goes to files so `waitFor` can poll them, and a
		// restart overwrites them.
		helper = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", lib.toString(), Server.class.getName())
				.redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
	}

	void waitFor(String file, String text) throws Exception {
		// Polls at most 100 times at 100 ms, about 10 seconds, before the final assert reports the
		// missing text.
		for (int i = 0; i < 100 && !Files.readString(dir.resolve(file)).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(dir.resolve(file)).contains(text), text);
	}

	// Connects a stand-in IDE client and checks its connected:count
	IdeClient connect(int count) throws Exception {
		IdeClient client = new IdeClient(port);
		assertEquals("connected:" + count, read(client, 10));
		return client;
	}

	// The next message other than shake, null when none comes within the seconds given
	static String read(IdeClient client, int seconds) throws Exception {
		String message;
		do {
			// With 0 seconds, `poll` returns at once, which suits checks made after other waits.
			message = client.next(seconds * 1000L);
		} while ("shake".equals(message));
		return message;
	}

	static String ask(IdeClient client, String message) throws Exception {
		client.send(message);
		return read(client, 10);
	}

	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before `waitFor` so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	@Test
	void startsOnConfiguredPortAndFailsWhenItIsTaken() throws Exception {
		start();
		Process first = helper;
		// The second helper takes the port already in use, so it must exit within 10 s and log its
		// failure.
		startOn(port);
		assertTrue(helper.waitFor(10, SECONDS));
		waitFor("err.txt", "Fail to start MeldeBexHelper");
		// `stop` kills only the process in `helper`, now the second one, so the first is killed
		// here.
		first.destroyForcibly();
	}

	@Test
	void connectAnswersTheClientCount() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2);
		// Opening no ObjectOutputStream, this socket never answers a shake; the 20 s timeout
		// bounds each read.
		try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), port)) {
			silent.setSoTimeout(20000);
			ObjectInputStream in = new ObjectInputStream(silent.getInputStream());
			assertEquals("connected:3", in.readObject());
			IdeClient c = new IdeClient(port);
			// While the next connect waits on the silent client's shake, a leaves and b waits with a message of its own
			assertEquals("shake", in.readObject());
			assertEquals("rpc_ret:ok", ask(a, "exit"));
			b.send("openPrj:alpha");
			// Count 2 means that both the silent client and a are gone, leaving b and c.
			assertEquals("connected:2", read(c, 10));
			assertEquals("prjOpened:alpha", read(c, 10));
		}
	}

	@Test
	void openReachesTheNewestOtherClientOnly() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2), c = connect(3);
		a.send("open:/src/Main.java");
		assertEquals("open:/src/Main.java", read(c, 10));
		// The one-second wait gives a misrouted open time to arrive.
		assertNull(read(b, 1));
		assertNull(read(a, 0));
	}

	@Test
	void focusedClientGetsTheNextOpen() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2), c = connect(3);
		b.send("focus");
		// The round trip ensures the focus message was handled before a sends its open.
		assertEquals("rpc_ret:false", ask(b, "rpc:isPrjOpened:alpha"));
		a.send("open:/src/Main.java");
		assertEquals("open:/src/Main.java", read(b, 10));
		assertNull(read(c, 1));
	}

	@Test
	void openPrjReachesEveryOtherClient() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2), c = connect(3);
		a.send("openPrj:alpha");
		assertEquals("prjOpened:alpha", read(b, 10));
		assertEquals("prjOpened:alpha", read(c, 10));
		assertNull(read(a, 1));
	}

	@Test
	void rpcTellsWhichProjectsAreOpen() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2);
		a.send("openPrj:alpha");
		assertEquals("prjOpened:alpha", read(b, 10));
		assertEquals("rpc_ret:true", ask(b, "rpc:isPrjOpened:alpha"));
		assertEquals("rpc_ret:false", ask(b, "rpc:isPrjOpened:beta"));
		b.send("openPrj:beta");
		// Projects come newest first, beta before alpha.
		assertEquals("rpc_ret:beta\nalpha\n", ask(b, "rpc:getOpenedPrjs:"));
	}

	@Test
	void updateStateDropsSilentClientsAndAnswersItsCaller() throws Exception {
		start();
		IdeClient caller = connect(1);
		try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), port)) {
			silent.setSoTimeout(20000);
			ObjectInputStream in = new ObjectInputStream(silent.getInputStream());
			assertEquals("connected:2", in.readObject());
			assertEquals("rpc_ret:true", ask(caller, "rpc:updateState:"));
			assertEquals("shake", in.readObject());
			// EOF shows the helper closed the silent connection after its unanswered shake.
			assertThrows(EOFException.class, in::readObject);
		}
		// The helper still answers after dropping the silent client.
		assertEquals("rpc_ret:false", ask(caller, "rpc:isPrjOpened:alpha"));
	}

	@Test
	void exitAnswersOkAndTheLastExitEndsTheHelper() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2);
		assertEquals("rpc_ret:ok", ask(a, "exit"));
		// a is cut off after its answer, while b keeps the helper alive until its own exit.
		assertEquals(IdeClient.CLOSED, read(a, 10));
		assertEquals("rpc_ret:ok", ask(b, "rpc:exit"));
		assertTrue(helper.waitFor(10, SECONDS));
	}

	@Test
	void heartbeatDropsAClientThatDoesNotAnswerShake() throws Exception {
		start();
		try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// 45 s leaves room for the heartbeat to send its shake and then drop the client.
			silent.setSoTimeout(45000);
			ObjectInputStream in = new ObjectInputStream(silent.getInputStream());
			assertEquals("connected:1", in.readObject());
			assertEquals("shake", in.readObject());
			assertThrows(EOFException.class, in::readObject);
		}
		// Dropping its only client ends the helper.
		assertTrue(helper.waitFor(10, SECONDS));
	}

	@Test
	void adbProxyStartsRelaysAndExits() throws Exception {
		start();
		IdeClient a = connect(1), b = connect(2);
		// The answer splits into status, proxy port and adb server port, as the later uses show.
		String[] ports = ask(a, "rpc:init_adb_proxy:").split(",");
		assertEquals("rpc_ret:inited", ports[0]);
		assertEquals("rpc_ret:running," + ports[1] + "," + ports[2], ask(a, "rpc:init_adb_proxy:"));
		adbPorts.add(ports[2]);
		assertEquals("rpc_ret:ok", ask(a, "rpc:start_adb_proxy:"));
		// The adb client reaches the server only through the proxy port.
		assertTrue(run("adb", "-P", ports[1], "devices").contains("List of devices attached"));
		assertEquals("rpc_ret:ok", ask(a, "rpc:exit_adb_proxy:"));
		assertEquals("adbProxyExit", read(b, 10));
		// Refusal shows the adb server was killed.
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(ports[2])));
		assertEquals("", Files.readString(dir.resolve("configure/last_adb_port.txt")));
	}

	@Test
	void adbPathKillsTheAdbServerAnEarlierRunLeft() throws Exception {
		start();
		IdeClient a = connect(1);
		String adbPort = ask(a, "rpc:init_adb_proxy:").split(",")[2];
		adbPorts.add(adbPort);
		assertEquals("rpc_ret:ok", ask(a, "rpc:start_adb_proxy:"));
		helper.destroyForcibly().waitFor();
		// The connect succeeding proves the adb server outlived the helper.
		new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(adbPort)).close();
		start();
		// The program that adb_path names is run, so the helper is reached through this machine's loopback alone
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port));
		// Setting the adb path kills the server left on the stored port, as the next two checks
		// show.
		assertEquals("rpc_ret:ok", ask(connect(1), "rpc:adb_path:adb"));
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(adbPort)));
		assertEquals("", Files.readString(dir.resolve("configure/last_adb_port.txt")));
	}

	@Test
	void startAdbProxyFailsWithoutAnAdbProgram() throws Exception {
		start();
		IdeClient a = connect(1);
		// This path names nothing in the temp folder, so no adb program can be run.
		assertEquals("rpc_ret:ok", ask(a, "rpc:adb_path:" + dir.resolve("no-adb")));
		assertEquals("rpc_ret:fail", ask(a, "rpc:start_adb_proxy:"));
	}
}
