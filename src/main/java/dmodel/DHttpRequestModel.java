/*
 * Connects a DModel's retrieval to an asynchronous DHttpConnection. willRetrieve opens a
 * connection with this object as its delegate, and the connection's callbacks are passed on to the
 * model's delegate. Downloaded bytes go through process with the stored model context, and a null
 * result is reported as a failure.
 */
package dmodel;

import android.app.Activity;
import android.content.Context;

import dhttp.DHttpConnection;
import dhttp.DHttpConnectionDelegate;
import dhttp.DHttpRequest;

public abstract class DHttpRequestModel<Result> extends DModel<DHttpRequest, Result, String> implements DHttpConnectionDelegate {
    private DHttpConnection _conn;

    public DHttpRequestModel(Context context) {
        super(context);
    }

    public void cancel() {
        if (_conn != null)
            _conn.cancel();
    }

    @Override
    public void onCanceled(DHttpRequest req) {
        // A cancelled request is reported through success with a null result, not through failed.
        getDelegate().success(null);
    }

    @Override
    public void onConnect(DHttpRequest req) {

    }

    @Override
    public void onFailed(DHttpRequest req, String errInfo) {
        getDelegate().failed(errInfo);
    }

    @Override
    public void onFinished(DHttpRequest req, byte[] data) {
        // With no context nothing is reported, and if the context is a finishing Activity the
        // result is dropped before process runs.
        if (getContext() != null) {
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                if (activity.isFinishing())
                    return;
            }
            Result result = process(getModelContext(), data);
            if (result != null)
                getDelegate().success(result);
            else
                getDelegate().failed("Content error");
        }
    }

    @Override
    public void onProgress(long read, long total) {

    }

    @Override
    public void onStart(DHttpRequest req) {
        getDelegate().starting(req);
    }

    @Override
    protected void willRetrieve(DHttpRequest request) {
        // Any connection still held is cancelled before it is replaced, so this model holds at
        // most one connection at a time.
        if (_conn != null) {
            _conn.cancel();
        }
        _conn = new DHttpConnection(request);
        _conn.setDelegate(this);
        _conn.fetchAsync();
    }
}
