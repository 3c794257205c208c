/*
 * Tests the pooled asynchronous engine backed by Nashorn engines. Eval and call return at once,
 * and the result or failure is read later from getFuture. The tests check that a failed script
 * leaves the engine usable, that an empty pool is refused, and that close waits for running work,
 * closes each engine once and rejects later calls.
 */
package org.rosuda.jrs.experimental;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import javax.script.ScriptException;

import org.junit.Test;

public class AsyncScriptEngineTest {

    /**
     * Nashorn may give an Integer or a Double for a number, so the value is read through Number.
     */
    private static int result(AsyncScriptEngine engine) throws Exception {
        return ((Number) engine.getFuture().get()).intValue();
    }

    private static void assertScriptError(AsyncScriptEngine engine) {
        Throwable e = assertThrows(ExecutionException.class, engine.getFuture()::get);
        // The ScriptException is the cause of the ExecutionException's own cause, two levels down.
        assertTrue(e.getCause().getCause() instanceof ScriptException);
    }

    @Test
    public void evalsReader() throws Exception {
        AsyncScriptEngine engine = new AsyncScriptEngine(List.of(new NashornEngine()));
        assertNull(engine.eval(new StringReader("6 * 7")));
        // An eval on another thread must not replace the future this thread reads, so the 42 from
        // the Reader script is still expected.
        Thread other = new Thread(() -> engine.eval("1", engine.getContext()));
        other.start();
        other.join();
        assertEquals(42, result(engine));
    }

    @Test
    public void callsFunction() throws Exception {
        AsyncScriptEngine engine = new AsyncScriptEngine(List.of(new NashornEngine()));
        // parseInt("ff", 16) is 255, and a null self makes it a global function call.
        engine.call(Object.class, null, "parseInt", "ff", 16);
        assertEquals(255, result(engine));
    }

    @Test
    public void errorsReachFutureAndEngineReturns() throws Exception {
        AsyncScriptEngine engine = new AsyncScriptEngine(List.of(new NashornEngine()));
        engine.eval("1 +");
        assertScriptError(engine);
        engine.call(Object.class, null, "noSuchFunction");
        assertScriptError(engine);
        engine.eval("1");
        assertEquals(1, result(engine));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesNoEngines() {
        new AsyncScriptEngine(List.of());
    }

    static class CountingEngine extends NashornEngine {
        int closed;

        @Override
        public void close() {
            closed++;
        }
    }

    @Test(expected = RejectedExecutionException.class)
    public void closeWaitsAndClosesEachEngineOnce() throws Exception {
        CountingEngine a = new CountingEngine(), b = new CountingEngine();
        AsyncScriptEngine engine = new AsyncScriptEngine(List.of(a, b));
        // This busy loop runs for about 500 ms, so close is called while the script is still
        // running.
        engine.eval("var t = Date.now(); while (Date.now() < t + 500); 7");
        engine.close();
        assertEquals(1, a.closed);
        assertEquals(1, b.closed);
        assertTrue(engine.getFuture().isDone());
        assertEquals(7, result(engine));
        // After close, this eval must throw the RejectedExecutionException that the test expects.
        engine.eval("1");
    }
}
