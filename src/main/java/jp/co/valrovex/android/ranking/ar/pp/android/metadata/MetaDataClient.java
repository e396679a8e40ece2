/*
 * Keeps the animation metadata current. downloadMetaData asks the PPConnector for a hash and a zip
 * URL, then downloads and saves the zip and rebuilds the configuration when the hash differs from
 * the stored one. End of service is reported through the Handler, and a no-content reply discards
 * the saved data. getAnimation builds the configuration lazily from the saved zip and falls back
 * to the bundled default.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.metadata;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;

import java.util.zip.ZipInputStream;

import jp.co.valrovex.android.ranking.ar.pp.android.enums.ProcessState;
import jp.co.valrovex.android.ranking.ar.pp.android.util.FileHelper;
import jp.co.valrovex.android.ranking.ar.pp.android.util.HttpUtils;
import jp.co.valrovex.android.ranking.ar.pp.android.util.SharedPreferencesWrapper;
import jp.co.valrovex.android.ranking.ar.pp.android.util.ValidateUtils;
import jp.co.valrovex.pp.android.connector.PPConnector;
import jp.co.valrovex.pp.android.connector.model.MetaDataResult;
import jp.co.valrovex.pp.android.connector.model.PPConnectorResult;

public class MetaDataClient {

  private static final String META_DATA_FILE_NAME = "metadata.zip";
  /**
   * Shared-preferences key holding the hash of the last saved zip; when the server sends the same
   * hash, the download is skipped.
   */
  private static final String META_DATA_HASH_PREFERENCES_KEY_NAME = "meta_data_hash_key";

  private PPConnector ppConnector;
  private AnimationConfiguration configuration;
  private Handler handler;

  public MetaDataClient(PPConnector ppConnector, Handler handler) {
    this.ppConnector = ppConnector;
    this.handler = handler;
  }

  public void downloadMetaData() {

    PPConnectorResult ppResult = ppConnector.getMetaData();
    if (ppResult != null) {

      if (ppResult.isOk()) {

        MetaDataResult metaDataResult = (MetaDataResult) ppResult.getResultBody();
        if (metaDataResult != null) {

          // メタデータが届いてるか
          final String hash = metaDataResult.getHash();
          final String dataUrl = metaDataResult.getDataUrl();
          if (!ValidateUtils.isEmpty(hash) && !ValidateUtils.isEmpty(dataUrl)) {

            final String savedHash = SharedPreferencesWrapper.getString(
                META_DATA_HASH_PREFERENCES_KEY_NAME);
            if (!hash.equals(savedHash)) {

              // ダウンロードしたファイルが空じゃないか
              byte[] metaDataByteArray = HttpUtils.getResource(dataUrl);
              if (!ValidateUtils.isEmpty(metaDataByteArray)) {
                // The file is written before the hash is stored, and the configuration is rebuilt
                // from the new file right away.
                FileHelper.save(META_DATA_FILE_NAME, metaDataByteArray);
                SharedPreferencesWrapper.putString(META_DATA_HASH_PREFERENCES_KEY_NAME, hash);
                configuration = createAnimationConfiguration();
              }

            }

          }

        }

      } else if (ppResult.isEndOfService()) {

        Message msg = Message.obtain();
        // The what code 3 lets the handler recognise end of service through ProcessState.
        msg.what = ProcessState.END_OF_SERVICE.getValue();
        handler.sendMessage(msg);

      } else if (ppResult.isNoContent()) {

        // APIレスポンスが空の場合は保存済みのメタデータを破棄
        if (configuration != null && !configuration.isDefault()) {
          configuration = null;
          System.gc();
        }
        // Removing the hash makes the next OK reply download the zip again; a default
        // configuration stays in place because it never came from this file.
        SharedPreferencesWrapper.removeString(META_DATA_HASH_PREFERENCES_KEY_NAME);
        FileHelper.delete(META_DATA_FILE_NAME);

      }

    }

  }

  public AnimationDrawable getAnimation() {
    // Built on first use; later calls reuse it until downloadMetaData replaces or discards it.
    if (configuration == null) {
      configuration = createAnimationConfiguration();
    }
    return configuration.animation;
  }

  private AnimationConfiguration createAnimationConfiguration() {

    AnimationConfiguration configuration;

    // Falls back to the default only when load returns null; exceptions thrown while building
    // reach the caller.
    if (FileHelper.exists(META_DATA_FILE_NAME)) {
      ZipInputStream zis = null;
      try {
        zis = new ZipInputStream(FileHelper.getInputStrem(META_DATA_FILE_NAME));
        configuration = AnimationConfiguration.load(zis);
      } finally {
        FileHelper.closeQuietly(zis);
      }
      // an unreadable saved zip gives no configuration: the default one is used
      if (configuration == null) {
        configuration = AnimationConfiguration.loadDefault();
      }
    } else {
      configuration = AnimationConfiguration.loadDefault();
    }

    return configuration;

  }

}
