package com.elvano.mob.java.udfdepend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reads text files through Hadoop's FileSystem, so a path is read from whichever file system its
 * configuration names.
 */
public class HdfsUtils {

	public static Path getFilePath(String path) {
		return new Path(path);
	}

	/**
	 * Every line of the file, or of every file in the directory (such as a Hive table directory),
	 * leaving out hidden files whose names start with "_" or ".". A missing path gives no lines.
	 */
	public static List<String> readLines(Path path, Configuration configuration) {
		List<String> lines = new ArrayList<String>();
		try {
			FileSystem fs = path.getFileSystem(configuration);
			if (!fs.exists(path)) {
				return lines;
			}
			for (FileStatus status : fs.listStatus(path)) {
				String name = status.getPath().getName();
				if (status.isDirectory() || name.startsWith("_") || name.startsWith(".")) {
					continue;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						fs.open(status.getPath()), StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						lines.add(line);
					}
				} finally {
					reader.close();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}
}
