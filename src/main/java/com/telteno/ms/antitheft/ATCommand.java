/*
 * run and complete are final, so every subclass enters through execute and always reaches
 * buildResponse through complete; only the three abstract hooks differ between commands.
 */
package com.telteno.ms.antitheft;

/**
 * A remote anti-theft command that answers its request. run() calls execute(); the command calls
 * complete() once its work allows an answer, which builds the response; the request sends it and
 * then calls finish() with whether it was sent.
 */
public abstract class ATCommand implements Runnable {

    /**
     * Held for the command's life; buildResponse answers through it.
     */
    protected final ATCommandRequest request;

    protected ATCommand(ATCommandRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        execute();
    }

    protected abstract void execute();

    protected final void complete() {
        buildResponse();
    }

    /**
     * Hands the response to request.sendResponse.
     */
    protected abstract void buildResponse();

    /**
     * Runs after the response went out (or could not); true when the command is done.
     */
    protected abstract boolean finish(boolean successfullyFinished);
}
