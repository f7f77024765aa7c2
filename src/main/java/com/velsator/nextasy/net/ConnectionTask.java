package com.velsator.nextasy.net;

import android.os.AsyncTask;

/**
 * Runs one HttpRequest as an AsyncTask: start runs on the UI thread before the work, perform on a
 * worker thread, then finish on the UI thread. After finish, the task removes itself from the
 * controller's queue and starts the next task while holding the controller's lock, so enqueue
 * cannot run in between.
 */
class ConnectionTask extends AsyncTask {

    private HttpRequest request = null;
    final HttpConnectionTaskController controller;

    public ConnectionTask(HttpConnectionTaskController controller, HttpRequest req) {

        this.controller = controller;
        this.request = req;
    }

    protected String performRequest(String[] s) {

        this.request.perform();

        return null;
    }

    protected void finishRequest(String result) {

        super.onPostExecute(result);

        this.request.finish();

        synchronized (this.controller) {

            this.controller.tasks.remove(this);

            this.controller.runNext();
        }
    }

    @Override
    protected Object doInBackground(Object[] values) {
        return performRequest((String[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishRequest((String) result);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        request.start();
    }
}
