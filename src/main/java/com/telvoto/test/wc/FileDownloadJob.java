/*
 * Lists the remote directory with SFTPDownload.generateFileList, which writes destDir/filelist,
 * then runs a MapReduce job with FileDownloadMapper over that list, split by NLineInputFormat into
 * a fixed number of lines per map. The password travels in the job credentials under
 * sftp.password, since the list lines hold only a mask.
 */
package com.telvoto.test.wc;

import com.telvoto.test.sftp.SFTPDownload;

import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.lib.NLineInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class FileDownloadJob extends Configured implements Tool {
	
	Logger log = Logger.getLogger(FileDownloadJob.class);
	public static final String FILE_LIST = "filelist";
	public static final String SFTP_PASSWORD = "sftp.password";

	/**
	 * Expects source dir, destination dir, host, user, password and hdfsUser; a seventh argument
	 * caps the number of maps.
	 */
	public int run(String[] args) throws Exception {

		

		String sourceDir = args[0];
		String destDir = args[1];
		String hostname = args[2];
		String username = args[3];
		String password = args[4];
		String hdfsUser = args[5];
		int maxMapSize = 0;
		int linesPerMap = 1;
		if (7 == args.length)
		{
			maxMapSize=Integer.parseInt(args[6]);
		}
		SFTPDownload sftpDownload = new SFTPDownload();
		int fileCount = sftpDownload.generateFileList(hostname, username, password, sourceDir, destDir,hdfsUser);
	
		// Zero covers both a failed listing and a directory with no visible files; in either case
		// the JVM exits with -1.
		if(fileCount == 0){
			System.out.println("File Generation failed or no files available for download!");
			System.exit(-1);
		}
		
		if(maxMapSize > 0){
			// Example: 10 files with a cap of 4 give ceil(2.5) = 3 lines per map, so 4 maps of 3,
			// 3, 3 and 1 lines.
			linesPerMap = (int) Math.ceil((double )fileCount/maxMapSize);
		}

		JobConf conf = new JobConf(getConf(),FileDownloadJob.class);
		conf.setJobName("SFTPDownload_"+System.currentTimeMillis());
		conf.getCredentials().addSecretKey(new Text(SFTP_PASSWORD), password.getBytes(StandardCharsets.UTF_8));
		// linesPerMap is at least 1 here, so NLineInputFormat is always set.
		if (linesPerMap > 0){
			conf.setInt("mapred.line.input.format.linespermap", linesPerMap);
			log.info("mapred.line.input.format.linespermap ="+linesPerMap);
			conf.setInputFormat(NLineInputFormat.class);
		}
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);
		conf.setMapperClass(FileDownloadMapper.class);
		conf.setJarByClass(FileDownloadJob.class);

		FileInputFormat.addInputPath(conf, new Path(destDir+ "/"+FILE_LIST));
		// FileOutputFormat fails the job if this directory already exists, so a rerun needs it
		// removed first.
		FileOutputFormat.setOutputPath(conf, new Path(destDir+ "/dummyout/"));
		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		if(args.length <6){
			System.out.println("sftpdownload.jar <input path> <output hdfs path><hostip> <username> <password><hdfsUsername> ###Optional <MaxMapSize>" );
			System.out.println("Eg : hadoop jar sftpdownload.jar /home/alex/ /user/alex/ 10.132.100.152 sftpuser PASSWORD sftpuser" );
			return;
		}
		int res = ToolRunner.run(new Configuration(), new FileDownloadJob(), args);
		System.exit(res);
	}
}
