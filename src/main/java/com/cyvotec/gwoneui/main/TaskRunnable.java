/*
 * Runnable that calls showLoginSettings on the LoginFragment given as target. Kinds 0 and 1 do the
 * same thing, and any other kind throws a NullPointerException.
 */
package com.cyvotec.gwoneui.main;

public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((LoginFragment) target).showLoginSettings();
                break;
            case 1:
                ((LoginFragment) target).showLoginSettings();
                break;
            default:
                throw null;
        }
    }
}
