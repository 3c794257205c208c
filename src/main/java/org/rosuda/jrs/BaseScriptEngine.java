/*
 * Gives engines a common base: a script read from a Reader is copied whole into memory and handed
 * to the String eval that a subclass supplies, and new bindings are plain SimpleBindings.
 * Subclasses still provide eval(String), call and close.
 */
package org.rosuda.jrs;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

// Base of engines; a Reader is evaluated as a String.
public abstract class BaseScriptEngine extends AbstractScriptEngine implements ScriptEngineEx {

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        StringWriter script = new StringWriter();
        try {
            reader.transferTo(script);
        } catch (IOException e) {
            // A read failure comes out as a ScriptException, the only checked exception eval may
            // throw.
            throw new ScriptException(e);
        }
        return eval(script.toString(), context);
    }

    @Override
    public Bindings createBindings() {
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return null;
    }
}
