/*
 * Null-tolerant file checks and a reader that returns a whole text file.
 */
package com.fensatec.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {
	public static boolean isFileExist(String path) {
		// A directory at path counts as absent.
		return path != null && new File(path).isFile();
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/**
	 * The whole file in the given charset, lines joined with "\n"; null when it can't be read.
	 */
	public static StringBuilder readFile(String path, String charset) {
		StringBuilder sb = new StringBuilder();
		// Every kind of line break becomes \n and a final one is dropped, so a\r\nb\n reads as
		// a\nb; an unknown charset or an unreadable file gives null, and an empty file gives an
		// empty builder.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return sb;
	}
}
