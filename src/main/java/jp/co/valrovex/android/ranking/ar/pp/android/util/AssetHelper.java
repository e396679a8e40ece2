/*
 * Static helpers that read files bundled in the app's assets through one shared AssetManager.
 * initialize(Context) must run before any other method, since every read goes through the static
 * manager field. Each reader opens the named asset and converts it to a file list, Drawable, byte
 * array, UTF-8 string or Properties. It then closes the stream in a finally block and turns an
 * IOException into a RuntimeException naming the asset.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AssetHelper {

	/**
	 * Stays null until initialize is called, so any earlier read throws NullPointerException.
	 */
	private static AssetManager manager;

	private static final int BUFFER_SIZE = 8192;

	/**
	 * AssetHelperを初期化する
	 * 
	 * @param context
	 */
	public static void initialize(Context context) {
		manager = context.getAssets();
	}

	/**
	 * 指定ディレクトリに存在するファイルのリストを取得する
	 * 
	 * @param dirPath
	 * @return
	 */
	public static List<String> list(String dirPath) {
		try {
			// Arrays.asList gives a fixed-size list backed by the returned array, so add or remove
			// throws UnsupportedOperationException.
			return Arrays.asList(manager.list(dirPath));

		} catch (IOException e) {
			throw new RuntimeException("Failed to list asset. dirName=["
					+ dirPath + "]");
		}
	}

	/**
	 * 指定ファイルをDrawableとして読み取る
	 * 
	 * @param name
	 * @return
	 */
	public static Drawable readAsDrawable(String name) {
		InputStream is = null;
		try {
			is = manager.open(name);
			// The source name passed to createFromStream is empty.
			return Drawable.createFromStream(is, "");

		} catch (IOException e) {
			throw new RuntimeException("Fail to read asset. name=[" + name + "]");

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// 何もしない
				}
			}
		}
	}

	/**
	 * 指定ファイルをバイト配列として読み取る
	 * 
	 * @param name
	 * @return
	 */
	public static byte[] readAsByteArray(String name) {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(manager.open(name), BUFFER_SIZE);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int data = -1;
			// Reads one byte per call, but the 8192-byte buffer keeps most of these calls off the
			// asset stream.
			while ((data = in.read()) != -1) {
				baos.write(data);
			}
			return baos.toByteArray();

		} catch (IOException e) {
			throw new RuntimeException("Fail to read asset. name=[" + name + "]");

		} finally {
			FileHelper.closeQuietly(in);
		}

	}

	/**
	 * 指定ファイルをUTF-8の文字列として読み取る
	 * 
	 * @param name
	 * @return
	 */
	public static String readAsString(String name) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(manager.open(name),
					"UTF-8"), BUFFER_SIZE);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n". A file without a final
				// newline gains one, and "\r\n" endings become "\n" because readLine strips them.
				sb.append(line + "\n");
			}
			return sb.toString();

		} catch (IOException e) {
			throw new RuntimeException("Fail to read asset. name=[" + name + "]");

		} finally {
			FileHelper.closeQuietly(in);
		}
	}

	/**
	 * 指定ファイルをPropertiesとして読み取る
	 * 
	 * @param name
	 * @return
	 */
	public static Properties readAsProperties(String name) {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(manager.open(name), BUFFER_SIZE);
			Properties prop = new Properties();
			// Properties.load on a byte stream decodes it as ISO-8859-1, so non-Latin text must be
			// written as unicode escapes.
			prop.load(in);
			return prop;

		} catch (IOException e) {
			throw new RuntimeException("Fail to read asset. name=[" + name + "]");

		} finally {
			FileHelper.closeQuietly(in);
		}
	}

}
