package imsdk.mm.util;

import am.imsdk.t.DTLog;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Finds the SDK's resources by name in the application's package, so the SDK's code needs no
 * R class of its own. Every lookup returns 0 (or null for arrays) when the name is missing.
 */
public class CPResourceUtil {
	/**
	 * Package of the R class aapt generates for the SDK's own resources (--custom-package). It is
	 * tried when the application's package has no R class, as when the SDK is built on its own.
	 */
	private static final String SDK_R_PACKAGE = "imsdk";

	public static int getLayoutId(Context paramContext, String paramString) {
		return getIdByResources(paramContext, "layout", paramString);
	}

	public static int getId(Context paramContext, String paramString) {
		return getIdByResources(paramContext, "id", paramString);
	}

	public static int getDrawableId(Context paramContext, String paramString) {
		return getIdByResources(paramContext, "drawable", paramString);
	}

	public static int getStyleId(Context paramContext, String paramString) {
		return getIdByResources(paramContext, "style", paramString);
	}

	/**
	 * One index of a declare-styleable, e.g. "CustomImageButton_custom_text". Only the R class
	 * knows these, so it is read by reflection.
	 */
	public static int getStyleable(Context paramContext, String paramString) {
		Object value = getStyleableField(paramContext, paramString);
		if (!(value instanceof Integer)) {
			return 0;
		}
		return (Integer) value;
	}

	/**
	 * The attribute array of a declare-styleable, e.g. "CustomImageButton".
	 */
	public static int[] getStyleableArray(Context paramContext, String paramString) {
		Object value = getStyleableField(paramContext, paramString);
		if (!(value instanceof int[])) {
			return null;
		}
		return (int[]) value;
	}

	private static int getIdByResources(Context paramContext, String defType, String paramString) {
		int id = paramContext.getResources().getIdentifier(paramString, defType, paramContext.getPackageName());
		if (id == 0) {
			DTLog.e("resource not found: " + defType + "/" + paramString);
		}
		return id;
	}

	private static Object getStyleableField(Context paramContext, String paramString) {
		String[] packages = { paramContext.getPackageName(), SDK_R_PACKAGE };
		for (String packageName : packages) {
			try {
				Field field = Class.forName(packageName + ".R$styleable").getField(paramString);
				return field.get(null);
			} catch (ClassNotFoundException e) {
				// the next package
			} catch (NoSuchFieldException e) {
				DTLog.e("styleable not found: " + paramString);
				return null;
			} catch (IllegalAccessException e) {
				DTLog.e("styleable not readable: " + paramString);
				return null;
			}
		}
		DTLog.e("no R$styleable for " + paramContext.getPackageName());
		return null;
	}
}
