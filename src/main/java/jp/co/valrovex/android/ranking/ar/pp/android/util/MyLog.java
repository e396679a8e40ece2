/*
 * Logging entry point whose info method discards every message it receives.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.util;

public class MyLog {

	private static final String LOG_TAG = "MyLog"; 

	public static void info(String msg) { 
	} 
}
