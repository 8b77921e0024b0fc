/*
 * Looks up the current process and app names, reads trimmed non-blank lines from a stream, and
 * packs files or folders into a zip. zipFiles opens one ZipOutputStream over the target and passes
 * each input to addFileToZip with an empty parent path; that method recurses into folders and
 * writes one entry per regular file, so folders get no entries of their own. Lookup and reading
 * errors are logged and give null or partial results, while zip errors reach the caller as
 * IOException.
 */
package cn.jiguang.file;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.jiguang.log.Logger;

/**
 * 文件读取与压缩工具类
 */
public final class FileUtil {

	/**
	 * Index 3 is the log tag, 2 the charset for reading lines, and 0 and 1 the charsets used to
	 * re-encode zip paths.
	 */
	private static final String[] strings;
	static {
		String[] strings0 = { "", "", "", "" };
		int[] key = { 102, 65, 28, 121, 26 };
		for (int n = 0; n < strings0.length; n++) {
			// 每个字符与按位置循环的密钥异或，空串原样保留
			char[] cs = strings0[n].toCharArray();
			int i = 0;
			while (i < cs.length) {
				cs[i] = (char) (cs[i] ^ key[i % 5]);
				i++;
			}
			strings0[n] = new String(cs).intern();
		}
		strings = strings0;
	}

	/**
	 * 当前进程名，取不到时为 null
	 */
	public static String getProcessName(Context context) {
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo process : processes) {
					// The entry whose pid equals this process's pid is the current process.
					if (process.pid == android.os.Process.myPid()) {
						return process.processName;
					}
				}
			}
		} catch (Exception e) {
			Logger.info(strings[3], e.getMessage());
		}
		// Reached when the list is null, no pid matches or a call throws.
		return null;
	}

	/**
	 * 应用名，取不到时为 null
	 */
	public static String getAppName(Context context) {
		try {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			Logger.info(strings[3], e.getMessage());
			return null;
		}
	}

	public static ArrayList<String> readLines(InputStream inputStream) {
		InputStreamReader isReader = null;
		ArrayList<String> lines = new ArrayList<>();
		try {
			// If reading throws, the lines gathered so far are returned.
			isReader = new InputStreamReader(inputStream, strings[2]);
			BufferedReader br = new BufferedReader(isReader, 2 * 1024);
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Lines that are empty after trimming are dropped.
				if (!"".equals(line)) lines.add(line);
			}
			br.close();
		} catch (Exception e) {
			Logger.info(strings[3], e.getMessage());
		} finally {
			// Closes the reader on every path, including after an exception.
			if (isReader != null) {
				try {
					isReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return lines;
	}

	/**
	 * 将文件或文件夹递归写入 zip，parentPath 为其在压缩包内的父路径
	 */
	private static void addFileToZip(File file, ZipOutputStream zos, String parentPath) throws IOException {
		// For example, parent "logs" and file "a.txt" give "logs" + separator + "a.txt", while an
		// empty parent gives just "a.txt".
		String filePathInZip = parentPath + (parentPath.trim().length() == 0 ? "" : File.separator) + file.getName();
		// Encodes the path with one charset and decodes it with another, so the entry name depends
		// on both.
		filePathInZip = new String(filePathInZip.getBytes(strings[0]), strings[1]);
		if (!file.isDirectory()) {
			int len;
			byte[] buffer = new byte[1024 * 1024];
			BufferedInputStream bis = null;
			bis = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);
			try {
				zos.putNextEntry(new ZipEntry(filePathInZip));
				while ((len = bis.read(buffer)) != -1) {
					zos.write(buffer, 0, len);
				}
			} finally {
				// The file stream is closed even if writing the entry fails.
				bis.close();
			}
			zos.flush();
			zos.closeEntry();
		} else {
			// listFiles returns null for a folder it cannot read, so that folder and empty ones
			// add nothing.
			File[] files = file.listFiles();
			if (files != null) {
				for (File file1 : files) {
					addFileToZip(file1, zos, filePathInZip);
				}
			}
		}
	}

	public static void zipFiles(Collection<File> files, File zip) throws IOException {
		// Creates or overwrites the target; 1 MiB buffering matches addFileToZip's read size.
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), 1024 * 1024));
		try {
			for (File file : files) {
				addFileToZip(file, zipOut, "");
			}
		} finally {
			// Closing in finally writes the zip's end records and releases the file even when an
			// entry fails.
			zipOut.close();
		}
	}
}
