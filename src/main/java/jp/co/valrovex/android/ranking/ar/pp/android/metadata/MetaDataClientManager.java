package jp.co.valrovex.android.ranking.ar.pp.android.metadata;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;

import jp.co.valrovex.android.ranking.ar.pp.android.enums.ProcessState;
import jp.co.valrovex.android.ranking.ar.pp.android.enums.RunningState;
import jp.co.valrovex.pp.android.connector.PPConnector;

public class MetaDataClientManager implements Runnable, Handler.Callback {

  public interface MetaDataHandler {
    void onEndOfService();
  }

  /**
   * One running instance per process; while it runs, getInstance ignores its arguments.
   */
  private static MetaDataClientManager self;

  private MetaDataHandler metaDataHandler;
  private MetaDataClient metaDataClient;
  private RunningState state = RunningState.STOP;

  private MetaDataClientManager(PPConnector ppConnector, MetaDataHandler metaDataHandler) {
    this.metaDataHandler = metaDataHandler;
    // The Handler binds to the looper of the thread calling the constructor, so onEndOfService
    // runs there.
    metaDataClient = new MetaDataClient(ppConnector, new Handler(this));
    state = RunningState.RUNNING;
  }

  public static MetaDataClientManager getInstance(PPConnector ppConnector,
                                                  MetaDataHandler metaDataHandler) {
    // a shut-down instance's thread has ended, so a new one is made
    if (self == null || !self.state.isRunning()) {
      self = new MetaDataClientManager(ppConnector, metaDataHandler);
    }
    return self;
  }

  @Override
  public boolean handleMessage(Message msg) {

    if (msg.what == ProcessState.END_OF_SERVICE.getValue()) {
      metaDataHandler.onEndOfService();
    }

    return true;

  }

  @Override
  public void run() {

    // Each pass blocks until downloadMetaData() asks, then downloads on this thread. A request made
    // while nothing waits is kept for the next pass, and shutdown takes effect only after the next
    // wakeup.
    while (state.isRunning()) {

      waitUntilDownloadMetaData();

    }

  }

  private synchronized void waitUntilDownloadMetaData() {
    try {
      while (!downloadRequested) {
        wait();
      }
    } catch (InterruptedException e) {
    }
    downloadRequested = false;
    metaDataClient.downloadMetaData();
  }

  /** Set by downloadMetaData, so a request sent before the thread waits is not lost. */
  private boolean downloadRequested;

  public synchronized void downloadMetaData() {
    downloadRequested = true;
    notify();
  }

  public AnimationDrawable getAnimation() {
    return metaDataClient.getAnimation();
  }

  public void shutdown() {
    this.state = RunningState.STOP;
  }

}
