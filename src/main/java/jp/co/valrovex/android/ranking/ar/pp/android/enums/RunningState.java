/*
 * Two-state run flag; each helper tests identity against one constant.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.enums;

public enum RunningState {

  RUNNING,
  STOP,
  ;

  public boolean isRunning() {
    return RUNNING == this;
  }

  public boolean isStop() {
    return STOP == this;
  }

}
