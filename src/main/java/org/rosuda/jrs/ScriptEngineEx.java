package org.rosuda.jrs;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

// A script engine that also calls functions and closes.
public interface ScriptEngineEx extends ScriptEngine {

    <T> T call(Class<T> returnType, Object self, String function, Object... args) throws ScriptException;

    void close();
}
