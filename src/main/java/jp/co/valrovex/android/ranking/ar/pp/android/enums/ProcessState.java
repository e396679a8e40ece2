/*
 * Numeric result codes for background work, used as Message.what values, as MetaDataClient does
 * for END_OF_SERVICE.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.enums;

public enum ProcessState {

  COMPLETE(1),
  ERROR(2),
  END_OF_SERVICE(3),
  ;

  private int value;

  ProcessState(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public boolean isComplete() {
    return value == COMPLETE.value;
  }

  public boolean isError() {
    return value == ERROR.value;
  }

  public boolean isEndOfService() {
    return value == END_OF_SERVICE.value;
  }

  /**
   * Checks the codes 1, 2 and 3 in turn; any other number, such as 0 or 4, gives null, so callers
   * must check before using the result.
   */
  public static ProcessState parse(int value) {
    return COMPLETE.value == value ? COMPLETE
                                   : ERROR.value == value ? ERROR
                                                          : END_OF_SERVICE.value == value ? END_OF_SERVICE
                                                                                          : null;
  }

}
