package com.velsator.nextasy.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.LOG;

/**
 * Runs HTTP requests one at a time through a shared queue of ConnectionTasks, or at once on the
 * caller's thread when async is false.
 */
public class HttpConnectionTaskController {

    public static String TAG = "HttpConnectionTaskController";

    private static HttpConnectionTaskController instance = null;

    List tasks = new ArrayList();

    public static synchronized HttpConnectionTaskController getInstance() {

        if (instance == null) {
            instance = new HttpConnectionTaskController();
        }

        return instance;
    }

    private HttpConnectionTaskController() {}

    /**
     * A task is started here only if it finds the queue empty. Later tasks wait until the running
     * task removes itself and calls runNext, so each task is executed once.
     */
    private synchronized void enqueue(HttpRequest request) {

        ConnectionTask task = new ConnectionTask(this, request);

        this.tasks.add(task);

        if (this.tasks.size() == 1) {
            task.execute((Object[]) null);
        }
    }

    /**
     * A finishing task calls this under the controller's lock after removing itself, so index 0 is
     * the next waiting task.
     */
    final void runNext() {

        if (!(this.tasks.isEmpty())) {
            ((ConnectionTask) this.tasks.get(0)).execute((Object[]) null);
        }
    }

    public void sendRequest(String url, Map params,
                            HttpListener listener, boolean async) {

        HttpRequest request = new HttpRequest(url, listener, params);

        LOG.d(TAG, "Handle connection" + " - async=" + async);

        if (async) {
            enqueue(request);
        } else {
            request.start();
            request.perform();
            request.finish();
        }
    }
}
