package io.github.ixnerio.exit;

import java.security.Permission;

/** Stops the process from ending; outside the instrumented packages, so Robolectric leaves it be. */
public final class Exits {
    private static final class Exit extends SecurityException { }

    private Exits() {
    }

    /** Runs what may end the process, and tells whether it tried. */
    @SuppressWarnings("removal")
    public static boolean trap(Runnable run) {
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        try {
            run.run();
            return false;
        } catch (Exit exit) {
            return true;
        } finally {
            System.setSecurityManager(was);
        }
    }
}
