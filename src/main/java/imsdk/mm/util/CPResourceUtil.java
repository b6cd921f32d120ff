/*
 * Turns resource names into IDs at run time. Plain resource types go through
 * Resources.getIdentifier against the application's package. Declare-styleable entries are read as
 * static fields of an R$styleable class found by reflection. Missing names are logged.
 */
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

	public static int getLayoutId(Context context, String name) {
		return getIdByResources(context, "layout", name);
	}

	public static int getId(Context context, String name) {
		return getIdByResources(context, "id", name);
	}

	public static int getDrawableId(Context context, String name) {
		return getIdByResources(context, "drawable", name);
	}

	public static int getStyleId(Context context, String name) {
		return getIdByResources(context, "style", name);
	}

	/**
	 * One index of a declare-styleable, e.g. "CustomImageButton_custom_text". Only the R class
	 * knows these, so it is read by reflection.
	 */
	public static int getStyleable(Context context, String name) {
		Object value = getStyleableField(context, name);
		// The field may be the int[] of a whole styleable rather than an index; anything that is
		// not an Integer gives 0.
		if (!(value instanceof Integer)) {
			return 0;
		}
		return (Integer) value;
	}

	/**
	 * The attribute array of a declare-styleable, e.g. "CustomImageButton".
	 */
	public static int[] getStyleableArray(Context context, String name) {
		Object value = getStyleableField(context, name);
		if (!(value instanceof int[])) {
			return null;
		}
		return (int[]) value;
	}

	private static int getIdByResources(Context context, String defType, String name) {
		// getIdentifier returns 0 for an unknown name; e.g. type "layout" with name "chat_row"
		// resolves only if that layout is merged into the application's resources.
		int id = context.getResources().getIdentifier(name, defType, context.getPackageName());
		if (id == 0) {
			DTLog.e("resource not found: " + defType + "/" + name);
		}
		return id;
	}

	private static Object getStyleableField(Context context, String name) {
		// The application's R class is tried first, so its entries win when both classes exist.
		String[] packages = { context.getPackageName(), SDK_R_PACKAGE };
		for (String packageName : packages) {
			try {
				Field field = Class.forName(packageName + ".R$styleable").getField(name);
				// A static field, so no instance is needed; an int index comes back boxed as an
				// Integer.
				return field.get(null);
			} catch (ClassNotFoundException e) {
				// the next package
			} catch (NoSuchFieldException e) {
				// A missing field ends the search at once; the SDK's class is not tried once the
				// application's class has loaded.
				DTLog.e("styleable not found: " + name);
				return null;
			} catch (IllegalAccessException e) {
				DTLog.e("styleable not readable: " + name);
				return null;
			}
		}
		DTLog.e("no R$styleable for " + context.getPackageName());
		return null;
	}
}
