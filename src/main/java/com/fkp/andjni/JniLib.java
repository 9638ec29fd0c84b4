/*
 * Carries out, by index, the work of methods in the agent's classes. The public cL, cV, cZ and cJ
 * entry points differ only in how they cast the result; call turns checked exceptions into
 * unchecked ones, and run picks the body from the trailing index. Bodies reach private members
 * through field, get, set and invoke, and build lazy singletons with single, which makes each one
 * and fills it under the class's lock before storing it. The bodies cover the receiver registry,
 * the message store and its table, the queue and dispatcher, flow control, package and device
 * queries, the preference cache and compression.
 */
package com.fkp.andjni;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Base64;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.TransportManager;
import com.misarel.everisk.transport.dispatch.RetryDispatcher;
import com.misarel.everisk.transport.dispatch.config.DispatchConfig;
import com.misarel.everisk.transport.flowcontrol.FlowControlManager;
import com.misarel.everisk.transport.queue.CheckerMsgQueue;
import com.misarel.everisk.transport.queue.store.DatabaseHelper;
import com.misarel.everisk.transport.queue.store.MessageFlusher;
import com.misarel.everisk.transport.queue.store.MessageRecord;
import com.misarel.everisk.transport.queue.store.MessageStore;
import com.misarel.everisk.transport.receiver.DownloadReceiver;
import com.misarel.everisk.transport.receiver.KeepAliveReceiver;
import com.misarel.everisk.transport.receiver.Receiver;
import com.misarel.everisk.transport.receiver.ReceiverRegistry;
import com.misarel.everisk.transport.receiver.UploadReceiver;
import com.misarel.everisk.util.CompressUtil;
import com.misarel.everisk.util.HashUtil;
import com.misarel.everisk.util.LogUtil;
import com.misarel.everisk.util.PackageInfoHelper;
import com.misarel.everisk.util.PrefsCache;
import com.misarel.everisk.util.RootDetector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * The bodies of the SDK's methods that call in here. Each call passes the method's arguments, the
 * object first for an instance method, then the index that picks the body. Private fields,
 * constructors and methods of the calling classes are reached by reflection.
 */
public final class JniLib {

    /**
     * The one retry-dispatcher thread, guarded by JniLib's class lock; once set it stays set, so
     * later calls of index 207 start no other thread even after this one has ended.
     */
    private static Thread dispatcherThread;

    private JniLib() {
    }

    /**
     * Returns whatever the chosen body returns, null included.
     */
    public static Object cL(Object... args) {
        return call(args);
    }

    public static void cV(Object... args) {
        call(args);
    }

    /**
     * Unboxes the result, so a body that returns null or a non-Boolean here fails with an
     * exception.
     */
    public static boolean cZ(Object... args) {
        return (Boolean) call(args);
    }

    /**
     * Accepts any Number, so an Integer or a Long body result both come back as a long.
     */
    public static long cJ(Object... args) {
        return ((Number) call(args)).longValue();
    }

