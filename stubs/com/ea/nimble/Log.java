package com.ea.nimble;

/**
 * Stand-in for EA Nimble core's logger: writes to Android's log, tagged with the source's title.
 */
public class Log
{
    public static class Helper
    {
        /** Logs the name of the calling method. */
        public static void LOGFUNC(LogSource source)
        {
            LOGV(source, new Throwable().getStackTrace()[1].getMethodName() + "()");
        }

        public static void LOGV(LogSource source, String message)
        {
            android.util.Log.v(source.getLogSourceTitle(), message);
        }

        public static void LOGD(LogSource source, String message)
        {
            android.util.Log.d(source.getLogSourceTitle(), message);
        }

        public static void LOGW(LogSource source, String message)
        {
            android.util.Log.w(source.getLogSourceTitle(), message);
        }

        public static void LOGE(LogSource source, String message)
        {
            android.util.Log.e(source.getLogSourceTitle(), message);
        }
    }
}
