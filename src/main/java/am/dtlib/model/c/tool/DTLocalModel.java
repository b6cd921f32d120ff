/*
 * Persists a model object as a UTF-8 JSON file by reflecting over its fields. Subclasses set the
 * file name, directory lists, hierarchy depth (mLevel) and per-field hints, then call saveFile or
 * readFromFile. Saving collects declared fields through getJsonObject and writes them with
 * protectedWriteToFile. Reading parses the file and hands its keys to setObjectWithJSONObject,
 * which finds matching fields via getDeclaredField, converts lists, maps, enums and nested
 * objects, and assigns them. The debug setting read in the constructor picks which file name and
 * directory list getLocalFullPath uses, and saveFile and readFromFile are synchronized on the
 * instance.
 */
package am.dtlib.model.c.tool;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration calls addIgnoreField, addForceField, addFieldType and addRenameField just
 * store names for later reads and writes. A subclass therefore makes them, along with its file
 * name and directory setup, before calling readFromFile or saveFile.
 */
@Deprecated
public class DTLocalModel {

	/**
	 * Names listed here are skipped by both reading and writing. Adding the same name twice stores
	 * it again but changes nothing.
	 */
	public void addIgnoreField(String ignoreFieldName) {
		mIgnoreFieldsList.add(ignoreFieldName);
	}

	/**
	 * A forced field is written as a nested JSON object of its value's own declared fields. It is
	 * read back by creating the field's type with its no-argument constructor and filling it from
	 * that object.
	 */
	public void addForceField(String forceFieldName) {
		mForceFieldsList.add(forceFieldName);
	}

