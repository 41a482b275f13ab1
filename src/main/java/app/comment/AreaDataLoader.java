/*
 * Loads the province list from the bundled asset province.json once, off the main thread, and
 * keeps the parsed result in a shared singleton. init stores the context and posts message 1 to
 * the handler. The handler starts one background thread that reads the asset, parses it into
 * JsonBean items, replaces provinces and then posts message 2. Until that thread finishes,
 * getProvinces returns the empty initial list.
 */
package app.comment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;

import com.callevex.moyu.bean.JsonBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AreaDataLoader {

    public static final AreaDataLoader instance = new AreaDataLoader();
    public Thread loadThread;
    public Context appContext;
    public ArrayList<JsonBean> provinces = new ArrayList<>();

    public static AreaDataLoader getInstance() {
        return instance;
    }

    public ArrayList<JsonBean> getProvinces() {
        return provinces;
    }

    /**
     * Joins the asset's lines with no separator, so line breaks are dropped, which JSON parsing
     * does not need. On an IOException the text read so far is returned, and that may be empty.
     */
    public String readAssetText(Context context, String fileName) {
        StringBuilder result = new StringBuilder();
        AssetManager am = context.getAssets();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * The handler is built with the no-argument constructor, so its messages run on the looper of
     * the thread that created the singleton.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Only the first message 1 starts a thread. Later init calls just replace
                    // appContext, and the provinces are not read again.
                    if (loadThread == null) {
                        loadThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AreaDataLoader.this.loadProvinces(appContext);
                            }
                        });
                        loadThread.start();
                    }
                    break;

                case 2:
                    onLoaded(true);
                    break;
            }
        }
    };

    public void init(Context context) {
        appContext = context;
        handler.sendEmptyMessage(1);
    }

    public void loadProvinces(Context context) {
        // Runs on the background thread and replaces the list as a whole instead of filling it in
        // place. Message 2 is posted only after the assignment.
        provinces = parseProvinces(readAssetText(context,"province.json"));
        handler.sendEmptyMessage(2);
    }

    public ArrayList<JsonBean> parseProvinces(String result) {
        ArrayList<JsonBean> items = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                // Each array element is written back to text and mapped onto JsonBean by Gson,
                // giving one item per element in array order.
                items.add(gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class));
            }
        } catch (JSONException e) {
            // On a parse error the items built so far are returned, for example an empty list when
            // the text is not a JSON array, and message 3 is posted.
            e.printStackTrace();
            handler.sendEmptyMessage(3);
        }
        return items;
    }

    public static boolean onLoaded(boolean loaded) {
        return loaded;
    }
}
