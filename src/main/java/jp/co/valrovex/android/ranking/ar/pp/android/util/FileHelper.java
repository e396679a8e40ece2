/*
 * Static helpers over the app's private internal storage, keyed by plain file names. They rely on
 * a Context stored by initialize(), which must run first. save writes a byte array, and
 * getInputStrem opens a buffered stream that the caller must close. exists and delete act on the
 * same directory. Failures in save and getInputStrem become RuntimeExceptions that keep the cause,
 * and the closeQuietly overloads accept null and ignore IOException on close.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class FileHelper {

	private static Context context;

	private static final int BUFFER_SIZE = 8192;

	/**
	 * FileHelperを初期化する
	 * 
	 * @param context
	 */
	public static void initialize(Context context) {
		FileHelper.context = context;
	}

	/**
	 * バイト配列をファイルに保存する
	 * 
	 * @param fileName
	 * @param data
	 */
	public static void save(String fileName, byte[] data) {
		BufferedOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name instead of appending.
			out = new BufferedOutputStream(context.openFileOutput(fileName,
					Context.MODE_PRIVATE), BUFFER_SIZE);
			out.write(data);

		} catch (Exception e) {
			throw new RuntimeException("Failed to save file. fileName=["
					+ fileName + "]", e);

		} finally {
			// Closing the BufferedOutputStream flushes the buffered bytes into the file.
			closeQuietly(out);
		}
	}

	/**
	 * 指定ファイル名から入力ストリームを取得する
	 * 
	 * @param fileName
	 * @return
	 */
	public static InputStream getInputStrem(String fileName) {
		try {
			return new BufferedInputStream(context.openFileInput(fileName),
					BUFFER_SIZE);

		} catch (FileNotFoundException e) {
			throw new RuntimeException("Failed to get input stream. fileName=["
					+ fileName + "]", e);
		}
	}

	/**
	 * 指定ファイル名のファイルが存在するかを返す
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean exists(String fileName) {
		// getFileStreamPath resolves the name inside the directory used by openFileOutput.
		File file = context.getFileStreamPath(fileName);
		return file.exists();
	}

	/**
	 * 指定ファイル名のファイルを削除する
	 * 
	 * @param fileName
	 */
	public static void delete(String fileName) {
		// The boolean from deleteFile is ignored, so a missing file is not treated as an error.
		context.deleteFile(fileName);
	}

	/**
	 * InputStreamをクローズする
	 * 
	 * @param is
	 */
	public static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// 何もしない
			}
		}
	}

	/**
	 * OutputStreamをクローズする
	 * 
	 * @param os
	 */
	public static void closeQuietly(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				// 何もしない
			}
		}
	}

	/**
	 * Readerをクローズする
	 * 
	 * @param r
	 */
	public static void closeQuietly(Reader r) {
		if (r != null) {
			try {
				r.close();
			} catch (IOException e) {
				// 何もしない
			}
		}
	}

	/**
	 * Writerをクローズする
	 * 
	 * @param w
	 */
	public static void closeQuietly(Writer w) {
		if (w != null) {
			try {
				w.close();
			} catch (IOException e) {
				// 何もしない
			}
		}
	}

}
