/*
 * Map task that downloads one remote file per input line over SFTP and reports whether it
 * succeeded. configure must run before map, because it loads the SFTP password from the job
 * credentials into the password field. map splits the tab-separated line and passes host, user,
 * source, destination and HDFS user to SFTPDownload with that password. It then emits the source
 * path with 1 or 0.
 */
package com.telvoto.test.wc;

import com.telvoto.test.sftp.SFTPDownload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class FileDownloadMapper extends MapReduceBase implements
		Mapper<LongWritable, Text, Text, IntWritable> {

	private String password;

	public void configure(JobConf job) {
		// The secret is stored as bytes under the key named by FileDownloadJob.SFTP_PASSWORD and
		// is decoded as UTF-8. The password column of the input line, fields[2], is never read.
		password = new String(job.getCredentials().getSecretKey(
				new Text(FileDownloadJob.SFTP_PASSWORD)), StandardCharsets.UTF_8);
	}

	public void map(LongWritable key, Text value,
			OutputCollector<Text, IntWritable> output, Reporter reporter)
			throws IOException {
		// each line: host user **** source destination hdfsUser, tab separated
		String[] fields = value.toString().split("\t");
		boolean status;
		try {
			status = new SFTPDownload().performSFTPDownloadOperation(fields[0],
					fields[1], password, fields[3], fields[4], fields[5]);
		} catch (Exception e) {
			// An exception fails the task instead of emitting 0. Only a false return from the
			// download is emitted as 0.
			throw new IOException("SFTP download of " + fields[3] + " failed", e);
		}
		output.collect(new Text(fields[3]), new IntWritable(status ? 1 : 0));
	}
}
