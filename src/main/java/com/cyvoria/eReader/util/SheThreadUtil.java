package com.cyvoria.eReader.util;

/**
 * A task run in steps: ExecuteTask inits it, then repeats doTask while it runs and is not
 * finished. pause() and stop() end the run (a paused task is resumed by running it again), and
 * each change is reported to the task.
 */
public abstract class SheThreadUtil {

    private volatile boolean mRunning = false;
    private volatile boolean mPaused = false;

    protected abstract void initTask();

    protected abstract void doTask();

    public abstract boolean isTaskFinish();

    public abstract void onTaskFinish();

    public abstract void onTaskPause();

    public abstract void onTaskStop();

    public abstract void onTaskResume();

    public boolean isRunning() {
        return mRunning;
    }

    public void pause() {
        if (mRunning) {
            mRunning = false;
            mPaused = true;
            onTaskPause();
        }
    }

    public void stop() {
        mRunning = false;
        mPaused = false;
        onTaskStop();
    }

    public class ExecuteTask implements Runnable {
        @Override
        public void run() {
            mRunning = true;
            if (mPaused) {
                mPaused = false;
                onTaskResume();
            }
            initTask();
            while (mRunning && !isTaskFinish()) {
                doTask();
            }
            if (mRunning) {
                mRunning = false;
                onTaskFinish();
            }
        }
    }
}
