/*
 * Formats messages and writes them to android.util.Log under one tag, with Builder's four settings
 * copied into final fields by create(). Each d or e call formats its message and hands it to log.
 * log drops the message when logging is off. Otherwise it may prefix the thread name and calling
 * frame, may wrap the text in a box-drawn border, and prints it at DEBUG or ERROR.
 */
package app.tcm.support;

import android.util.Log;

public class LogHelper {
    private final String globalTag;
    private final boolean logSwitch;
    private final boolean logHeadSwitch;
    private final boolean borderSwitch;

    private LogHelper(Builder builder) {
        globalTag = builder.globalTag;
        logSwitch = builder.logSwitch;
        logHeadSwitch = builder.logHeadSwitch;
        borderSwitch = builder.borderSwitch;
    }

    public void d(Object msg) {
        log(Log.DEBUG, String.valueOf(msg));
    }

    public void e(Object msg) {
        log(Log.ERROR, String.valueOf(msg));
    }

    /**
     * String.format throws when msg holds a conversion such as %s with no argument to match it, so
     * text not meant as a format belongs in d(Object).
     */
    public void d(String msg, Object... args) {
        log(Log.DEBUG, String.format(msg, args));
    }

    public void e(String msg, Object... args) {
        log(Log.ERROR, String.format(msg, args));
    }

    private void log(int priority, String msg) {
        // Builder's switches default to false, so a helper made without setLogSwitch(true) prints
        // nothing.
        if (!logSwitch) {
            return;
        }
        if (logHeadSwitch) {
            // Frames: log, d or e, the wrapper (such as TcmLogger), then its caller.
            StackTraceElement caller = new Throwable().getStackTrace()[3];
            msg = Thread.currentThread().getName() + ", " + caller + "\n" + msg;
        }
        if (borderSwitch) {
            // Every line is prefixed, head line included: "a\nb" becomes "┌────────\n│ a\n│
            // b\n└────────".
            msg = "┌────────\n│ " + msg.replace("\n", "\n│ ") + "\n└────────";
        }
        Log.println(priority, globalTag, msg);
    }

    public static class Builder {
        private String globalTag;
        private boolean logSwitch;
        private boolean logHeadSwitch;
        private boolean borderSwitch;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            this.logHeadSwitch = logHeadSwitch;
            return this;
        }

        public Builder setBorderSwitch(boolean borderSwitch) {
            this.borderSwitch = borderSwitch;
            return this;
        }

        public LogHelper create() {
            return new LogHelper(this);
        }
    }
}
