/*
 * Sets the retrieval flow that every model shares. retrieve records a context number and a
 * delegate, then builds a request. A result from storage goes straight to the delegate; otherwise
 * the request is handed to willRetrieve. Subclasses turn raw bytes into results in process and
 * report them through getDelegate.
 */
package dmodel;

import android.content.Context;

public abstract class DModel<Request, Success, Failed> {
    /**
     * This default ignores every callback, so getDelegate returns a usable delegate even before
     * retrieve has set one.
     */
    private DModelDelegate<Request, Success, Failed> delegate = new DModelDelegate<Request, Success, Failed>() {
        @Override
        public void success(Success results) {

        }

        @Override
        public void failed(Failed object) {

        }

        @Override
        public void starting(Request request) {

        }
    };
    /**
     * This is the number passed to retrieve and handed back to process, so one model can tell its
     * retrievals apart.
     */
    private int modelContext;
    private Context context;

    public DModel(Context context) {
        setContext(context);
    }

    private void setDelegate(DModelDelegate<Request, Success, Failed> delegate) {
        this.delegate = delegate;
    }

    public final DModelDelegate<Request, Success, Failed> getDelegate() {
        return delegate;
    }

    private final void setModelContext(int theContext) {
        modelContext = theContext;
    }

    public final int getModelContext() {
        return modelContext;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract Request createRequest();

    protected abstract void willRetrieve(Request req);

    /**
     * @return result if everything is OK, null if failed.
     */
    protected abstract Success process(int theContext, byte[] data);

    protected void saveResultToStorage(Success results) {

    }

    /**
     * Returning null by default sends every retrieval on to willRetrieve.
     */
    protected Success shouldRetrieveFromStorage() {
        return null;
    }

    /**
     * The context and delegate are set first because a stored result is delivered to the new
     * delegate right away. createRequest runs even when storage returns a result, and in that case
     * its request goes unused.
     */
    public final void retrieve(int theContext, DModelDelegate<Request, Success, Failed> theDelegate) {
        setModelContext(theContext);
        setDelegate(theDelegate);

        Request req = createRequest();
        Success results = shouldRetrieveFromStorage();
        if (results == null) {
            willRetrieve(req);
        } else {
            getDelegate().success(results);
        }
    }
}
