/*
 * Fixed set of action constants, including three length options and separate confirm steps for
 * finish and delete.
 */
package app.camera;

public enum ActionType2 {

  CLOSE,
  NEW,
  OPEN_DETAIL,
  BACK,
  LENGTH_12,
  LENGTH_24,
  LENGTH_36,
  MYSTERY,
  CREATE,
  CANCEL_SHEET,
  ACTIVATE,
  PAUSE,
  FINISH,
  DEVELOP,
  EXPORT,
  DELETE,
  CONFIRM_FINISH,
  CONFIRM_DELETE,
  SKIP_FAILED,
}
