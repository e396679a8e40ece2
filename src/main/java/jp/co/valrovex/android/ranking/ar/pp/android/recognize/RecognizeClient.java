/*
 * Runs one recognition request by sending the saved snapshot file to the connector's content
 * search. It maps the outcome to a ProcessState code and posts it as a Message to the handler
 * given at construction. Only the COMPLETE message carries a payload, a TWSContentResult wrapping
 * the response body.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.recognize;

import android.os.Handler;
import android.os.Message;

import java.io.File;

import jp.co.valrovex.android.ranking.ar.pp.android.enums.ProcessState;
import jp.co.valrovex.android.ranking.ar.pp.android.image.Snapshot;
import jp.co.valrovex.pp.android.connector.PPConnector;
import jp.co.valrovex.pp.android.connector.model.ContentResult;
import jp.co.valrovex.pp.android.connector.model.PPConnectorResult;

public class RecognizeClient {

	private PPConnector ppConnector;

	private Handler handler;

	public RecognizeClient(PPConnector ppConnector, Handler handler) {
		this.ppConnector = ppConnector;
		this.handler = handler;
	}

	/** 認識処理を行う */
	public void recognize() {
		Message msg = Message.obtain();
		PPConnectorResult ppResult = ppConnector.searchContents(new File(
				Snapshot.getSnapshotPath()));
		// A null result is treated like any result that is neither OK nor end-of-service: it is
		// reported as ERROR. So each call that returns from searchContents posts exactly one
		// message.
		if (ppResult == null) {
			msg.what = ProcessState.ERROR.getValue();
		} else if (ppResult.isOk()) {
			// The body is cast to ContentResult only on the OK branch, so the other outcomes never
			// touch it.
			TWSContentResult twsContentResult = new TWSContentResult(
					(ContentResult) ppResult.getResultBody());
			msg.obj = twsContentResult;
			msg.what = ProcessState.COMPLETE.getValue();
		} else if (ppResult.isEndOfService()) {
			msg.what = ProcessState.END_OF_SERVICE.getValue();
		} else {
			msg.what = ProcessState.ERROR.getValue();
		}
		handler.sendMessage(msg);
	}

}
