/*
 * Runs one computation off the main thread and delivers its outcome on the main thread. execute
 * calls onPreExecute on the calling thread, stores the arguments in the worker callable and
 * submits the wrapping FutureTask to a shared thread pool, where the worker runs doInBackground at
 * background priority. When the future completes, done() wraps the result or a cancel in a
 * TaskResult and posts it to a handler on the main looper. That handler calls finish, and through
 * it onPostExecute, or it calls onCancelled; publishProgress posts through the same handler to
 * onProgressUpdate.
 */
package com.ads.sdk.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("ALL")
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final String TAG = "StatSevice";

    private Context context = null;

    /*
     * 一个可以执行异步任务的类。
     * 一个异步任务由一个在后台线程上执行的任务计算，他的结果发布在UI线程。
     * 一个异步任务依赖于3个泛型类型，Params， Progress， 和 Result，
     * 和4个方法，onPreExecute， doInBackground， onProgressUpdate 和 onPostExecute。
     * A task is executed as follow:
     * 这个是一个任务流程
     * 1. onPreExecute、在调用execute的线程中、后台任务执行前调用。
     * 2. doInBackground、在后台线程执行。
     *                   中间可以使用publishProgress()来通知onProgressUpdate、发回UI线程
     * 3. onProgressUpdate、在调用publishProgress()之后在ui线程执行。
     * 4. onPostExecute、在doInBackground2执行完成后调用。也是在ui thread执行。
     *
     * 调用cancel(boolean)方法可以取消任务。
     * 取消后onCancelled()会被调用，而onPostExecute(Object)不会被调用。
     *
     * 任务只能执行一次。执行两次就会抛exception
     */

    /**
     * 任务的状态。
     */
    public static enum TaskStatus {
        // 任务从没执行过。
        PENDING,
        // 任务正在执行。
        RUNNING,
        // onPostExecute最近被调用。
        FINISHED
    }

    /**
     * Both the callable and the future are built here, so every instance owns exactly one future
     * and can run only once.
     */
    public BackgroundTask() {
        worker = new WorkerCallable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Lowers the pool thread's priority so the work competes less with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                return doInBackground(params);
            }
        };
        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                Result result = null;
                TaskResult taskResult;

                try {
                    // get() does not block here because done() runs only after the future has
                    // completed.
                    result = get();
                } catch (InterruptedException e) {
                    // An interrupt leaves result null, which is then posted as an ordinary result.
                    Log.w("StatSevice", e);
                } catch (ExecutionException e) {
                    // A failure inside doInBackground is rethrown as a RuntimeException before
                    // anything is posted, so neither onPostExecute nor onCancelled runs.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // The cast passes a null array, so data is null; the cancel case in the
                    // handler never reads it.
                    taskResult = new TaskResult(BackgroundTask.this, (Object[]) null);

                    internalHandler.obtainMessage(MESSAGE_POST_CANCEL, taskResult)
                            .sendToTarget();
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing doInBackground()", t);
                }

                taskResult = new TaskResult(BackgroundTask.this, result);

                internalHandler.obtainMessage(MESSAGE_POST_RESULT, taskResult)
                        .sendToTarget();
            }
        };
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * 后台运行一个比较大的计算任务。
     * 这一步也是用于发布进度update通过调用publishProgress(Object,...)在doInBackground后执行。
     * 在ui线程onProgressUpdate(Object...)是用于显示任意格式的进度。
     *
     * @param params 执行任务所用的参数。
     * @return 执行任务的结果。
     */
    protected abstract Result doInBackground(Params... params);


    protected void onPreExecute() {
    }

    /**
     * 在UI线程会调用，doInBackground 方法执行完后被调用。
     * 这个线程的结果会回传到这。
     * 这是一般用来加载UI组件或执行触发动作使用。
     *
     * @param result doInBackground(Object[]) 返回值
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * 在调用publishProgress(Object...)后在UI线程中调用。
     * 这个方法在doInBackground(Object[])中每次执行调用publishProgress(Object...)。
     * 这个方法用于显示进度在ui中使用动画或log。
     *
     * @param values 当前进度。
     */
    protected void onProgressUpdate(Progress... values) {
    }


    protected void onCancelled() {
    }


    public final boolean isCancelled() {
        return future.isCancelled();
    }


    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }


    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }


    public final Result getWithTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }


    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // The switch only chooses the message; PENDING falls through and the task runs.
        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Status is set before onPreExecute, so a second execute from inside that callback already
        // throws.
        status = TaskStatus.RUNNING;

        onPreExecute();

        // params must be stored before submitting because call() reads them on the pool thread;
        // the executor hand-off makes the write visible there.
        worker.params = params;
        executor.execute(future);

        return this;
    }

    /*
     *This method can be invoked from
     * {@link #doInBackground(Object...)} to publish updates
     * on the UI thread while the background computation is still running. Each
     * call to this method will trigger the execution of
     * {@link #onProgressUpdate(Object...)} on the UI thread.
     *
     * @param values The progress values to update the UI with.
     */
    @SuppressWarnings({"unchecked"})
    protected final void publishProgress(Progress... values) {
        // Progress goes through the same main-looper handler, so onProgressUpdate runs on the main
        // thread in the order the calls were made.
        internalHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                new TaskResult<Progress>(this, values)).sendToTarget();
    }

    /**
     * Runs on the main thread from the handler. Only this path sets FINISHED; after a cancel the
     * status stays RUNNING.
     */
    private void finish(Result result) {
        if (isCancelled()) result = null;
        onPostExecute(result);
        status = TaskStatus.FINISHED;
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }


    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            // data[0] is the single result wrapped by the varargs constructor; for progress the
            // whole array is passed on.
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                case MESSAGE_POST_CANCEL:
                    result.task.onCancelled();
                    break;
            }
        }

        public InternalHandler(Looper looper) {
            super(looper);
        }
    }

    //消息结构体
    private static class TaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }
    /**
     * Five core threads come first, then up to ten queued tasks, then extra threads up to 128, and
     * idle extras stop after 10 seconds. With five tasks running, the next ten wait in the queue
     * and the sixteenth starts a sixth thread. Once 128 threads are running and the queue is full,
     * execute is refused with the pool's default RejectedExecutionException.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE_SECONDS = 10;

    private static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<Runnable>(10);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order across all tasks.
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue, threadFactory);

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    private static final int MESSAGE_POST_CANCEL = 0x3;

    /**
     * One static handler on the main looper, so callbacks run on the main thread whatever thread
     * called execute.
     */
    private static final InternalHandler internalHandler = new InternalHandler(Looper.getMainLooper());

    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;

    /**
     * volatile because execute and finish can run on different threads.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
