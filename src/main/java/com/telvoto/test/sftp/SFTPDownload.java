/*
 * Connects to an SFTP server through JSch with password login and strict host key checking, then
 * either copies one remote file into a Hadoop FileSystem output stream or lists a remote directory
 * into a tab-separated file list under the destination directory. main and the array constructor
 * fill static connection fields that run reads, so all instances share them and they must be set
 * before run is called. Each transfer method opens its own session and channel and releases the
 * stream, channel and session in finally.
 */
package com.telvoto.test.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class SFTPDownload implements Runnable {

	static String sftpHost;

	static String userName;

	static String password;

	static String source;

	static String destination;

	/**
	 * Takes host, user, password, source and destination from the first five elements; a shorter
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	SFTPDownload(String args[]) {
		sftpHost = args[0];
		userName = args[1];
		password = args[2];
		source = args[3];
		destination = args[4];
	}

	public SFTPDownload() {

	}

	/**
	 * Fills the static fields but only lists the source directory, passing the literal user name
	 * hdfsuser.
	 */
	public static void main(String[] args) {

		sftpHost = args[0];
		userName = args[1];
		password = args[2];
		source = args[3];
		destination = args[4];

		SFTPDownload sftpDownload = new SFTPDownload();
		sftpDownload.generateFileList(sftpHost, userName,
					password, source, destination,"hdfsuser");
	}

	public long getFileSize(String filePath) {
		File file = new File(filePath);
		return file.length();
	}

	public ChannelSftp initiateSFTPSession(String host, String userName,
			String password) throws JSchException {

		JSch jsch = new JSch();
		// setConfig is static, so strict checking applies to every JSch session in the JVM, and
		// connect fails for a host missing from known_hosts.
		JSch.setConfig("StrictHostKeyChecking", "yes");
		jsch.setKnownHosts("~/.ssh/known_hosts");
		Session session = jsch.getSession(userName, host);
		SFTPUserInfo userInfo = new SFTPUserInfo(password);
		session.setUserInfo(userInfo);
		session.connect();
		Channel channel = session.openChannel("sftp");
		channel.connect();
		ChannelSftp sftp = (ChannelSftp) channel;
		return sftp;
	}

	/**
	 * Returns true when the copy completes and otherwise rethrows, so false is never returned.
	 */
	public boolean performSFTPDownloadOperation(String sftpHost,
			String userName, String password, String source, String destination,String hdfsUser)
			throws Exception {
		ChannelSftp channel = null;
		OutputStream out = null;
		boolean status = false;
		Session session = null;
		HDFSUtil hdfsutil = null;
		// A null or the text null picks the plain FileSystem stream; the text form matters because
		// generateFileList writes a null hdfsUser as the word null in each list line.
		if (hdfsUser != null && !"null".equals(hdfsUser)) {
			hdfsutil = new HDFSUtil(hdfsUser);
		}
		Logger.getLogger(SFTPDownload.class).info("Doing SFTP Download of " + source);
		System.out.println("Doing SFTP Download of " + source);
		try {
			JSch jsch = new JSch();
			JSch.setConfig("StrictHostKeyChecking", "yes");
			jsch.setKnownHosts("~/.ssh/known_hosts");
			session = jsch.getSession(userName, sftpHost);
			SFTPUserInfo userInfo = new SFTPUserInfo(password);
			session.setUserInfo(userInfo);
			session.connect();
			Logger.getLogger(SFTPDownload.class).info("Session created");
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			Logger.getLogger(SFTPDownload.class).info("Channel connected");
			if (hdfsutil != null) {
				out = hdfsutil
							.getOutputStreamForHDFS(destination);
			} else {
				out = getOutPutStream(destination);
			}
			// Streams the whole remote file into out; the write is finished when out is closed in
			// finally.
			channel.get(source, out);
			status = true;
			Logger.getLogger(SFTPDownload.class).info("Completed SFTP download of " + source + " to "
					+ destination);
			System.out.println("Completed SFTP download of " + source + " to "
					+ destination);
		} catch (JSchException jschExe) {
			System.out
					.println("JSCH exception occured while downloading file");
			jschExe.printStackTrace();
			throw jschExe;
		} catch (Exception exe) {
			System.out
					.println("Exception occured wwhile downloading file: " + exe.getLocalizedMessage());
			throw exe;
		}

		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException excep) {
					System.out
							.println("Exception while closing output Stream" + excep);
				}
			}
			if (channel != null) {
				if (channel.isConnected())
					channel.disconnect();
			}
			if (session != null)
				session.disconnect();
		}

		return status;
	}

	/**
	 * Passes a null hdfsUser, so the download always goes through getOutPutStream; failures are
	 * printed, not propagated.
	 */
	public void run() {

		try {
			performSFTPDownloadOperation(sftpHost, userName, password, source,
					destination,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	private OutputStream getOutPutStream(String destination) throws IOException {

		Configuration conf = new Configuration();
		// The scheme of the destination URI picks the FileSystem; a path with no scheme uses the
		// default one from the Configuration, and create overwrites an existing file.
		FileSystem fs = FileSystem.get(URI.create(destination), conf);
		Path destinationPath = new Path(destination);
		OutputStream out = fs.create(destinationPath);
		return out;
	}

	/**
	 * Returns the number of listed files, or 0 when any step fails, so an empty directory and a
	 * failure look the same to callers.
	 */
	public int generateFileList(String hostname,
			String userName, String password, String sourcedir, String destDir,String hdfsUser) {
		ChannelSftp channel = null;
		FSDataOutputStream out = null;
		int status = 0;
		boolean boolstatus = false;
		Session session = null;
		HDFSUtil hdfsutil = new HDFSUtil(hdfsUser);
		Logger.getLogger(SFTPDownload.class).info("Doing SFTP ls of " + sourcedir);
		try {
			JSch jsch = new JSch();
			JSch.setConfig("StrictHostKeyChecking", "yes");
			jsch.setKnownHosts("~/.ssh/known_hosts");
			session = jsch.getSession(userName, hostname);
			SFTPUserInfo userInfo = new SFTPUserInfo(password);
			session.setUserInfo(userInfo);
			session.connect();
			Logger.getLogger(SFTPDownload.class).info("Session created");
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			Logger.getLogger(SFTPDownload.class).info("Channel connected");
			Vector<LsEntry> entries=channel.ls(sourcedir);
			StringBuffer sb = new StringBuffer();
			// each line: host user **** source destination hdfsUser, tab separated;
			// the job hands the password to its tasks in its credentials
			String prefix = hostname + "\t" + userName + "\t****\t";
			for(LsEntry entry:entries)
			{
				// Directories, including the . and .. entries, and names starting with a dot are
				// left out of the list.
				if (!entry.getAttrs().isDir())
				{
					if (entry.getFilename().startsWith(".")){

					} 
					else {
						// status counts lines already written, so a newline goes before every line
						// but the first and the list has no trailing newline; with a.csv in /in
						// and destDir /out the line holds /in/a.csv, then /out/a.csv, then the
						// hdfsUser.
						if (status > 0)
						{
							sb.append("\n");
						}
						String sourceFileName = sourcedir + "/"
								+ entry.getFilename();
						sb.append(prefix);
						sb.append(sourceFileName);
						sb.append("\t");
						sb.append(destDir + "/"
								+ entry.getFilename());
						sb.append("\t");
						sb.append(hdfsUser);
						status++;
					}
				}
			}
			// Written to destDir/filelist, the path FileDownloadJob reads as its job input.
			out = (FSDataOutputStream) hdfsutil.getOutputStreamForHDFS(destDir + "/" + "filelist");
			out.writeBytes(sb.toString());
			out.flush();
			hdfsutil.close();
			String maskedPrefix = hostname + " " + userName + " **** ";
			System.out.println(sb.toString().replace(prefix, maskedPrefix));
			boolstatus = true;
			Logger.getLogger(SFTPDownload.class).info("Completed SFTP ls of " + sourcedir);
		} catch (JSchException jschExe) {
			System.out
			.println("JSCH exception occured while listing file");
			jschExe.printStackTrace();
		} catch (Exception exe) {
			System.out
			.println("Exception occured wwhile listing file: " + exe.getLocalizedMessage());
		}

		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException excep) {
					System.out
					.println("Exception while closing output Stream" + excep);
				}
			}
			if (channel != null) {
				if (channel.isConnected())
					channel.disconnect();
			}
			if (session != null)
				session.disconnect();
		}
		if(boolstatus== false){
			status =0;
		}
		
		return status;
	}

}