    /**
     * The index is the last argument and stays in the array, so bodies read their own arguments
     * from a[0] upward and never look at the last slot. Runtime exceptions pass through unchanged;
     * checked ones, such as reflection failures or a package lookup error, are wrapped in
     * IllegalStateException so the entry points need no throws clause.
     */
    private static Object call(Object[] args) {
        try {
            return run((Integer) args[args.length - 1], args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object run(int index, Object[] a) throws Exception {
        switch (index) {
            case 186:
                // Looks up the receiver kept for a path in the registry's private map; null when
                // no receiver serves it.
                return ((Map<String, Receiver>) get(ReceiverRegistry.class, a[0], "receivers")).get(a[1]);
            case 187:
                // Creates the registry once, with the upload, download and keepalive receivers
                // added through its private addReceiver, before any other thread can get it.
                return single(ReceiverRegistry.class, "instance", registry -> {
                    for (Receiver receiver : new Receiver[]{new UploadReceiver(), new DownloadReceiver(), new KeepAliveReceiver()}) {
                        invoke(ReceiverRegistry.class, registry, "addReceiver", receiver);
                    }
                });
            // Maps every path of the receiver to it; a path already held by another receiver
            // passes to this one, since put replaces.
            case 188: {
                Map<String, Receiver> receivers = (Map<String, Receiver>) get(ReceiverRegistry.class, a[0], "receivers");
                for (String url : ((Receiver) a[1]).getPaths()) {
                    receivers.put(url, (Receiver) a[1]);
                }
                return null;
            }
            // The three receivers share one body. The endpoint field is read from their common
            // superclass, because getDeclaredField sees only fields of the class it is asked. The
            // result is the text after the last slash: "a/b/upload" gives "upload", and an
            // endpoint without a slash comes back whole, since lastIndexOf returns -1.
            case 189:
            case 190:
            case 191: {
                ((Receiver) a[0]).getPaths();
                String endpoint = (String) get(a[0].getClass().getSuperclass(), a[0], "endpoint");
                return endpoint.substring(endpoint.lastIndexOf('/') + 1);
            }
            case 192:
                // MessageFlusher deletes outside the store's lock; take it as the store's own methods do.
                synchronized (a[0]) {
                    boolean deleted = helper(a[0]).getWritableDatabase()
                            .delete("events", "a = ?", new String[]{((CheckerMsg) a[1]).messageId}) > 0;
                    // The count drops only when a row really went, so deleting the same id twice
                    // lowers dbItemCount once.
                    if (deleted) {
                        set(MessageStore.class, a[0], "dbItemCount", (Integer) get(MessageStore.class, a[0], "dbItemCount") - 1);
                    }
                    return deleted;
                }
            case 193:
                // The helper and the starting row count are both set before the store is
                // published, so no caller sees a store without them.
                return single(MessageStore.class, "instance", store -> {
                    DatabaseHelper helper = new DatabaseHelper(Agent.getContext());
                    set(MessageStore.class, store, "helper", helper);
                    set(MessageStore.class, store, "dbItemCount", rowCount(helper));
                });
            case 194:
                // SQLiteDatabase reports SQL errors as runtime exceptions, so any failed statement
                // turns into false instead of reaching the caller.
                try {
                    helper(a[0]).getWritableDatabase().execSQL((String) a[1]);
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            case 195:
                return helper(a[0]) != null && get(MessageStore.class, a[0], "dbItemCount") != null;
            case 196:
                // VACUUM rebuilds the file without changing rows; the cached count is then reset
                // from the table itself.
                helper(a[0]).getWritableDatabase().execSQL("VACUUM");
                set(MessageStore.class, a[0], "dbItemCount", rowCount(helper(a[0])));
                return null;
            // Size in bytes of the database file under the helper's context; File.length gives 0
            // when the file does not exist yet.
            case 197: {
                Context context = (Context) get(DatabaseHelper.class, a[0], "context");
                return context.getDatabasePath(((DatabaseHelper) a[0]).getDatabaseName()).length();
            }
            case 198:
                ((SQLiteDatabase) a[1]).execSQL(DatabaseHelper.CREATE_TABLE_SQL);
                return null;
            // Drops the table and builds it again through onCreate, so every stored message is
            // lost.
            case 199:
                ((SQLiteDatabase) a[1]).execSQL(DatabaseHelper.DROP_TABLE_SQL);
                ((DatabaseHelper) a[0]).onCreate((SQLiteDatabase) a[1]);
                return null;
            case 200:
                return single(MessageFlusher.class, "instance", null);
            // Rebuilds a message from a stored record: type and category are decoded with caching
            // on, content and detail with it off, and checkerName stays null. The constructor
            // gives the message a fresh id, so the record's id is copied over it, keeping the
            // row's id for a later delete by index 192.
            case 201: {
                MessageRecord record = (MessageRecord) a[0];
                CheckerMsg msg = new CheckerMsg(null, decode(record.encodedType, true), decode(record.encodedCategory, true),
                        decode(record.encodedContent, false), decode(record.encodedDetail, false));
                msg.messageId = record.messageId;
                return msg;
            }
            // The flusher gets the message whether or not the in-memory queue accepted it; only
            // the queue's answer is returned.
            case 202: {
                boolean offered = ((Queue<CheckerMsg>) get(CheckerMsgQueue.class, a[0], "queue")).offer((CheckerMsg) a[1]);
                MessageFlusher.getInstance().enqueue((CheckerMsg) a[1]);
                return offered;
            }
            case 203:
                return single(CheckerMsgQueue.class, "instance", null);
            // The target passed to invoke is null, so loadDefaults must be a static method
            // declared on the argument's own runtime class, not on a superclass.
            case 204:
                return invoke(a[0].getClass(), null, "loadDefaults");
            // A new fixed-size list on each call.
            case 205:
                return Arrays.asList(1, 2, 10, 3);
            case 206:
                return single(DispatchConfig.class, "INSTANCE", null);
            // Runs runForever on a daemon thread, so it never keeps the process alive; any
            // exception from it ends the thread, wrapped in IllegalStateException.
            case 207:
                synchronized (JniLib.class) {
                    if (dispatcherThread == null) {
                        dispatcherThread = new Thread(() -> {
                            try {
                                invoke(RetryDispatcher.class, null, "runForever", a[0]);
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                        }, "RetryDispatcher");
                        dispatcherThread.setDaemon(true);
                        dispatcherThread.start();
                    }
                    return null;
                }
            case 208:
                return single(RetryDispatcher.class, "INSTANCE", null);
            // The first argument is ignored; only the message in a[1] goes to flow control.
            case 209:
                FlowControlManager.getInstance().dealFlowControl((CheckerMsg) a[1]);
                return null;
            // True only in FULL_START; every other mode counts as not started.
            case 210:
                return ((FlowControlManager) a[0]).getFlowMode() == FlowControlManager.FlowMode.FULL_START;
            case 211:
                return true;
            // The bytes become the message's content as UTF-8 text before it is offered; whether
            // canSend let it through is not reported.
            case 212:
                ((CheckerMsg) a[0]).content = new String((byte[]) a[1], StandardCharsets.UTF_8);
                TransportManager.canSend((CheckerMsg) a[0]);
                return null;
            case 218:
                return invoke(PackageInfoHelper.class, a[0], "checkPackage", a[1]);
            // firstInstallTime is in milliseconds since the epoch; -1 marks a package that isn't
            // installed.
            case 219:
                try {
                    return ((Context) a[0]).getPackageManager().getPackageInfo((String) a[1], 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    return -1L;
                }
            // True when the helper's own package manager finds the package; the lookup result
            // itself is dropped.
            case 220:
                try {
                    ((PackageManager) get(PackageInfoHelper.class, a[0], "packageManager")).getPackageInfo((String) a[1], 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            // Builds the path of an su file in every PATH folder; with PATH unset, String.valueOf
            // yields the text "null" as a single folder. The result is true only when no debugger
            // is attached and RootDetector.countRootedPaths counts none of those paths.
            case 221: {
                String[] folders = String.valueOf(System.getenv("PATH")).split(File.pathSeparator);
                for (int i = 0; i < folders.length; i++) {
                    folders[i] = new File(folders[i], "su").getPath();
                }
                return !Debug.isDebuggerConnected() && RootDetector.countRootedPaths(folders) == 0;
            }
            // String.valueOf lets a null argument print as the text "null" instead of failing.
            case 222:
                return invoke(LogUtil.class, null, "printLong", String.valueOf(a[0]));
            case 223:
            case 238:
                return new File((String) a[0]).exists();
            case 224:
                return HashUtil.md5Bytes(((String) a[0]).getBytes(StandardCharsets.UTF_8));
            // Returns the stored value only when it is present and, given a default, an instance
            // of the default's class; otherwise the default. With a key holding the string "5" and
            // default Integer 0, the result is 0; with a null default any present value is
            // returned.
            case 225: {
                Object value = ((JSONObject) a[0]).opt((String) a[1]);
                return value != null && (a[2] == null || a[2].getClass().isInstance(value)) ? value : a[2];
            }
            case 226:
                return Build.FINGERPRINT;
            // Names are sorted so an index means the same entry between calls: with names [a, b],
            // index 1 gives "b=" plus its value and 2 gives null, letting a caller walk the list
            // until null.
            case 227: {
                List<String> names = new ArrayList<>(System.getProperties().stringPropertyNames());
                Collections.sort(names);
                int i = (Integer) a[0];
                return i < 0 || i >= names.size() ? null : names.get(i) + "=" + System.getProperty(names.get(i));
            }
            // Package name and version name joined by one space; a missing package throws
            // NameNotFoundException, which call wraps.
            case 228: {
                Context context = (Context) a[0];
                return context.getPackageName() + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            // The value comes before the key in the arguments: a[1] is stored under a[2], in a
            // JSONObject or else in a Map.
            case 229:
                if (a[0] instanceof JSONObject) {
                    ((JSONObject) a[0]).put((String) a[2], a[1]);
                } else {
                    ((Map<String, Object>) a[0]).put((String) a[2], a[1]);
                }
                return null;
            case 230:
                PrefsCache.removeCached((String) a[0]);
                return null;
            // True when the checker names match, null matching null, and the bytes read as UTF-8
            // equal the message's content.
            case 231:
                return Objects.equals(a[0], ((CheckerMsg) a[2]).checkerName)
                        && new String((byte[]) a[1], StandardCharsets.UTF_8).equals(((CheckerMsg) a[2]).content);
            // Tests the flag bits in a[1] against the app's flags and compares with the expected
            // state in a[0]: with mask 2 and flags holding bit 2 the test gives true, which
            // matches only when a[0] is true. A mask of 0 always tests false.
            case 232:
                return ((Agent.getContext().getApplicationInfo().flags & (Integer) a[1]) != 0) == (Boolean) a[0];
            case 233:
                return Build.VERSION.RELEASE;
            // Null passes through untouched in both directions.
            case 234:
                return a[0] == null ? null : CompressUtil.wrapString((String) a[0]);
            // Any runtime failure while unwrapping gives null, as null input does.
            case 235:
                try {
                    return a[0] == null ? null : CompressUtil.unwrapString((String) a[0]);
                } catch (RuntimeException e) {
                    return null;
                }
            case 236:
                return Arrays.asList(Agent.getContext().fileList());
            case 237:
                return System.getProperty("os.version");
            case 239:
                return String.join(",", Build.SUPPORTED_ABIS);
            case 240:
                return readFile("/proc/mounts");
            // The file's text ends with a newline, which trim removes.
            case 241: {
                String bootId = readFile("/proc/sys/kernel/random/boot_id");
                return bootId == null ? null : bootId.trim();
            }
            // Null when no network is active.
            case 242: {
                NetworkInfo network = ((ConnectivityManager) Agent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return network == null ? null : network.getTypeName();
            }
            // Collects the public static String fields of Build, ordered by name through the
            // TreeMap.
            case 243: {
                Map<String, String> fields = new TreeMap<>();
                for (Field field : Build.class.getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                        fields.put(field.getName(), (String) field.get(null));
                    }
                }
                return fields;
            }
            case 244: {
                List<String> sensors = new ArrayList<>();
                for (Sensor sensor : ((SensorManager) Agent.getContext().getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL)) {
                    sensors.add(sensor.getName());
                }
                return sensors;
            }
            // The LinkedHashMap keeps entries in insertion order; memory figures are in bytes.
            case 245: {
                Runtime runtime = Runtime.getRuntime();
                Map<String, Long> info = new LinkedHashMap<>();
                info.put("processors", (long) runtime.availableProcessors());
                info.put("freeMemory", runtime.freeMemory());
                info.put("totalMemory", runtime.totalMemory());
                info.put("maxMemory", runtime.maxMemory());
                return info;
            }
            // Names of the threads alive at the moment of the call; names may repeat.
            case 246: {
                List<String> threads = new ArrayList<>();
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    threads.add(thread.getName());
                }
                return threads;
            }
            case 247:
                return System.getenv();
            case 248:
                return Agent.getContext().getApplicationContext().getClass();
            case 249:
                return Application.getProcessName();
            case 250:
                return Debug.isDebuggerConnected();
            case 251:
                return SystemClock.elapsedRealtime();
            case 252:
                return Locale.getDefault().toString();
            // Null both when nothing is cached under the key and when the cached text is not valid
            // JSON.
            case 253: {
                String json = PrefsCache.getCachedString((String) a[0]);
                try {
                    return json == null ? null : new JSONObject(json);
                } catch (JSONException e) {
                    return null;
                }
            }
            // The value is stored as its text, so null is stored as "null".
            case 254:
            case 255:
                return PrefsCache.putCachedString((String) a[0], String.valueOf(a[1]));
            // Long.parseLong throws NumberFormatException for null and for non-numeric text, so a
            // missing or bad entry yields the default in a[1].
            case 256:
                try {
                    return Long.parseLong(PrefsCache.getCachedString((String) a[0]));
                } catch (NumberFormatException e) {
                    return a[1];
                }
            // Removes the key straight from the preferences the cache wraps; apply writes in the
            // background.
            case 257:
                ((SharedPreferences) get(PrefsCache.class, null, "prefs")).edit().remove((String) a[0]).apply();
                return null;
            // The text is Base64-decoded first, then unwrapped, then read as UTF-8; malformed
            // Base64 throws IllegalArgumentException.
            case 258: {
                byte[] bytes = (byte[]) invoke(CompressUtil.class, null, "unwrapBytes", Base64.decode((String) a[0], Base64.DEFAULT));
                return new String(bytes, StandardCharsets.UTF_8);
            }
            // With the whitelist empty, wrap compresses every text as long as compression is on.
            case 259:
                CompressUtil.whitelist.clear();
                return null;
            // Null is allowed and closing errors are swallowed, so this can run in any cleanup
            // path.
            case 260:
                try {
                    if (a[0] != null) {
                        ((Closeable) a[0]).close();
                    }
                } catch (Exception e) {
                }
                return null;
            case 261:
                return invoke(CompressUtil.class, null, "inflate", a[0]);
            case 262:
                return wrap((String) a[0]);
            // Any index without a body fails here, 213 to 217 among them.
            default:
                throw new IllegalArgumentException("unknown JniLib index " + index);
        }
    }

    /**
     * Deflates the text with a level that rises with its length, then Base64-encodes it; the text
     * stays as it is when compression is off or whitelisted.
     */
    private static String wrap(String text) {
        if (!CompressUtil.enabled || CompressUtil.whitelist.contains(text)) {
            return text;
        }
        // Above largeBufferSize the maximum level is used, above smallBufferSize the medium one,
        // otherwise the minimum; a length equal to a bound takes the lower level.
        Deflater deflater = new Deflater(text.length() > CompressUtil.largeBufferSize ? CompressUtil.maxCompressLevel
                : text.length() > CompressUtil.smallBufferSize ? CompressUtil.mediumCompressLevel : CompressUtil.minCompressLevel);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // deflate returns how many bytes it wrote into the 1024-byte buffer, so longer output
        // takes several rounds until finished.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        // end frees the deflater's native memory at once instead of when it is collected.
        deflater.end();
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The text of a file, or null when it can't be read.
     */
    private static String readFile(String path) {
        // Any I/O error, a missing file included, gives null.
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Calls MessageRecord's declared static decode by reflection.
     */
    private static String decode(String value, boolean cacheable) throws Exception {
        return (String) invoke(MessageRecord.class, null, "decode", value, cacheable);
    }

    private static DatabaseHelper helper(Object store) throws Exception {
        return (DatabaseHelper) get(MessageStore.class, store, "helper");
    }

    /**
     * Counts every row of the events table, cast to int.
     */
    private static int rowCount(DatabaseHelper helper) {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "events");
    }

    /**
     * Fills in a new singleton before other threads can see it.
     */
    private interface Setup {
        void fill(Object instance) throws Exception;
    }

    /**
     * The class's one instance, kept in its static field: made once, under the class's lock, and
     * filled in by setup when it is not null.
     */
    private static Object single(Class<?> type, String field, Setup setup) throws Exception {
        // The class object itself is the lock, so this also excludes that class's synchronized
        // static methods. Creation uses the no-argument constructor, private or not. The instance
        // is stored only after setup filled it, so a caller waiting on the lock gets the finished
        // object; when setup throws nothing is stored and the next call tries again.
        synchronized (type) {
            Object instance = get(type, null, field);
            if (instance == null) {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
                if (setup != null) {
                    setup.fill(instance);
                }
                set(type, null, field, instance);
            }
            return instance;
        }
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        return field(type, name).get(target);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        field(type, name).set(target, value);
    }

    /**
     * Picks the first declared method with the name and argument count; overloads with equal
     * counts are not told apart and inherited methods are not searched. A null target calls a
     * static method. The method's own exception is rethrown unwrapped, so callers see it as if
     * they had called directly.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
