package com.obbelia.android;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorCompat {
    /**
     * apply is looked up once by reflection. Where it is missing, it stays null and every call
     * uses commit.
     */
    private static final Method applyMethod = lookupApplyMethod();

    private static Method lookupApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            // This is fine.
            return null;
        }
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        // Also reached when invoking apply fails; commit writes synchronously.
        editor.commit();
    }
}
