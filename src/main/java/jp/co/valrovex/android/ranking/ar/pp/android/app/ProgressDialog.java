/*
 * Spinner progress dialog tied to a WebView: pressing back while it shows stops the page load,
 * moves the WebView back in its history and cancels the dialog.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.app;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class ProgressDialog extends android.app.ProgressDialog {

  private WebView webView;

  public ProgressDialog(Context context, WebView webView) {
    super(context);
    this.webView = webView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setProgressStyle(STYLE_SPINNER);
  }

  @Override
  public void onBackPressed() {
    webView.stopLoading();
    webView.goBack();
    cancel();
  }

}
