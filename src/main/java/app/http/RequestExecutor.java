/*
 * Lazily builds one process-wide thread pool used by every HttpRequest attempt. getExecutor uses
 * double-checked locking on the volatile field, so racing threads still create only one pool. The
 * pool has exactly two threads and an unbounded queue, so extra requests wait in line rather than
 * being rejected.
 */
package app.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestExecutor {
    public static volatile ExecutorService executor;

    public static ExecutorService getExecutor(){
        if (executor == null) {
            synchronized (RequestExecutor.class){
                if (executor == null) {
                    executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory("ORION.ReportEventRequest"));
                }
            }
        }
        return executor;
    }

    public static class NamedThreadFactory implements ThreadFactory {
        public final String threadName;
        public NamedThreadFactory(String name) {
            this.threadName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, threadName);
        }
    }
}
