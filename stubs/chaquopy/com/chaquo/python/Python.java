// Stand-in for Chaquopy's Python, for running on this machine: Chaquopy is not served by any registry.
// The modules of the folder in the system property "chaquopy.pythonPath" run in one /usr/bin/python3
// process (chaquopy_host.py beside this file, or the property "chaquopy.host"), started on first use and
// kept for the life of the JVM, so module state persists as in the embedded interpreter. Calls, their
// results and Python's calls back into Java objects travel as JSON lines with ids over its stdin/stdout.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    public interface Platform {
    }

    private static Python instance;

    public static synchronized boolean isStarted() { return instance != null; }

    public static synchronized void start(Platform platform) { instance = new Python(); }

    public static synchronized Python getInstance() { return instance; }

    public PyObject getModule(String name) { return new PyObject(this, name, null); }

    /** Messages for each call in flight, by call id: its result, or callbacks made from its own thread. */
    private final Map<Long, BlockingQueue<JSONObject>> calls = new ConcurrentHashMap<>();
    /** Java objects handed to Python, by handle, until Python drops its proxy. */
    private final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    /** Callbacks from threads the Python code started itself run here, one thread each. */
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "chaquopy-callback");
        thread.setDaemon(true);
        return thread;
    });
    private Writer out;
    private volatile boolean closed;

    private synchronized Writer process() throws IOException {
        if (out != null) return out;
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3", "-u",
                System.getProperty("chaquopy.host", "stubs/chaquopy/chaquopy_host.py"));
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("CHAQUOPY_PYTHON_PATH", System.getProperty("chaquopy.pythonPath", "src/main/python"));
        // Python resolves host names from the same file as the JVM.
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) builder.environment().put("CHAQUOPY_HOSTS_FILE", hosts);
        Process process = builder.start();
        Thread reader = new Thread(() -> read(new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))), "chaquopy-reader");
        reader.setDaemon(true);
        reader.start();
        return out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    private void send(JSONObject message) throws IOException {
        Writer writer = process();
        synchronized (writer) {
            writer.write(message.toString() + "\n");
            writer.flush();
        }
    }

    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject message = new JSONObject(line);
                String op = message.getString("op");
                if (op.equals("release")) {
                    objects.remove(message.getLong("obj"));
                    continue;
                }
                BlockingQueue<JSONObject> box = calls.get(message.optLong(op.equals("invoke") ? "call" : "id", -1));
                if (box != null) box.add(message);
                else if (op.equals("invoke")) workers.execute(() -> invoke(message));
            }
        } catch (Exception ignored) {
        } finally {
            // The interpreter is gone: every waiting call fails, and so does every later one.
            closed = true;
            for (BlockingQueue<JSONObject> box : calls.values()) {
                box.add(new JSONObject(Map.of("op", "error", "message", "python3 exited")));
            }
        }
    }

    String call(String module, String name, Object[] args) {
        long id = ids.incrementAndGet();
        BlockingQueue<JSONObject> box = new LinkedBlockingQueue<>();
        calls.put(id, box);
        // Like a native call, waiting ignores interrupts; the flag is kept for callbacks run on this
        // thread and restored on return.
        boolean interrupted = false;
        try {
            if (closed) throw new RuntimeException("python3 exited");
            JSONArray values = new JSONArray();
            for (Object arg : args) values.put(encode(arg));
            send(new JSONObject().put("op", "call").put("id", id).put("module", module)
                    .put("fn", name).put("args", values));
            while (true) {
                JSONObject message;
                try {
                    message = box.take();
                } catch (InterruptedException e) {
                    interrupted = true;
                    continue;
                }
                String op = message.getString("op");
                if (op.equals("invoke")) {
                    // Callbacks from the calling Python thread run on the Java thread that called.
                    if (interrupted) Thread.currentThread().interrupt();
                    invoke(message);
                    interrupted = Thread.interrupted();
                } else if (op.equals("result")) {
                    return message.isNull("value") ? null : message.getString("value");
                } else {
                    throw error(message);
                }
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        } finally {
            calls.remove(id);
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /** The Python message, with the Python frames (innermost first) ahead of the Java ones. */
    private static RuntimeException error(JSONObject message) throws JSONException {
        RuntimeException error = new RuntimeException(message.getString("message"));
        ArrayList<StackTraceElement> frames = new ArrayList<>();
        JSONArray trace = message.optJSONArray("trace");
        for (int i = trace == null ? -1 : trace.length() - 1; i >= 0; i--) {
            JSONArray frame = trace.getJSONArray(i);
            frames.add(new StackTraceElement("<python>", frame.getString(2), frame.getString(0), frame.getInt(1)));
        }
        for (StackTraceElement frame : error.getStackTrace()) frames.add(frame);
        error.setStackTrace(frames.toArray(new StackTraceElement[0]));
        return error;
    }

    /** Runs a public method of a Java object by name, picking the overload by argument count. */
    private void invoke(JSONObject message) {
        try {
            JSONObject reply = new JSONObject().put("id", message.getLong("id"));
            try {
                Object target = objects.get(message.getLong("obj"));
                String name = message.getString("name");
                JSONArray args = message.getJSONArray("args");
                Method method = null;
                for (Method candidate : target.getClass().getMethods()) {
                    if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length()) method = candidate;
                }
                if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < values.length; i++) values[i] = decode(args.get(i), types[i]);
                reply.put("op", "reply").put("value", encode(method.invoke(target, values)));
            } catch (InvocationTargetException e) {
                reply.put("op", "fail").put("message", e.getCause().toString());
            } catch (Exception e) {
                reply.put("op", "fail").put("message", e.toString());
            }
            send(reply);
        } catch (Exception ignored) {
            // Only a failed send ends here, and the reader then fails the waiting calls.
        }
    }

    /** Strings, numbers, booleans and null go as they are, byte[] as base64, other objects as handles. */
    private Object encode(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof String || value instanceof Boolean || value instanceof Number) return value;
        if (value instanceof Character) return value.toString();
        if (value instanceof byte[] bytes) {
            return new JSONObject().put("$bytes", Base64.getEncoder().encodeToString(bytes));
        }
        long handle = ids.incrementAndGet();
        objects.put(handle, value);
        return new JSONObject().put("$obj", handle);
    }

    private Object decode(Object value, Class<?> type) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject object) {
            return object.has("$bytes") ? Base64.getDecoder().decode(object.getString("$bytes"))
                    : objects.get(object.getLong("$obj"));
        }
        if (value instanceof Number number) {
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        return value;
    }
}
