/*
 * Callback for an OK click that hands over a time as a string.
 */
package jp.co.valrovex.android.ranking.listener;

public interface SelectTime{
	public void onClickOK(String time);
}
