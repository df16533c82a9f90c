/**
 * Attaches Hadoop build details, such as revision and source checksum, to the org.apache.hadoop
 * package.
 */
@HadoopVersionAnnotation(version = "1.0.4", revision = "1393290", user = "hortonfo", date = "Wed Oct  3 05:13:58 UTC 2012", url = "https://svn.apache.org/repos/asf/hadoop/common/branches/branch-1.0", srcChecksum = "fe2baea87c4c81a2c505767f3f9b71f4")
package org.apache.hadoop;
