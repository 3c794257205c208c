// Example pooled engine wrapping Nashorn.
package org.rosuda.jrs.experimental;

import java.util.Arrays;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.rosuda.jrs.BaseScriptEngine;

public class NashornEngine extends BaseScriptEngine {

    /**
     * Each instance creates its own Nashorn engine, and both eval and call go through it.
     */
    private final ScriptEngine nashorn = new NashornScriptEngineFactory().getScriptEngine();

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        return nashorn.eval(script, context);
    }

    @Override
    public <T> T call(Class<T> returnType, Object self, String function, Object... args) throws ScriptException {
        Invocable invocable = (Invocable) nashorn;
        try {
            // A non-null self calls the function as a method of that object, and a null self calls
            // it as a global function. A result that is not of returnType throws
            // ClassCastException rather than ScriptException.
            return returnType.cast(self != null ? invocable.invokeMethod(self, function, args)
                    : invocable.invokeFunction(function, args));
        } catch (NoSuchMethodException e) {
            // An unknown function name is reported as a ScriptException, the same as a script
            // error.
            throw new ScriptException(e);
        }
    }

    @Override
    public void close() {
        // Nothing to close.
    }

    public static void main(String[] args) throws Exception {
        AsyncScriptEngine engine = new AsyncScriptEngine(List.of(new NashornEngine(), new NashornEngine()));
        try {
            // args[0] is evaluated as a script, then args[1] is called as a global function with
            // the remaining strings as its arguments.
            engine.eval(args[0]);
            System.out.println(engine.getFuture().get());
            engine.call(Object.class, null, args[1], (Object[]) Arrays.copyOfRange(args, 2, args.length));
            System.out.println(engine.getFuture().get());
        } finally {
            engine.close();
        }
    }
}
