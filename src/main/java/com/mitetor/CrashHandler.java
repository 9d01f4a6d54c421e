package com.mitetor;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import com.mitetor.utils.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ULUCrashHandler";

    private static CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    private Activity activity;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        this.activity = activity;
        // The previous handler is kept so crashes can be passed on to it. A second init keeps it,
        // since the default is then this handler.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        Thread.setDefaultUncaughtExceptionHandler(this);

        Logger.getInstance().debug("TEST", "Crash:init");

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {


        Logger.getInstance().e(TAG, e.getLocalizedMessage());

        // showErrorToast returns false only for a null throwable, so only then does delegation
        // happen at once. Otherwise this thread sleeps five seconds while the toast thread runs,
        // and then hands the crash on.
        if (!showErrorToast(e)) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
                return;
            }
        }

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e1) {
            Logger.getInstance().e(TAG, "error : " + e1);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }


    }

    private boolean showErrorToast(Throwable throwable) {
        if (throwable == null) return false;

        new Thread() {
            @Override
            public void run() {
                // Toast needs a Looper on its thread, and loop keeps this thread alive so the
                // toast can show.
                Looper.prepare();

                if (ULUManager.getInstance().isEvnTest()) {
                    Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }

                Looper.loop();
            }
        }.start();
        return true;
    }


}
