package com.obbelia.android;

import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EditorCompat {

  private static final Method applyMethod = findApplyMethod();

  private static Method findApplyMethod() {
    try {
      // This throws if the method is not found
      return Editor.class.getMethod("apply");
    }
    catch (NoSuchMethodException e) {
    }
    return null;
  }


  /**
   * Apply changes to the Editor. Will use apply() if available.
   * Falls back to commit if not.
   *
   * @param editor Editor to apply changes to
   */
  public static void apply(Editor editor) {
    if (applyMethod != null) {
      try {
        applyMethod.invoke(editor);
        return;
      }
      catch (InvocationTargetException e) {}
      catch (IllegalAccessException e) {}
    }
    // If we reach here apply() is unavailable or could not be invoked
    editor.commit();
  }

  public static void applyEditor(Editor editor) {
    apply(editor);
  }

}
