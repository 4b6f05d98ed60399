/*
 * Keeps threads in arrival order and starts them only while fewer than getLimit are queued, so at
 * most that many run at once. queue adds a thread, and dequeue removes a finished one and starts
 * the next.
 */
package dutil;

import java.util.Vector;

public class DThreadPooler {
    protected int getLimit(){ return 1; }

    private Vector<Thread> _vBuffer = new Vector<Thread>();

    public synchronized void dequeue(Thread theThread) {
        _vBuffer.removeElement(theThread);
        // With a limit of 1, removing the finished thread leaves the next waiting thread at index
        // 0, which is started here.
        if(_vBuffer.size() >= getLimit()) {
            Thread aThread = _vBuffer.elementAt(getLimit() - 1);
            willStartThread(aThread);
            aThread.start();
        }
    }

    public synchronized void queue(Thread theThread) {
        _vBuffer.addElement(theThread);
        if(_vBuffer.size() <= getLimit()) {
            willStartThread(theThread);
            theThread.start();
        }
    }

    protected void willStartThread(Thread theThread) {
    }
}
