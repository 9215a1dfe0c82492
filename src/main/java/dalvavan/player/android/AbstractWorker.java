package dalvavan.player.android;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A background task: construct() runs on a thread of its own, off the player thread, and
 * finished() is handed to invokeLater once the task is done, cancelled or failed. get() gives the
 * result, or throws ExecutionException with the cause of a failure.
 */
public abstract class AbstractWorker<T> extends FutureTask<T> {

    /** Calls back into the worker, which cannot be named before the super constructor runs. */
    private static final class Body<T> implements Callable<T> {
        /**
         * Set by the private constructor right after super returns. The thread is started only
         * later, so call() always finds it set.
         */
        AbstractWorker<T> worker;

        public T call() throws Exception {
            return worker.construct();
        }
    }

    protected AbstractWorker() {
        this(new Body<T>());
    }

    private AbstractWorker(Body<T> body) {
        super(body);
        body.worker = this;
    }

    /** Computes the result; runs off the player thread. */
    protected abstract T construct() throws Exception;

    /** Called through invokeLater when the task is done. */
    protected void finished() {
    }

    /** Runs the runnable on the thread that is to see the result. */
    protected abstract void invokeLater(Runnable runnable);

    public void start() {
        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * FutureTask calls done() on whichever thread completed or cancelled the task, not the player
     * thread, so finished() is passed on through invokeLater.
     */
    @Override
    protected final void done() {
        invokeLater(new Runnable() {
            public void run() {
                finished();
            }
        });
    }
}
