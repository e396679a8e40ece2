/*
 * Runs recognition on a worker thread and passes each outcome to a RecognizeHandler. run() loops
 * while the state is RUNNING. Each pass blocks in wait() until recognize() calls notify(), then
 * makes one RecognizeClient.recognize() call. That result comes back as a Message on a Handler
 * created in the constructor, so handleMessage runs on the looper of the thread that built the
 * manager, and that thread must have a Looper. A set cancel flag overrides whatever result
 * arrives.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.recognize;

import android.os.Handler;
import android.os.Message;

import jp.co.valrovex.android.ranking.ar.pp.android.enums.ProcessState;
import jp.co.valrovex.android.ranking.ar.pp.android.enums.RunningState;
import jp.co.valrovex.pp.android.connector.PPConnector;

public class RecognizeClientManager implements Runnable, Handler.Callback {

	private RecognizeClient recognizeClient;

	private final RecognizeHandler recognizeHandler;

	/**
	 * Starts as STOP, but the constructor sets it to RUNNING, so run() loops as soon as it is
	 * started.
	 */
	private RunningState state = RunningState.STOP;

	/**
	 * Nothing shown ever clears this, so once it is set every later result is reported as
	 * onCancel.
	 */
	private boolean cancel;

	public RecognizeClientManager(PPConnector ppConnector,
			RecognizeHandler handler) {
		this.recognizeHandler = handler;

		this.recognizeClient = new RecognizeClient(ppConnector, new Handler(
				this));
		this.state = RunningState.RUNNING;
	}

	@Override
	public boolean handleMessage(Message msg) {
		ProcessState ps = ProcessState.parse(msg.what);

		// Cancel is checked first so it wins over any result. A code that ProcessState.parse
		// cannot map gives null and is reported as an error, and a parsed state that is none of
		// the three below gets no callback.
		if (cancel) {
			this.recognizeHandler.onCancel();

		} else if (ps == null) {
			this.recognizeHandler.onError();

		} else if (ps.isComplete()) {
			this.recognizeHandler.onSuccess((TWSContentResult) msg.obj);

		} else if (ps.isEndOfService()) {
			this.recognizeHandler.onEndOfService();

		} else if (ps.isError()) {
			this.recognizeHandler.onError();
		}
		// Returning true tells the Handler the message was consumed.
		return true;

	}

	@Override
	public void run() {
		// shutdown() is only seen here after the current wait ends, so one more notify is needed
		// before the loop exits.
		while (state.isRunning()) {
			waitUntilRecognize();
		}
	}

	/**
	 * notify()が呼ばれるまでスレッドを待機させる
	 */
	private synchronized void waitUntilRecognize() {
		try {
			// Both notify() and an interrupt end the wait, and either one leads to one recognition
			// call below.
			wait();
		} catch (InterruptedException e) {
			// 何もしない
		}
		recognizeClient.recognize();
	}

	/**
	 * 認識処理を開始するメソッド notify()で待機されているスレッドを解除する
	 */
	public synchronized void recognize() {
		// This wakes a thread only if one is already inside wait(); a call made while the worker
		// is busy recognizing is not remembered.
		notify();
	}

	/** 認識ループを停止状態にする */
	public void shutdown() {
		this.state = RunningState.STOP;
	}

	/** キャンセルするときに呼び出す */
	public void cancel() {
		this.cancel = true;
	}

	/** 認識処理のコールバック用インタフェース */
	public interface RecognizeHandler {

		/** 認識成功時に呼び出される */
		void onSuccess(TWSContentResult twsContentResult);

		/** 認識エラー時に呼び出される */
		void onError();

		/** サービス不能時に呼び出される */
		void onEndOfService();

		/** キャンセル時に呼び出される */
		void onCancel();
	}

}
