/*
 * Spreads script evaluations and function calls over a pool of engines, running each request on a
 * fixed thread pool with one thread per engine. Each request is wrapped so that a worker thread
 * takes an engine from the shared queue, runs the work on it and puts it back; the Future of the
 * latest request is kept per thread. close stops new tasks and closes each pooled engine.
 */
package org.rosuda.jrs.experimental;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.rosuda.jrs.BaseScriptEngine;
import org.rosuda.jrs.ScriptEngineEx;

// Note: experimental only, at this time!

public class AsyncScriptEngine extends BaseScriptEngine {

    /**
     * Work that receives the engine borrowed for it, so eval and call share one submission path.
     */
    private static interface EngineCallable<V> {
        V call(ScriptEngineEx rsEngine);
    }

    /**
     * Holds each thread's most recent task; each submit replaces it.
     */
    private ThreadLocal<Future<?>> future = new ThreadLocal<Future<?>>();
    private ExecutorService executor;
    private Queue<ScriptEngineEx> engines;

    public AsyncScriptEngine(Collection<ScriptEngineEx> engines) {
        // An empty collection makes newFixedThreadPool throw IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(engines.size());
        this.engines = new LinkedBlockingQueue<ScriptEngineEx>(engines);
    }

    public Future getFuture() {
        return this.future.get();
    }

    @Override
    public Object eval(final String script, final ScriptContext context) {
        return submit(new EngineCallable<Object>() {
            public Object call(ScriptEngineEx rsEngine) {
                try {
                    return rsEngine.eval(script, context);
                } catch (ScriptException e) {
                    // EngineCallable.call declares no checked exceptions; the wrapped error
                    // reaches callers as an ExecutionException from Future.get.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public <T> T call(final Class<T> returnType, final Object self, final String function, final Object... args) {
        return submit(new EngineCallable<T>() {
            public T call(ScriptEngineEx rsEngine) {
                try {
                    return rsEngine.call(returnType, self, function, args);
                } catch (ScriptException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void close() {
        // Waits for running and queued work, so every engine is back in the queue.
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (ScriptEngineEx scriptEngineEx : engines) {
            scriptEngineEx.close();
        }
    }

    // Runs the callable on a pooled engine; the result is only available through getFuture().
    private<T> T submit(final EngineCallable<T> callable) {
        future.set(executor.submit(new Callable<T>() {
            public T call() {
                ScriptEngineEx engine = engines.remove();
                try {
                    return callable.call(engine);
                } finally {
                    // Returning the engine in finally keeps the pool at full size even when the
                    // work throws.
                    engines.add(engine);
                }
            }
        }));
        return null;
    }
}
