/*
 * Runs FileDownloadJob end to end against the embedded SFTP server from SFTPDownloadTest. It then
 * checks the copied bytes, the entries left out and the job's per-file status output. A second
 * test captures the usage text printed when too few arguments are given.
 */
package com.telvoto.test.wc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvoto.test.sftp.SFTPDownloadTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDownloadJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jobDownloadsEveryRegularFile() throws Exception {
		File root = tmp.newFolder("remote");
		SFTPDownloadTest.writeSource(root);
		File dest = new File(tmp.getRoot(), "dest");
		SshServer server = SFTPDownloadTest.startServer(root);
		try {
			// The run must return 0. The server is stopped in finally, so a failed run still frees
			// port 22 on HOST.
			assertEquals(0, ToolRunner.run(new Configuration(), new FileDownloadJob(), new String[] {
					"/src", dest.getAbsolutePath(), SFTPDownloadTest.HOST, "user", "secret", "hdfsuser", "2" }));
		} finally {
			server.stop(true);
		}
		for (String name : new String[] { "a.txt", "b c.bin" }) {
			assertArrayEquals(Files.readAllBytes(new File(root, "src/" + name).toPath()),
					Files.readAllBytes(new File(dest, name).toPath()));
		}
		// The dot-file and the sub-folder must not be copied, matching the file list's exclusions.
		assertFalse(new File(dest, ".hidden").exists());
		assertFalse(new File(dest, "sub").exists());
		// The job's map output lands under dest/dummyout. Each line is a source path followed by 1
		// for a successful download.
		String[] lines = new String(Files.readAllBytes(new File(dest, "dummyout/part-00000").toPath()),
				StandardCharsets.UTF_8).split("\n");
		Arrays.sort(lines);
		assertArrayEquals(new String[] { "/src/a.txt\t1", "/src/b c.bin\t1" }, lines);
	}

	@Test
	public void mainPrintsUsageWithFewerThanSixArguments() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped to capture the usage text and is restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// Two arguments are fewer than the six main requires, so it prints usage instead of
			// running.
			FileDownloadJob.main(new String[] { "/src", "/dest" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("sftpdownload.jar <input path>"));
	}
}
