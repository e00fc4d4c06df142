package com.zalroria.boomerang.async;

/**
 * An action that runs later unless it is cancelled first. A result may follow the execution.
 */
public abstract class DelayedAction {

    protected abstract void onExecute();

    protected abstract void onCancel();

    protected void onResult(Object result) {
    }

    public void execute() {
        onExecute();
    }

    public void cancel() {
        onCancel();
    }

    public void result(Object result) {
        onResult(result);
    }
}