	/**
	 * Uses getFields, so the map holds public fields, inherited and static ones included, such as
	 * mLocalFileName and the FieldType_ constants. The file format instead uses declared fields of
	 * mLevel classes. A field whose read fails is left out and the error printed.
	 */
	public HashMap<String, Object> getModelHashMap() {
		HashMap<String, Object> result = new HashMap<String, Object>();

		Field[] fields = this.getClass().getFields();

		for (Field f : fields) {
			try {
				result.put(f.getName(), f.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * When DTAppEnv reports debug mode, the decrypted file name and directory list are selected;
	 * otherwise the encrypted ones are. mLevel starts at 1, so only the runtime class's own
	 * declared fields are stored unless a subclass raises it.
	 */
	public DTLocalModel() {
		super();

		if (!DTAppEnv.getIMSDKDebug()) {
			mEncrypted = true;
		} else {
			mEncrypted = false;
		}
		mLevel = 1;
	}

	/**
	 * Appends a path segment after the existing ones. getLocalFullPath joins this list in order
	 * under the SDK directory when mEncrypted is true.
	 */
	public void addDirectory(String directoryName) {
		mDirectoriesList.add(directoryName);
	}

	/**
	 * Same as addDirectory, for the list getLocalFullPath uses when mEncrypted is false.
	 */
	public void addDecryptedDirectory(String directoryName) {
		mDecryptedDirectoriesList.add(directoryName);
	}

	/**
	 * 替换/添加数据目录.<br>
	 * @param directoryName 目录名<br>
	 * @param level 文件层级，将清理该层及以下层目录<br>
	 */
	public void setDirectory(String directoryName, int level) {
		// 清除大于等于该层级的层级目录
		while (mDirectoriesList.size() > level) {
			// Trims the list to level entries, so the new name lands at index level when the list
			// was long enough: [a,b,c] with level 1 becomes [a,x]. A shorter list is not padded,
			// so [a] with level 3 becomes [a,x].
			mDirectoriesList.remove(mDirectoriesList.size() - 1);
		}

		// 添加目录
		mDirectoriesList.add(directoryName);
	}

	public void setDecryptedDirectory(String directoryName, int level) {
		// 清除大于等于该层级的层级目录
		while (mDecryptedDirectoriesList.size() > level) {
			// Same trimming rule as setDirectory, applied to the list used when mEncrypted is
			// false.
			mDecryptedDirectoriesList.remove(mDecryptedDirectoriesList.size()
					- 1);
		}

		// 添加目录
		mDecryptedDirectoriesList.add(directoryName);
	}

	/**
	 * Returns true here. isLocalFileExist, saveFile and removeFile give up when it returns false.
	 */
	public boolean generateLocalFullPath() {
		return true;
	}

	public String getLocalFullPath() {
		// The encrypted flag picks both the file name here and the directory list below. A null or
		// empty name falls back to the class's simple name, so a subclass UserInfo gives UserInfo.
		String filename = mEncrypted ? mLocalFileName : mDecryptedLocalFileName;

		if (null == filename || 0 >= filename.length()) {
			filename = this.getClass().getSimpleName();
		}

		String path = "";

		// The .txt suffix is added just for the decrypted, non-stream case, so UserInfo becomes
		// UserInfo.txt; stream data and encrypted names keep the name as given.
		if (!mEncrypted && !this.mIsStreamData) {
			if (!filename.endsWith(".txt")) {
				filename = filename + ".txt";
			}
		}

		if (DTAppEnv.getIMSDKDirectoryFullPath().length() > 0) {
			path = DTAppEnv.getIMSDKDirectoryFullPath();
		}

		ArrayList<String> arraylist = mEncrypted ? mDirectoriesList
				: mDecryptedDirectoriesList;

		// Example: base /data/im, list [u1, msg] and name Chat.txt give /data/im/u1/msg/Chat.txt.
		for (String str : arraylist) {
			path = new File(path, str).toString();
		}

		// The directory path, without the file name, goes to DTTool.checkCreateDirectory. The file
		// itself is not created here.
		DTTool.checkCreateDirectory(path);

		File file = new File(path, filename);

		return file.toString();
	}

	public boolean isLocalFileExist() {
		if (!this.generateLocalFullPath()) {
			return false;
		}

		String localfilepath = this.getLocalFullPath();

		File file = new File(localfilepath);

		// A directory at the same path counts as missing.
		if (file.exists() && file.isFile()) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the file, decodes it as UTF-8 and applies the JSON to this object. Returns false when
	 * the file is absent, unreadable, empty or not a JSON object; otherwise the result is that of
	 * setObjectWithJSONObject.
	 */
	public synchronized boolean readFromFile() {
		if (!this.isLocalFileExist()) {
			return false;
		}

		String rfile = this.getLocalFullPath();

		File file = new File(rfile);
		FileInputStream stream = null;

		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			DTLog.w(e.getMessage() + " \n filepath=" + rfile);

			return false;
		}

		byte[] bs;

		try {
			bs = new byte[stream.available()];
			stream.read(bs);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		String json = EncodingUtils.getString(bs, "UTF-8");

		if (null == json) {
			return false;
		}

		if (0 == json.length()) {
			return false;
		}

		JSONObject jsonObject = null;

		try {
			// The top level must be a JSON object; an array or a bare value fails here and is
			// logged.
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w(e.toString() + " json=" + json);
			return false;
		}

		// Only keys present in the file change fields, so fields with no key in the file keep
		// their current values.
		return this.setObjectWithJSONObject(this, jsonObject, mLevel,
				mForceFieldsList, mIgnoreFieldsList);
	}

	/**
	 * Number of classes whose declared fields are read and written, starting at the runtime class
	 * and moving to superclasses; 2 covers the subclass and its direct parent. It must not exceed
	 * the count of classes from the runtime class up to and including Object, since the walks call
	 * getSuperclass that many times.
	 */
	protected int mLevel = 0;
	/**
	 * When true, the decrypted file name gets no .txt suffix.
	 */
	protected boolean mIsStreamData = false;

	/**
	 * Applies each key of jsonObject to the same-named field of object, which is this when null,
	 * using getDeclaredField and so walking mLevel classes of object's hierarchy. Conversion runs
	 * in order: ArrayList, HashMap from a JSON object, HashMap from text, enum, then forced nested
	 * object, after which the value is assigned. Per-key problems are logged and the key skipped,
	 * and true is returned once all keys are processed.
	 */
	private boolean setObjectWithJSONObject(Object object,
			JSONObject jsonObject, int level,
			ArrayList<String> forceFieldsList, ArrayList<String> ignoreFieldsList) {
		if (null == object) {
			object = this;
		}

		Iterator<?> iterator = jsonObject.keys();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();

			if (null != ignoreFieldsList) {
				if (ignoreFieldsList.contains(key)) {
					continue;
				}
			}

			Object value = null;

			try {
				value = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.w(e.getMessage() + " \n jsonObject=" + jsonObject
						+ " \n key=" + key);
				continue;
			}

			Field f = getDeclaredField(object, key);

			if (null == f) {
				// A key written under an old name is retried under the name registered with
				// addRenameField. For example, an old key nick mapped to nickname sets the
				// nickname field.
				if (mOldNewFieldsMap.containsKey(key)) {
					f = getDeclaredField(object, mOldNewFieldsMap.get(key));
				}
			}

			if (null == f) {
				continue;
			}

			boolean converted = false;
			String fieldNameType = null;

			// Hints are keyed by the resolved field name, so a renamed key uses the hint of its
			// new field.
			if (this.mFieldTypeMap.containsKey(f.getName())) {
				fieldNameType = this.mFieldTypeMap.get(f.getName());
			}

			// Lists are rebuilt from the saved array's elements, so a comma, quote or escape inside
			// a string stays as saved. [1,2] gives Long 1 and 2 with the ArrayList<Long> hint.
			// A list saved as text, such as "1,2", is split on commas, and without the hint its
			// strings are stored with their surrounding quotes removed.
			if (f.getType().toString().equals("class java.util.ArrayList")) {
				// Stripping the first [ and ] turns [] into an empty string. An empty saved list
				// is therefore skipped, and the field keeps its current value instead of becoming
				// an empty list.
				String value_bak = value + "";
				value_bak = value_bak.replaceFirst("\\[", "");
				value_bak = value_bak.replaceFirst("\\]", "");

				if (value_bak.trim().length() == 0) {
					DTLog.d("value is null");
					continue;
				}

				String[] valueArr = value_bak.split(",");
				boolean isJSONArray = value instanceof JSONArray;
				if (isJSONArray) {
					valueArr = new String[((JSONArray) value).length()];
					for (int i = 0; i < valueArr.length; i++) {
						valueArr[i] = ((JSONArray) value).optString(i);
					}
				}

				if (null != fieldNameType
						&& fieldNameType.equals(FieldType_ArrayList_Long)) {
					ArrayList<Long> array = new ArrayList<Long>();
					for (int i = 0; i < valueArr.length; i++) {
						// Every element must parse as a long. Otherwise Long.parseLong throws
						// NumberFormatException out of readFromFile, since nothing on this path
						// catches it.
						array.add(Long.parseLong(valueArr[i].trim()));
					}
					value = array;
				} else {
					ArrayList<String> array = new ArrayList<String>();
					for (int i = 0; i < valueArr.length; i++) {
						array.add(isJSONArray ? valueArr[i] : this.toStr(valueArr[i]));
					}
					value = array;
				}

				converted = true;
			}

			// A saved map is rebuilt from its keys, so a colon, '=' or comma inside a key or value
			// stays as saved.
			if (f.getType().toString().equals("class java.util.HashMap")
					&& value instanceof JSONObject) {
				JSONObject mapObject = (JSONObject) value;
				HashMap<String, Object> map = new HashMap<String, Object>();
				Iterator<?> mapKeys = mapObject.keys();
				while (mapKeys.hasNext()) {
					String mapKey = (String) mapKeys.next();
					// With a Boolean or Long hint, values not readable as that type become false
					// or 0 through the opt getters. Without a hint, every value is kept in its
					// string form.
					if (FieldType_HashMap_StringBoolean.equals(fieldNameType)) {
						map.put(mapKey, mapObject.optBoolean(mapKey));
					} else if (FieldType_HashMap_StringLong.equals(fieldNameType)) {
						map.put(mapKey, mapObject.optLong(mapKey));
					} else {
						map.put(mapKey, mapObject.optString(mapKey));
					}
				}
				value = map;
				converted = true;
			}

			// Maps saved as text are rebuilt from it. {"a":true,"b":false} has its braces stripped
			// and is split on commas, and each "key":value pair is split on ':'. The '=' branch is
			// tried first so that the k=v text form is handled too. A key with no value gets false,
			// 0 or "" depending on the map type.
			if (f.getType().toString().equals("class java.util.HashMap") && !converted) {
				String value_bak = value + "";
				if (value_bak.trim().length() == 0) {
					DTLog.d("HashMap value is null");
					continue;
				}
				// Braces are removed only when they are the first and last characters of the
				// untrimmed text.
				if ("{".equals(value_bak.charAt(0) + "")
						&& "}".equals(value_bak.charAt(value_bak.length() - 1)
								+ "")) {
					value_bak = value_bak.substring(1, value_bak.length() - 1);
				}
				// Example with the Long hint: a=1,b gives a=1 and b=0. A pair with more than one
				// separator, such as a=1=2 or k:x:y, matches neither length and is dropped.
				String[] newValueArr = value_bak.split(",");

				if (null != fieldNameType
						&& fieldNameType
								.equals(FieldType_HashMap_StringBoolean)) {
					HashMap<String, Boolean> map = new HashMap<String, Boolean>();
					for (int i = 0; i < newValueArr.length; i++) {
						if (newValueArr[i] == null
								|| newValueArr[i].trim().length() == 0) {
							continue;
						}
						if (newValueArr[i].trim().contains("=")) {
							String[] nvArr = newValueArr[i].trim().split("=");
							if (nvArr.length == 2) {
								// replaceMH drops every double quote and '=' from the key, so
								// "a":true yields key a. replaceMHBoolean accepts just true or
								// TRUE.
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMHBoolean(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), false);
							}
						} else if (newValueArr[i].trim().contains(":")) {
							String[] nvArr = newValueArr[i].trim().split(":");
							if (nvArr.length == 2) {
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMHBoolean(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), false);
							}
						} else {
							map.put(this.replaceMH(newValueArr[i].trim()),
									false);
						}
					}
					value = map;
				} else if (null != fieldNameType
						&& fieldNameType.equals(FieldType_HashMap_StringLong)) {
					HashMap<String, Long> map = new HashMap<String, Long>();
					for (int i = 0; i < newValueArr.length; i++) {
						if (newValueArr[i] == null
								|| newValueArr[i].trim().length() == 0) {
							continue;
						}
						if (newValueArr[i].trim().contains("=")) {
							String[] nvArr = newValueArr[i].trim().split("=");
							if (nvArr.length == 2) {
								// replaceMHLong turns a blank value into 0 and otherwise parses
								// the unquoted text, throwing NumberFormatException on non-numeric
								// input.
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMHLong(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), 0L);
							}
						} else if (newValueArr[i].trim().contains(":")) {
							String[] nvArr = newValueArr[i].trim().split(":");
							if (nvArr.length == 2) {
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMHLong(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), 0L);
							}
						} else {
							map.put(this.replaceMH(newValueArr[i].trim()), 0L);
						}
					}
					value = map;
				} else if (null != fieldNameType
						&& fieldNameType.equals(FieldType_HashMap_StringString)) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < newValueArr.length; i++) {
						if (newValueArr[i] == null
								|| newValueArr[i].trim().length() == 0) {
							continue;
						}
						if (newValueArr[i].trim().contains("=")) {
							String[] nvArr = newValueArr[i].trim().split("=");
							if (nvArr.length == 2) {
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMH(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), "");
							}
						} else if (newValueArr[i].trim().contains(":")) {
							String[] nvArr = newValueArr[i].trim().split(":");
							if (nvArr.length == 2) {
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMH(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), "");
							}
						} else {
							map.put(this.replaceMH(newValueArr[i].trim()), "");
						}
					}
					value = map;
				} else {
					// With no hint or an unrecognized one, values are stored as strings in a
					// HashMap<String, Object>.
					HashMap<String, Object> map = new HashMap<String, Object>();
					for (int i = 0; i < newValueArr.length; i++) {
						if (newValueArr[i] == null
								|| newValueArr[i].trim().length() == 0) {
							continue;
						}
						if (newValueArr[i].trim().contains("=")) {
							String[] nvArr = newValueArr[i].trim().split("=");
							if (nvArr.length == 2) {
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMH(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), "");
							}
						} else if (newValueArr[i].trim().contains(":")) {
							String[] nvArr = newValueArr[i].trim().split(":");
							if (nvArr.length == 2) {
								map.put(this.replaceMH(nvArr[0].trim()),
										this.replaceMH(nvArr[1].trim()));
							} else if (nvArr.length == 1) {
								map.put(this.replaceMH(nvArr[0].trim()), "");
							}
						} else {
							map.put(this.replaceMH(newValueArr[i].trim()), "");
						}
					}
					value = map;
				}

				converted = true;
			}

			// Enum values are looked up by constant name through the enum's static valueOf, so
			// "RED" for a Color field gives Color.RED. A string naming no constant, or a
			// non-string value, is logged and the key skipped.
			if (f.getType().isEnum()) {
				DTLog.i("field.getGenericType().toString()2=="
						+ f.getGenericType().toString());

				Class<?> c = f.getType();

				Method method = null;

				try {
					method = c.getDeclaredMethod("valueOf", String.class);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					DTLog.w("c.getDeclaredMethod error!");
					continue;
				}

				try {
					// valueOf is static, so the receiver passed to invoke is ignored.
					value = method.invoke(c, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					DTLog.w("method.invoke error! c=" + c + " value=" + value);
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					DTLog.w("method.invoke error! c=" + c + " value=" + value);
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					DTLog.w("method.invoke error! c=" + c + " value=" + value);
					continue;
				}
			}

			// Checked by field name after the conversions above. The field's type needs an
			// accessible no-argument constructor. The new instance is filled with no force or
			// ignore lists, so fields inside it are set from plain JSON values.
			if (this.mForceFieldsList.contains(f.getName())) {
				if (!(value instanceof JSONObject)) {
					DTLog.w("value is not JSONObject");
					continue;
				}

				JSONObject forceJsonObject = (JSONObject) value;

				try {
					value = f.getType().newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					DTLog.w("field.getType().newInstance() error!");
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					DTLog.w("field.getType().newInstance() error!");
					continue;
				}

				if (!this.setObjectWithJSONObject(value, forceJsonObject, 1,
						null, null)) {
					DTLog.w("setObjectWithJSONObject error! value=" + value
							+ " forceJsonObject=" + forceJsonObject);
					continue;
				}
			}

			// Lets reflection set private fields of subclasses.
			f.setAccessible(true);

			// A null value is logged and the field left unchanged.
			if (null == value) {
				DTLog.d("key:" + key + ", value is null \n"
						+ f.getGenericType().toString() + " \n"
						+ f.getType().toString());
			} else {
				try {
					// A type mismatch, such as a JSON number into a String field, throws
					// IllegalArgumentException; it is logged and the field keeps its value.
					f.set(object, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

					DTLog.w(e.toString() + "key:" + key + ", value:" + value
							+ "\nfield.getName():" + f.getName()
							+ "\nfield.getGenericType():"
							+ f.getGenericType().toString() + "\nfield.getType():"
							+ f.getType().toString() + " " + f.getType().isEnum()
							+ "\nfield.getDeclaringClass():"
							+ f.getDeclaringClass().toString() + "\n"
							+ f.getDeclaringClass().isEnum());

				} catch (IllegalAccessException e) {
					e.printStackTrace();
					DTLog.w(e.toString() + "\nkey:" + key + ", value:" + value
							+ "\nfield.getName():" + f.getName()
							+ "\nfield.getGenericType():"
							+ f.getGenericType().toString() + "\nfield.getType():"
							+ f.getType().toString() + " " + f.getType().isEnum()
							+ "\nfield.getDeclaringClass():"
							+ f.getDeclaringClass().toString() + "\n"
							+ f.getDeclaringClass().isEnum());

				}
			}
		}

		return true;
	}

	/**
	 * Builds the JSON object for object, which is this when null, from the declared fields of
	 * level classes starting at its runtime class. Static fields, fields typed exactly Runnable
	 * and names in ignoreFieldsList are left out. String and Long lists become JSON arrays, and
	 * String-keyed HashMaps become JSON objects. Forced fields are replaced by a nested object of
	 * their value's own declared fields.
	 */
	private JSONObject getJsonObject(Object object, int level,
			ArrayList<String> forceFieldsList, ArrayList<String> ignoreFieldsList) {
		if (null == object) {
			object = this;
		}

		ArrayList<Field> fieldsList = new ArrayList<Field>();

		Class<?> clazz = object.getClass();

		// With a level reaching DTLocalModel, its own non-static fields, such as mLocalFileName
		// and the directory lists, are written as well unless ignored.
		for (int i = 0; i < level; ++i) {
			java.lang.reflect.Field[] declaredFields = clazz
					.getDeclaredFields();
			for (java.lang.reflect.Field f : declaredFields) {
				// Matched on the exact declared type text, so a field typed as a Runnable subtype
				// is still written.
				if (f.getGenericType().toString().equals("java.lang.Runnable")) {
					continue;
				}
				fieldsList.add(f);
			}
			clazz = clazz.getSuperclass();
		}

		JSONObject result = new JSONObject();

		for (Field field : fieldsList) {
			if (null != ignoreFieldsList) {
				if (ignoreFieldsList.contains(field.getName())) {
					continue;
				}
			}

			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			field.setAccessible(true);

			Object value = null;

			try {
				value = field.get(object);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				DTLog.w("field.get(object) error! field=" + field.getName()
						+ " object=" + object + " field.getGenericType().toString()="
						+ field.getGenericType().toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				DTLog.w("field.get(object) error! field=" + field.getName()
						+ " object=" + object + " field.getGenericType().toString()="
						+ field.getGenericType().toString());
			}

			if (null != value &&
			field.getGenericType().toString()
					.equals("java.util.ArrayList<java.lang.String>")) {
				if (!(value instanceof ArrayList<?>)) {
					DTLog.w("!(value instanceof ArrayList)");
					return result;
				}

				@SuppressWarnings("unchecked")
				ArrayList<String> array = (ArrayList<String>) value;

				value = new JSONArray(array);
			}

			if (null != value
					&& field.getGenericType().toString()
							.equals("java.util.ArrayList<java.lang.Long>")) {
				if (!(value instanceof ArrayList<?>)) {
					DTLog.w("!(value instanceof ArrayList)");
					return result;
				}

				@SuppressWarnings("unchecked")
				ArrayList<Long> array = (ArrayList<Long>) value;

				value = new JSONArray(array);
			}

			// Matched by the generic type's text prefix, so HashMap<String, Boolean>, <String,
			// Long> and <String, String> qualify. A raw HashMap, or one keyed by another type, is
			// passed to put unchanged.
			if (null != value
					&& field.getGenericType().toString()
							.startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
				if (!(value instanceof HashMap<?, ?>)) {
					DTLog.w("!(value instanceof HashMap)");
					return result;
				}

				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) value;

				value = new JSONObject(map);
			}

			// A forced field is serialized from its value's own declared fields at level 1, with
			// no nested force or ignore lists.
			if (null != forceFieldsList) {
				if (forceFieldsList.contains(field.getName())) {
					value = this.getJsonObject(value, 1, null, null);
				}
			}

			try {
				// org.json drops the key when value is null, so null fields are absent from the
				// file and are left as they are when read back.
				result.put(field.getName(), value);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.w("result.put(field.getName(), value) error! "
						+ ", field.getName()=" + field.getName() + " value="
						+ value + " field.getGenericType().toString()="
						+ field.getGenericType().toString());
			}
		}

		return result;
	}

	/**
	 * Writes this object's JSON, built at mLevel, as UTF-8 to getLocalFullPath, replacing any
	 * earlier content. Returns false when the path is refused or the write fails.
	 */
	public synchronized boolean saveFile() {
		if (!this.generateLocalFullPath()) {
			return false;
		}

		JSONObject jsonObject = this.getJsonObject(null, mLevel,
				mForceFieldsList, mIgnoreFieldsList);

		if (!mIgnoreFieldsList.isEmpty()) {
			for (String key : mIgnoreFieldsList) {
				jsonObject.remove(key);
			}
		}

		try {
			return protectedWriteToFile(jsonObject.toString().getBytes("UTF8"),
					this.getLocalFullPath());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.w("UnsupportedEncodingException error! jsonObject="
					+ jsonObject.toString() + " path=" + this.getLocalFullPath());
			return false;
		}
	}

	/**
	 * Deletes the file at the current path if present. The outcome of delete is not reported, and
	 * directories are left in place.
	 */
	public void removeFile() {
		if (!this.generateLocalFullPath()) {
			return;
		}

		String localfilepath = this.getLocalFullPath();

		File file = new File(localfilepath);

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns the first declared field named key found while walking up to mLevel classes from
	 * object's runtime class, so a subclass field hides a parent field of the same name. Null or
	 * empty keys, and names not found within mLevel classes, give null. With mLevel 2, a field
	 * declared only in the direct parent is found on the second step.
	 */
	private Field getDeclaredField(Object object, String key) {
		if (null == key) {
			DTLog.w("key == null");
			return null;
		}

		if (0 == key.length()) {
			DTLog.w("key.length() == 0");
			return null;
		}

		if (null == object) {
			object = this;
		}

		Field f = null;

		Class<?> clazz = object.getClass();

		for (int i = 0; i < mLevel; ++i) {
			try {
				f = clazz.getDeclaredField(key);
				break;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
				continue;
			}
		}

		return f;
	}



	/**
	 * Returns the file content as bytes, or null when the file is missing or reading fails; these
	 * failures are not logged.
	 */
	protected byte[] protectedReadFromFile(String localFullPath) {
		File file = new File(localFullPath);

		if (!file.exists()) {
			return null;
		}

		FileInputStream stream = null;

		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}

		try {
			byte[] b = new byte[stream.available()];
			stream.read(b);
			stream.close();

			return b;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Creates the parent directories and the file when missing. FileOutputStream then replaces any
	 * previous content. Returns false when writing fails.
	 */
	protected synchronized boolean protectedWriteToFile(byte[] buffer,
			String localFullPath) {
		// check parent directory
		File parentfile;

		File file = new File(localFullPath);

		if (!file.exists()) {
			parentfile = file.getParentFile();

			if (!parentfile.exists()) {
				if (!parentfile.mkdirs()) {
					DTLog.w("create localPath error:" + localFullPath);
					return false;
				}
			}

			try {
				if (!file.createNewFile()) {
					DTLog.w("file createNewFile error! filepath=" + file.toString());
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("file createNewFile error! filepath=" + file.toString());
				return false;
			}
		}

		file.setReadable(true);
		file.setWritable(true);
		file = null;

		FileOutputStream fileOutputStream = null;

		try {
			// Opening without append truncates the file, so a shorter buffer leaves none of the
			// old bytes behind.
			fileOutputStream = new FileOutputStream(localFullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.w("FileOutputStream error! localFullPath=" + localFullPath);

			return false;
		}

		try {
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.w("fileOutputStream.write error! ");
			return false;
		} finally {
			try {
				if (null != fileOutputStream) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("fileOutputStream.close error!");
			}
		}
		return true;
	}

	/**
	 * Maps an old JSON key to a current field name for reading. Saving writes the current name, so
	 * the next save stores the key under its new name.
	 */
	protected void addRenameField(String oldfieldname, String newfieldname) {
		mOldNewFieldsMap.put(oldfieldname, newfieldname);
	}

	/**
	 * Names skipped both when reading keys and when writing fields; filled by addIgnoreField.
	 */
	private ArrayList<String> mIgnoreFieldsList = new ArrayList<String>();
	/**
	 * Field names handled as nested objects on both read and write; filled by addForceField.
	 */
	private ArrayList<String> mForceFieldsList = new ArrayList<String>();

	/**
	 * Per-field type hints keyed by field name, consulted when rebuilding lists and maps on
	 * reading.
	 */
	private HashMap<String, String> mFieldTypeMap = new HashMap<String, String>();
	/**
	 * File name used when mEncrypted is true; when empty, the class's simple name is used.
	 */
	public String mLocalFileName = "";
	/**
	 * File name used when mEncrypted is false; when empty, the class's simple name is used, plus
	 * .txt unless mIsStreamData.
	 */
	public String mDecryptedLocalFileName = "";

	/**
	 * Set in the constructor from DTAppEnv's debug flag. It picks between the two file names and
	 * the two directory lists.
	 */
	private boolean mEncrypted = false;

	private ArrayList<String> mDirectoriesList = new ArrayList<String>();
	private ArrayList<String> mDecryptedDirectoriesList = new ArrayList<String>();
	/**
	 * Old JSON key to current field name, consulted when a key matches no declared field.
	 */
	private HashMap<String, String> mOldNewFieldsMap = new HashMap<String, String>();

	/**
	 * The pattern accepts zero or more digits, so an empty string counts as numeric while signs,
	 * spaces and decimal points do not. For example, 123 is true, while -1 and 1.5 are false.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * True only for a non-empty array whose trimmed elements are all digit strings, and an element
	 * that is blank after trimming passes. For example, [12, " 3 "] is true and [1a] is false.
	 */
	public boolean isNumeric(String[] valueArr) {
		boolean b = false;
		if (null == valueArr || 0 == valueArr.length) {
			return false;
		}
		for (int i = 0; i < valueArr.length; i++) {
			Pattern pattern = Pattern.compile("[0-9]*");
			b = pattern.matcher(valueArr[i].trim()).matches();
			if (!b) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Trims, then removes one pair of double quotes when the text both starts and ends with one.
	 * Null or blank input gives an empty string, and " "abc" " gives abc.
	 */
	public String toStr(String str) {
		String newStr = "";
		if (str == null || str.trim().length() == 0) {
			return newStr;
		}
		newStr = str;
		newStr = newStr.trim();
		if ("\"".equals(newStr.charAt(0) + "")
				&& "\"".equals(newStr.charAt(newStr.length() - 1) + "")) {
			newStr = newStr.substring(1, newStr.length() - 1);
		}
		return newStr;
	}

	/**
	 * Removes every double quote and every '=' anywhere in the text, not just at the ends.
	 */
	public String replaceMH(String str) {
		str = str.replaceAll("\"", "");
		str = str.replaceAll("=", "");
		return str;
	}

	/**
	 * Blank input, or text left blank after removal, gives 0. Other text must parse as a long, so
	 * "42" gives 42.
	 */
	public long replaceMHLong(String str) {
		if (str == null || str.trim().length() == 0) {
			return 0;
		}
		str = str.replaceAll("\"", "");
		str = str.replaceAll("=", "");
		if (str == null || str.trim().length() == 0) {
			return 0;
		}
		return Long.parseLong(str);
	}

	/**
	 * Just true and TRUE, after quote removal, count as true; True or 1 give false.
	 */
	public boolean replaceMHBoolean(String str) {
		str = str.replaceAll("\"", "");
		str = str.replaceAll("=", "");
		return (str.equals("true") || str.equals("TRUE"));
	}

	/**
	 * Hint strings for addFieldType, compared with equals, so the exact text matters, including
	 * the space after the comma. Any ArrayList hint other than the Long one, this one included,
	 * yields ArrayList<String>.
	 */
	public static final String FieldType_ArrayList_String = "ArrayList<String>";
	public static final String FieldType_ArrayList_Long = "ArrayList<Long>";
	public static final String FieldType_HashMap_StringString = "HashMap<String, String>";
	public static final String FieldType_HashMap_StringLong = "HashMap<String, Long>";
	public static final String FieldType_HashMap_StringBoolean = "HashMap<String, Boolean>";

	/**
	 * 用于Object的内容与json对应不上时 , 添加字段类型对应提示 .<br>
	 * 添加字段类型对应提示 .<br>
	 * 
	 * @param fieldname
	 *            字段名<br>
	 * @param fieldTypeName
	 *            String类型字段名<br>
	 */
	public void addFieldType(String fieldname, String fieldTypeName) {
		// A second hint for the same field name is ignored, so the first registration wins.
		if (!this.mFieldTypeMap.containsKey(fieldname)) {
			this.mFieldTypeMap.put(fieldname, fieldTypeName);
		}
	}
}
