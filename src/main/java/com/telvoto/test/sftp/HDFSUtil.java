/*
 * Opens a Hadoop FileSystem as a named remote user and hands out streams that create files on it.
 * Construct it once, write through getOutputStreamForHDFS, then call close to release the file
 * system.
 */
package com.telvoto.test.sftp;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

public class HDFSUtil {

	private final FileSystem fs;

	public HDFSUtil(String hdfsUser) {
		final Configuration conf = new Configuration();
		try {
			// FileSystem.get runs inside doAs, so the file system carries the given user's
			// identity instead of the process user's. Any failure is rethrown unchecked.
			fs = UserGroupInformation.createRemoteUser(hdfsUser).doAs(
					new PrivilegedExceptionAction<FileSystem>() {
						public FileSystem run() throws IOException {
							return FileSystem.get(conf);
						}
					});
		} catch (Exception e) {
			throw new IllegalStateException("Cannot open the file system as " + hdfsUser, e);
		}
	}

	public OutputStream getOutputStreamForHDFS(String path) throws IOException {
		// Hadoop's create(Path) overwrites an existing file at that path.
		return fs.create(new Path(path));
	}

	public void close() throws IOException {
		fs.close();
	}
}
