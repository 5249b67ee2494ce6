// Stand-in for the management centre's key/value data service (DataSaveSetService / DataSaveGetService).
// Data is kept in files, one Properties file per DCID, in the directory named by the System property mc.data.dir
// (default: <java.io.tmpdir>/mc-data), so it survives restarts. Shared by the JVMs of this machine; writes are
// serialised within one JVM only.
package kd.bos.dc.utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class MCApiUtil {

    public static final String DATA_DIR_PROPERTY = "mc.data.dir";

    private static final String SET_SERVICE = "/kapi/app/mc/DataSaveSetService";
    private static final String GET_SERVICE = "/kapi/app/mc/DataSaveGetService";

    private MCApiUtil() {
    }

    // Set: params DCID, key, value; stores value under key. Get: params DCID and optional key; with a key the stored
    // value (or null), without one the list of all values of that DCID.
    public static synchronized Object getMCAPIInfo(String apiPath, boolean post, Map<String, String> headers, Map<String, Object> params) {
        Object dcid = params == null ? null : params.get("DCID");
        if (dcid == null || dcid.toString().isEmpty()) {
            throw new IllegalArgumentException("DCID missing for " + apiPath);
        }
        File file = dataFile(dcid.toString());
        Properties data = load(file);
        Object key = params.get("key");
        if (SET_SERVICE.equals(apiPath)) {
            Object value = params.get("value");
            if (key == null || value == null) {
                throw new IllegalArgumentException("key and value are required by " + apiPath);
            }
            data.setProperty(key.toString(), value.toString());
            store(file, data);
            return Boolean.TRUE;
        }
        if (GET_SERVICE.equals(apiPath)) {
            if (key != null) {
                return data.getProperty(key.toString());
            }
            List<String> values = new ArrayList<>();
            for (String name : new TreeSet<>(data.stringPropertyNames())) {
                values.add(data.getProperty(name));
            }
            return values;
        }
        throw new IllegalArgumentException("unknown management centre API: " + apiPath);
    }

    private static File dataFile(String dcid) {
        String dir = System.getProperty(DATA_DIR_PROPERTY);
        if (dir == null || dir.trim().isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "mc-data").getPath();
        }
        return new File(dir.trim(), dcid.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
    }

    private static Properties load(File file) {
        Properties data = new Properties();
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                data.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + file, e);
            }
        }
        return data;
    }

    private static void store(File file, Properties data) {
        Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
        try {
            Files.createDirectories(tmp.getParent());
            try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                data.store(out, null);
            }
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + file, e);
        }
    }
}
