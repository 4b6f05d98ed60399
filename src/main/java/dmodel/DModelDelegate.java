/*
 * These are the callbacks a model uses to report that a request is starting, a result or a
 * failure.
 */
package dmodel;

public interface DModelDelegate<Request, Success, Failed> {
    void starting(Request req);
    void success(Success results);
    void failed(Failed object);
}
