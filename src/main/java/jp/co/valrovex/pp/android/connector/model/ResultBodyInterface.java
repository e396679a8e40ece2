package jp.co.valrovex.pp.android.connector.model;

import java.io.Serializable;

/**
 * PPConnectorのAPI実行の結果の抽象クラス
 */
public interface ResultBodyInterface extends Serializable {

    /**
     * JsonをParseする
     *
     * @return 解析結果のインスタンス
     */
    ResultBodyInterface parseJson(String resBody);

}
