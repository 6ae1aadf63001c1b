/*
 * Reads a whole stream into a string.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 文件工具。
 */
public class FileUtil {

	/**
	 * 读出整个流的文本，close为true时关闭流。
	 */
	public static String readFile(InputStream is, String charset, boolean close) throws IOException {
		try {
			return IOUtils.toString(is, charset);
		} finally {
			// The stream is closed in finally, so it is closed even when reading fails, but only
			// when close is true.
			if (close) {
				is.close();
			}
		}
	}
}
