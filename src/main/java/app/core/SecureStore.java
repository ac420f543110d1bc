/*
 * Persists settings per file under the app's files/settings directory, keyed by each key's integer
 * id, with every value held as text: JSON for numbers, booleans and objects, a fixed pattern for
 * dates, and strings as given. Reads go through an in-memory cache and fall back to a per-key
 * default map. Each write saves the whole cache, encrypted through DeviceCipher when enabled, and
 * then notifies value listeners outside the lock. Batch edits defer saving and notification to the
 * end of the outermost batch, and a second ".ro" file records the ids marked read-only.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonNull;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;

public class SecureStore<T extends HasId>
{

	/**
	 * Returned by getDate when a key is missing or its text does not parse.
	 */
	private static Date EPOCH_DATE = new Date(0);

	/**
	 * Per-thread formatter for stored dates, pattern "yyyy-MM-dd'T'HH:mm:ss.SSSZ".
	 */
	public static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>()
	{
		@Override
		protected final DateFormat initialValue()
		{
			// SimpleDateFormat is not thread-safe, so each thread gets its own instance; the
			// pattern matches the Gson date format, so dates inside objects and dates from putDate
			// use the same text.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		}
	};


	/**
	 * Guards the cache, readOnlyKeys, listeners and batch state.
	 */
	protected final Object lock = new Object();
	private final Context context;
	private final String fileName;
	private final File settingsDir;
	protected final Map<T, Object> defaults;
	private final boolean encrypted;
	private final CipherService encryptor;
	private final ArrayList<ValueCallback> listeners;
	public final Gson gson;

	/**
	 * Nesting depth of beginBatchEdit calls; saving and notification happen only when it returns
	 * to zero.
	 */
	private volatile int batchDepth;
	/**
	 * Keys changed during the current batch, each listed once.
	 */
	private volatile ArrayList<T> pendingChanges;
	/**
	 * Maps an integer key id to its stored text; a key present with a null value hides its
	 * default.
	 */
	private volatile Map<Integer, String> cache;
	/**
	 * Ids of the keys that remote settings made read-only, kept in their own file beside the
	 * values.
	 */
	private volatile Set<Integer> readOnlyKeys;
	
	private SecureStore(Context context, String fileName, Map<T, Object> defaultValues, Boolean encrypt)
	{
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
		gson = builder.create();
		batchDepth = 0;
		listeners = new ArrayList<ValueCallback>();
		
		synchronized (lock)
		{
			this.context = context;
			this.fileName = fileName;
			settingsDir = new File(this.context.getFilesDir(), "settings");
			if (!settingsDir.exists())
				settingsDir.mkdir();
			if (defaultValues == null)
				defaults = new HashMap<T, Object>();
			else
				defaults = defaultValues;
			// Both public constructors pass TRUE, so the stores they build are always encrypted.
			encrypted = encrypt.booleanValue();
			if (encrypted)
				encryptor = DeviceCipher.getInstance(context);
			else
				encryptor = null;
			// The file is read once here; afterwards reads come only from the cache.
			cache = loadCache();
			readOnlyKeys = loadReadOnlyKeys();
		}
	}
	
	public SecureStore(Context context, String fileName)
	{
		this(context, fileName, null, Boolean.TRUE);
	}
	
	public SecureStore(Context context, String fileName, Map<T, Object> defaultValues)
	{
		this(context, fileName, defaultValues, Boolean.TRUE);
	}
	
	/**
	 * Deletes every file in the settings directory; stores already built keep their in-memory
	 * caches and write them back on their next save.
	 */
	public static void clearAll(Context context)
	{
		File settingsDir = new File(context.getFilesDir(), "settings");
		if (settingsDir.exists() && settingsDir.isDirectory())
		{
			File[] files = settingsDir.listFiles();
			for (File file : files)
				file.delete();
		}
	}

	private void notifyListeners(T key)
	{
		ArrayList<ValueCallback> listeners2;
		synchronized (lock)
		{
			// Copying the list under the lock lets callbacks run without holding it and add or
			// remove listeners without disturbing this loop. An exception from one listener is
			// swallowed so the rest still run.
			listeners2 = new ArrayList<ValueCallback>(listeners);
		}
		for (ValueCallback listener : listeners2)
		{
			try
			{
				listener.onValue(key);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final boolean isBatchEdit() {
		synchronized (lock) {
			return (batchDepth > 0);
		}
	}
	
	public final void beginBatchEdit()
	{
		synchronized (lock)
		{
			batchDepth++;
			// Only the outermost begin starts a fresh pending list; nested begins share it.
			if (batchDepth == 1) 
				pendingChanges = new ArrayList<T>();
		}
	}
	
	public final void flushPending()
	{
		// Closes one batch level; only the outermost close returns keys, and each is then notified
		// outside the lock.
		ArrayList<T> pending = endBatchEdit();
		if (pending != null)
			for (T key : pending)
				notifyListeners(key);
	}

	private ArrayList<T> endBatchEdit()
	{
		ArrayList<T> pending2 = null;
		synchronized (lock)
		{
			batchDepth--;
			// An end without a matching begin throws.
			if (batchDepth < 0)
				throw new UnsupportedOperationException("endBatchEdit");
			if (batchDepth == 0) {
				// The cache is saved once for the whole batch, and the pending keys are copied
				// before the list is cleared.
				writeCache(cache);
				pending2 = new ArrayList<T>(pendingChanges);
				pendingChanges.clear();
			}
		}
		return pending2;
	}

	public final void cancelBatchEdit()
	{
		synchronized (lock)
		{
			// Only an unnested batch can be cancelled: the file is reread, dropping every put
			// since begin, and no listener is notified.
			if (batchDepth == 1)
			{
				batchDepth = 0;
				pendingChanges.clear();
				cache = loadCache();
			}
			else
				throw new UnsupportedOperationException("cancelBatchEdit");
		}
	}
	
	public final void clear()
	{
		// Deletes both files and resets the in-memory state; listeners are not notified and batch
		// state is left as is.
		synchronized (lock) {
			(new File(settingsDir, this.fileName)).delete();
			cache = new HashMap<Integer, String>();
			(new File(settingsDir, this.fileName + ".ro")).delete();
			readOnlyKeys = new HashSet<Integer>();
		}
	}

	public final <R> void putObject(T key, R object, Class<R> classOfT)
	{
		String json;
		// A String is stored as given, not quoted as JSON, the same as putString; null stores a
		// null entry that hides any default.
		if (object != null)
			json = object instanceof String ? (String)object : gson.toJson(object, classOfT);
		else
			json = null;
		putRaw(key, json);
	}

	public final <R> void putObject(T key, R object, Type type)
	{
		String json;
		if (object != null)
			json = object instanceof String ? (String)object : gson.toJson(object, type);
		else
			json = null;
		putRaw(key, json);
	}
	
	public final void putString(T key, String value)
	{
		putRaw(key, value);
	}
	
	public final void putInt(T key, int value)
	{
		// For example 42 is stored as the text 42, and putBoolean stores true or false.
		String json = gson.toJson(Integer.valueOf(value), int.class);
		putRaw(key, json);
	}
	
	public final void putLong(T key, long value)
	{
		String json = gson.toJson(Long.valueOf(value), long.class);
		putRaw(key, json);
	}
	
	public final void putBoolean(T key, boolean value)
	{
		String json = gson.toJson(Boolean.valueOf(value), boolean.class);
		putRaw(key, json);
	}
	
	public final void putDate(T key, Date value)
	{
		String json = (value != null ? dateFormat.get().format(value) : null);
		putRaw(key, json);
	}
	
	public final void putAll(Map<T, Object> source)
	{
		ArrayList<T> pending;
		// Holding the lock across the loop keeps other threads' puts out of this batch; the lock
		// is reentrant, so the nested calls can take it again.
		synchronized (this.lock) {
			beginBatchEdit();
			try {
				for (Map.Entry<T, Object> entry : source.entrySet()) {
					Object o = entry.getValue();
					// Dates go through putDate so getDate can parse them; other values are
					// serialized by their runtime class.
					if (o instanceof Date)
						putDate(entry.getKey(), (Date)o);
					else if (o == null)
						putRaw(entry.getKey(), null);
					else
						putObject(entry.getKey(), o, o.getClass());
				}
				pending = endBatchEdit();
			} catch (Throwable t) {
				// On failure, a batch this call opened is cancelled, which reverts the cache,
				// while a batch nested in a caller's only has its own level closed; the error is
				// then rethrown.
				if (batchDepth == 1)
					cancelBatchEdit();
				else if (batchDepth > 1)
					endBatchEdit();
				throw t;
			}
		}
		if (pending != null)
			for (T key : pending)
				notifyListeners(key);
	}
	
	public final String getString(T key)
	{
		String result = null;
		try {
			// A missing key without a default, or any read error, gives null.
			result = readRaw(key);
		} catch (Exception e) {
		}
		return result;
	}
	
	public final int getInt(T key)
	{
		int result = 0;
		try {
			// A missing key or unparsable text gives 0; the stored text 42 gives 42.
			String json = readRaw(key);
			if (json != null)
			{
				Class<Integer> rawType = int.class;
				Object result2 = (json == null ? null : gson.fromJson(new StringReader(json), rawType));
				result = Primitives.wrap(rawType).cast(result2).intValue();
			} else
				result = 0;
		} catch (Exception e) {
		}
		return result;
	}
	
	public final long getLong(T key)
	{
		long result = 0;
		try {
			String json = readRaw(key);
			if (json != null)
			{
				Class<Long> rawType = long.class;
				Object result2 = (json == null ? null : gson.fromJson(new StringReader(json), rawType));
				result = Primitives.wrap(rawType).cast(result2).longValue();
			} else
				result = 0;
		} catch (Exception e) {
		}
		return result;
	}
	
	public final Boolean getBoolean(T key)
	{
		Boolean result = Boolean.FALSE;
		try {
			// Missing or unparsable text gives FALSE.
			String json = readRaw(key);
			if (json != null) {
				Class<Boolean> rawType = Boolean.class;
				Object result2 = (json == null ? null : gson.fromJson(new StringReader(json), rawType));
				result = Primitives.wrap(rawType).cast(result2);
			} else
				result = Boolean.FALSE;
		} catch (Exception e) {
		}
		return result;
	}
	
	public final Date getDate(T key)
	{
		Date result =  EPOCH_DATE;
		try {
			String json = readRaw(key);
			if (json != null) {
				// The text must match the stored-date pattern; otherwise the epoch date is
				// returned.
				result = dateFormat.get().parse(json);
			} else
				result = EPOCH_DATE;
		} catch (Exception e) {
		}
		return result;
	}
	
	public final <R> R getObject(T key, Class<R> classOfT)
	{
		R result = null;
		try {
			String json = readRaw(key);
			if (json != null) {
				// Any parse or cast failure gives null; wrapping the class lets a primitive class
				// such as int.class be used.
				Object result2 = (json == null ? null : gson.fromJson(new StringReader(json), classOfT));
				result = Primitives.wrap(classOfT).cast(result2);
			}
		} catch (Exception e) {
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public final <R> R getObject(T key, Type type)
	{
		R result = null;
		try {
			String json = readRaw(key);
			if (json != null) {
				// The cast to R is unchecked, so a wrong type shows up only where the caller uses
				// the result.
				result = (json == null ? null : (R)gson.fromJson(new StringReader(json), type));
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * True if the key reads as a value, stored or default; a stored null counts as none.
	 */
	public final boolean contains(T key)
	{
		return getString(key) != null;
	}

	public final boolean addListener(ValueCallback pListener) {
		if (pListener == null)
			throw new NullPointerException("pListener");
		boolean result = false;
		synchronized (lock) {
			// A listener already present is not added again and the call returns false.
			if (!listeners.contains(pListener)) result = listeners.add(pListener);
		}
		return result;
	}

	public final boolean removeListener(ValueCallback pListener) {
		if (pListener == null)
			throw new NullPointerException("pListener");
		boolean result = false;
		synchronized (lock) {
			result = listeners.remove(pListener);
		}
		return result;
	}

	/**
	 * False while remote settings keep the key read-only; every key is editable until then.
	 */
	public final boolean isEditable(T key) {
		synchronized (lock) {
			// Lookup is by the key's integer id, so keys that share an id share the read-only
			// state.
			return !readOnlyKeys.contains(key.getValue());
		}
	}

	/**
	 * Takes the pushed "Editable" flag of a remote setting: false makes the key read-only, true
	 * makes it editable again. Returns true if the state of the key changed.
	 */
	public final boolean setEditable(T key, boolean editable) {
		boolean changed;
		synchronized (lock) {
			if (editable)
				changed = readOnlyKeys.remove(key.getValue());
			else
				changed = readOnlyKeys.add(key.getValue());
			// The file is rewritten only when the set actually changed.
			if (changed)
				writeReadOnlyKeys(readOnlyKeys);
		}
		return changed;
	}

	protected Object getLock() { return lock; }

	protected static boolean hasUniqueKeys(HasId[] keys) {
		boolean result = false;
		Set<Integer> usedKeys = new HashSet<Integer>();
		for (HasId key : keys) {
			int keyId = key.getValue();
			// Stops at the first repeated id: ids 1, 2, 1 give false at the third key. An empty
			// array gives true.
			if (usedKeys.contains(keyId))
				return result;
			else
				usedKeys.add(keyId);
		}
		result = true;
		return result;
	}

	private Map<Integer, String> loadCache()
	{
		Map<Integer, String> cache = null;
		try
		{
			File file = new File(settingsDir, this.fileName);
			FileStorage raw = new FileStorage(file);

			byte[] content = raw.readBytes();
			// Null content, empty decrypted content, or any decrypt or parse failure all give an
			// empty map, so an unreadable file reads as an empty store and is overwritten by the
			// next save.
			if (content == null)
				cache = new HashMap<Integer, String>();
			else
			{
				if (encrypted)
					content = encryptor.decrypt(content);
				if (content == null || content.length == 0)
					cache = new HashMap<Integer, String>();
				else
				{
					String json = new String(content);
					// Gson writes integer map keys as JSON names, so the TypeToken is needed to
					// read them back as Integer.
					Type t = new TypeToken<Map<Integer, String>>(){}.getType();
					cache = gson.fromJson(new StringReader(json), t);
					if (cache == null)
						cache = new HashMap<Integer, String>();
				}
			}
		} catch (Exception e)
		{
			cache = new HashMap<Integer, String>();
		}
		return cache;
	}

	private void writeCache(Map<Integer, String> settings)
	{
		// Ids become JSON names, so ids 3 and 7 holding 5 and true save as {"3":"5","7":"true"}.
		// With Gson's default settings null values are left out, so a stored null lasts only until
		// the cache is reloaded.
		String json = (settings == null ? gson.toJson(JsonNull.INSTANCE) : gson.toJson(settings, settings.getClass()));
		byte[] content = (encrypted ? encryptor.encrypt(json.getBytes()) : json.getBytes());
		File file = new File(settingsDir, this.fileName);
		FileStorage raw = new FileStorage(file);
		raw.writeBytes(content);
	}

	private Set<Integer> loadReadOnlyKeys()
	{
		Set<Integer> keys = null;
		try
		{
			byte[] content = new FileStorage(new File(settingsDir, this.fileName + ".ro")).readBytes();
			if (content != null && encrypted)
				content = encryptor.decrypt(content);
			if (content != null && content.length != 0)
				keys = gson.fromJson(new String(content), new TypeToken<HashSet<Integer>>(){}.getType());
		} catch (Exception e)
		{
		}
		// Any failure or an empty file gives an empty set, so every key reads as editable.
		return keys == null ? new HashSet<Integer>() : keys;
	}

	private void writeReadOnlyKeys(Set<Integer> keys)
	{
		String json = gson.toJson(keys);
		byte[] content = (encrypted ? encryptor.encrypt(json.getBytes()) : json.getBytes());
		new FileStorage(new File(settingsDir, this.fileName + ".ro")).writeBytes(content);
	}

	public final void putRaw(T key, String json)
	{
		boolean flush = false;
		synchronized (lock)
		{
			// Outside a batch the whole cache is saved and the listener is notified after the lock
			// is released. Inside a batch the key is only recorded, once, for notification when
			// the batch ends.
			cache.put(key.getValue(), json);
			if (!isBatchEdit()) {
				writeCache(cache);
				flush = true;
			} else if (!pendingChanges.contains(key))
				pendingChanges.add(key);
		}
		if (flush) notifyListeners(key);
	}
	
	private String readRaw(T key)
	{
		String result = null;
		Integer entryKey = key.getValue();
		synchronized (lock) {
			// A cached entry wins even when its value is null; only ids absent from the cache fall
			// back to the defaults, which are keyed by the key object itself.
			if (cache.containsKey(entryKey))
				return cache.get(entryKey);
			else if (!defaults.containsKey(key))
				return result;
			else {
				Object defObj = defaults.get(key);
				// Defaults become the same text a put would store: strings as given, dates in the
				// stored pattern, and others as JSON, so a default of true reads back as true
				// through getBoolean.
				if (defObj instanceof String)
					result = (String)defObj;
				else if (defObj instanceof Date)
					result = dateFormat.get().format((Date)defObj);
				else {
					result = (defObj == null ? null : gson.toJson(defObj, defObj.getClass()));
				}
				return result;
			}
		}
	}

}
