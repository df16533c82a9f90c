/*
 * Tests SFTPDownload against an Apache SSHD server embedded in the same process on a loopback
 * address. setUp fills a fresh temporary remote folder through writeSource and starts a server
 * over it, and tearDown stops the server. startServer and writeSource are public static so the job
 * test can reuse the same fixture. startServer also points user.home at the remote folder, so the
 * known_hosts file it writes sits under user.home.
 */
package com.telvoto.test.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SFTPDownloadTest {

	/**
	 * A loopback address that is also the host name written to known_hosts. Clients must connect
	 * with this exact string for the entry to match.
	 */
	public static final String HOST = "127.0.0.2";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SshServer server;

	/**
	 * Starts an SFTP server on HOST port 22 with user "user", password "secret", serving root,
	 * and makes root the user's home, with the server's key in its .ssh/known_hosts.
	 */
	public static SshServer startServer(File root) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		sshd.setPort(22);
		// The host key is generated on first use and stored under root. The key written to
		// known_hosts below is therefore the one the server presents.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root, "hostkey").toPath()));
		sshd.setPasswordAuthenticator((u, p, s) -> "user".equals(u) && "secret".equals(p));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system makes root appear as /, so the remote path /src maps to
		// root/src.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		// user.home is a JVM-wide property, so each call repoints it to the newest root.
		System.setProperty("user.home", root.getPath());
		new File(root, ".ssh").mkdir();
		// loadKeys(null) yields the generated pair. Its public half is formatted as an OpenSSH key
		// entry and written as one known_hosts line keyed by HOST.
		String key = PublicKeyEntry.toString(
				sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		Files.write(new File(root, ".ssh/known_hosts").toPath(),
				(HOST + " " + key + "\n").getBytes(StandardCharsets.UTF_8));
		return sshd;
	}

	/** Writes /src with a.txt, "b c.bin", a dot-file and a sub-folder under root. */
	public static void writeSource(File root) throws Exception {
		File src = new File(root, "src");
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(src, "b c.bin").toPath(), new byte[] { 0, 1, 2, (byte) 255 });
		// The dot-file and the sub-folder are entries the listing is expected to skip, leaving
		// a.txt and "b c.bin". The space in "b c.bin" checks that names survive intact.
		Files.write(new File(src, ".hidden").toPath(), new byte[] { 9 });
		Files.write(new File(src, "sub/c.txt").toPath(), new byte[] { 7 });
	}

	@Before
	public void setUp() throws Exception {
		File root = tmp.newFolder("remote");
		writeSource(root);
		server = startServer(root);
	}

	@After
	public void tearDown() throws Exception {
		server.stop(true);
	}

	@Test
	public void generateFileListWritesOneLinePerRegularFile() throws Exception {
		String dest = tmp.newFolder("dest").getAbsolutePath();
		SFTPDownload download = new SFTPDownload();
		// The return value counts listed files, here 2.
		assertEquals(2, download.generateFileList(HOST, "user", "secret", "/src", dest, "hdfsuser"));
		// Each line holds host, user, a masked password, source, destination and HDFS user,
		// separated by tabs. The real password never appears.
		String prefix = HOST + "\tuser\t****\t/src/";
		String[] lines = new String(Files.readAllBytes(new File(dest, "filelist").toPath()),
				StandardCharsets.UTF_8).split("\n");
		// Lines are sorted before comparing because the listing order is not fixed.
		Arrays.sort(lines);
		assertArrayEquals(new String[] {
				prefix + "a.txt\t" + dest + "/a.txt\thdfsuser",
				prefix + "b c.bin\t" + dest + "/b c.bin\thdfsuser" }, lines);

		// A wrong password yields 0 rather than an exception. Deleting known_hosts also yields 0,
		// so the server key must be listed there.
		assertEquals(0, download.generateFileList(HOST, "user", "wrong", "/src", dest, "hdfsuser"));
		new File(tmp.getRoot(), "remote/.ssh/known_hosts").delete();
		assertEquals(0, download.generateFileList(HOST, "user", "secret", "/src", dest, "hdfsuser"));
	}

	@Test
	public void runDownloadsThroughAFileSystemUri() throws Exception {
		File out = new File(tmp.getRoot(), "a.copy");
		// Five arguments run a single download. The file: URI destination is resolved as a Hadoop
		// file-system URI, not only as an HDFS path.
		new SFTPDownload(new String[] { HOST, "user", "secret", "/src/a.txt", out.toURI().toString() }).run();
		assertEquals("hello", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test(expected = Exception.class)
	public void missingRemoteFileThrows() throws Exception {
		// A nonexistent remote path must throw rather than return false.
		new SFTPDownload().performSFTPDownloadOperation(HOST, "user", "secret", "/src/none",
				new File(tmp.getRoot(), "none").getAbsolutePath(), null);
	}

	@Test
	public void initiateSFTPSessionConnects() throws Exception {
		ChannelSftp channel = new SFTPDownload().initiateSFTPSession(HOST, "user", "secret");
		assertTrue(channel.isConnected());
		// Disconnecting the session closes the SSH connection that initiateSFTPSession opened.
		channel.getSession().disconnect();
	}
}
