/*
 * Tests the launcher end to end by running Main in a child JVM whose user.home, server and JDK
 * mirror all point into this test, with a local HttpServer started before each test and stopped
 * after it. The server's /jdk/ path returns a zip holding a shell script at jdk11/bin/java that
 * records its working directory and arguments, and counts requests. The /clients/client.jar path
 * returns the client bytes with an optional Last-Modified header. Tests reassign these fields
 * between runs to change what the next run downloads. start only spawns the launcher, launch also
 * waits for it to exit and checks the record, and one test calls Main.unzip directly.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Starts the launcher as a user does, in a child java under the display, against an update server run here.
public class MainTest {

	/**
	 * Each test gets a fresh root holding home, log and record.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts JDK downloads across all launches of one test.
	 */
	private final AtomicInteger jdkRequests = new AtomicInteger();
	/**
	 * The handlers read this field and the next three on every request, so reassigning them
	 * changes the next response.
	 */
	private byte[] client = "client v1".getBytes();
	private long clientTime = 1_700_000_000_000L;
	private boolean sendLastModified = true;
	private byte[] jdk;
	private HttpServer server;
	/**
	 * home is passed as user.home, so clientDir is where the launcher is expected to install; log
	 * takes the child's output and record is written by the fake java.
	 */
	private Path home, clientDir, log, record;

	@Before
	public void serve() throws IOException {
		home = tmp.newFolder("home").toPath();
		clientDir = home.resolve(".Aldmoor").resolve("client");
		log = tmp.getRoot().toPath().resolve("launcher.log");
		record = tmp.getRoot().toPath().resolve("launched.txt");
		// The JDK's java only records how it was run.
		jdk = zip("jdk11/bin/java", "#!/bin/sh\necho \"$(pwd) $*\" > '" + record + "'\n");
		// Port 0 lets the system pick a free port, which start reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A context matches every path under its prefix, so any JDK file name is served.
		server.createContext("/jdk/", ex -> {
			jdkRequests.incrementAndGet();
			send(ex, jdk, null);
		});
		server.createContext("/clients/client.jar", ex -> send(ex, client, sendLastModified ? clientTime : null));
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void firstRunInstallsJdkUpdatesClientAndLaunchesIt() throws Exception {
		launch();
		assertTrue(Files.isExecutable(clientDir.resolve("jdk11/bin/java")));
		try (Stream<Path> files = Files.list(clientDir)) {
			assertFalse("downloaded zip is left", files.anyMatch(f -> f.toString().endsWith(".zip")));
		}
		Path jar = clientDir.resolve("client.jar");
		assertArrayEquals(client, Files.readAllBytes(jar));
		// Last-Modified carries whole seconds only; clientTime is a multiple of 1000 and grows by
		// 60_000, so the millis still compare equal.
		assertEquals(clientTime, Files.getLastModifiedTime(jar).toMillis());
	}

	@Test
	public void laterRunsDownloadOnlyWhatChangedOnTheServer() throws Exception {
		launch();
		Path jar = clientDir.resolve("client.jar");
		// Giving the local jar the server's time makes it look current, so the next run must keep
		// "client vX" and reuse the installed JDK.
		Files.writeString(jar, "client vX");
		Files.setLastModifiedTime(jar, FileTime.fromMillis(clientTime));
		launch();
		assertEquals(1, jdkRequests.get());
		assertEquals("client vX", Files.readString(jar));

		client = "client v2".getBytes();
		// One minute newer than the local copy, so the third run must replace the jar.
		clientTime += 60_000;
		launch();
		assertEquals("client v2", Files.readString(jar));
		assertEquals(clientTime, Files.getLastModifiedTime(jar).toMillis());
	}

	@Test
	public void missingLastModifiedIsAnErrorAndNoClientIsWritten() throws Exception {
		sendLastModified = false;
		Process launcher = start();
		try {
			// Waits for the log line rather than for an exit, then kills the child.
			awaitText(log, "Can't validate modified date.");
		} finally {
			launcher.destroyForcibly();
		}
		assertFalse(Files.exists(clientDir.resolve("client.jar")));
	}

	@Test
	public void corruptJdkIsAnErrorAndIsDownloadedAgainNextTime() throws Exception {
		byte[] whole = jdk;
		// The first 50 bytes are not a readable archive.
		jdk = Arrays.copyOf(whole, 50);
		Process launcher = start();
		try {
			// Enter dismisses the error dialog, after which the launcher exits.
			Robot robot = new Robot();
			// Up to 60 presses at half-second steps, about 30 seconds, stopping once the launcher
			// exits.
			for (int i = 0; i < 60 && launcher.isAlive(); i++) {
				Thread.sleep(500);
				robot.keyPress(KeyEvent.VK_ENTER);
				robot.keyRelease(KeyEvent.VK_ENTER);
			}
			assertFalse("no error dialog: " + Files.readString(log), launcher.isAlive());
		} finally {
			launcher.destroyForcibly();
		}
		// No partial JDK may remain, so the next run downloads again and the count reaches 2.
		assertFalse(Files.exists(clientDir.resolve("jdk11")));
		jdk = whole;
		launch();
		assertEquals(2, jdkRequests.get());
	}

	@Test
	public void unzipRefusesEntriesThatLeaveTheFolder() throws Exception {
		Path zip = tmp.getRoot().toPath().resolve("evil.zip");
		Files.write(zip, zip("../evil.txt", "evil"));
		Path dest = tmp.newFolder("out", "dest").toPath();
		// The entry "../evil.txt" resolves outside dest, into the "out" folder.
		assertFalse(Main.unzip(zip, dest));
		assertFalse(Files.exists(dest.resolveSibling("evil.txt")));
	}

	private Process start() throws IOException {
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Uses the test JVM's own java with a classpath relative to the working directory, and
		// merges output and errors into log.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-Daldmoor.server=" + url, "-Daldmoor.jdk.mirror=" + url, "-cp", "target/classes", "Main")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	// Runs the launcher until it exits and checks the client it launched.
	private void launch() throws Exception {
		// Removing the old record keeps awaitText from reading the previous run's line.
		Files.deleteIfExists(record);
		Process launcher = start();
		if (!launcher.waitFor(60, SECONDS)) {
			launcher.destroyForcibly();
			fail("launcher did not exit: " + Files.readString(log));
		}
		// The fake java writes "$(pwd) $*", so this checks both the working directory and the
		// arguments.
		assertEquals(clientDir + " -Xms1024M -Xmx4G -jar client.jar\n", awaitText(record, "\n"));
	}

	private static String awaitText(Path file, String text) throws Exception {
		String found = "";
		// Polls every 100 ms for about 30 seconds, treating a missing file as empty.
		for (int i = 0; i < 300 && !found.contains(text); i++) {
			Thread.sleep(100);
			found = Files.exists(file) ? Files.readString(file) : "";
		}
		assertTrue(file + " lacks " + text + ": " + found, found.contains(text));
		return found;
	}

	private static void send(HttpExchange ex, byte[] body, Long time) throws IOException {
		if (time != null) {
			// Formats the time in UTC as an RFC 1123 date.
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC)));
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes());
		}
		return bytes.toByteArray();
	}
}
