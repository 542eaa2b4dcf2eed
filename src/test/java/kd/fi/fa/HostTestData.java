package kd.fi.fa;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;

/** Loads a test's data into an empty stand-in database, as the example does, for this user. */
public class HostTestData {
    public static void load(String resource, long userId) throws Exception {
        // The store is reset first so that no data from an earlier test remains.
        Store.reset();
        RequestContext.get().setCurrUserId(userId);
        // The resource is resolved from the classpath root.
        try (InputStream in = HostTestData.class.getResourceAsStream("/" + resource)) {
            Store.load(JSON.parseObject(in, JSONObject.class));
        }
    }

    /** Loads the data of the example's file example/<name>.json, for this user. */
    public static void loadExample(String name, long userId) throws Exception {
        Store.reset();
        RequestContext.get().setCurrUserId(userId);
        // The org is set to 0 here, so tests that need an org set it after loading.
        RequestContext.get().setOrgId(0L);
        // The file is read relative to the working directory as UTF-8, which keeps the Chinese
        // text intact. Only its data object is loaded.
        Store.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", name + ".json")), "UTF-8"))
                .getJSONObject("data"));
    }
}
