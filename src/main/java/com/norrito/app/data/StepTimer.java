package com.norrito.app.data;

/**
 * One step's countdown. While running, deadlineMillis is the wall-clock end; while stopped it is 0
 * and pausedMillis holds the time left (the full duration before the first start).
 */
public record StepTimer(long deadlineMillis, long pausedMillis) {

    public long remainingMillis(long now) {
        return deadlineMillis > 0 ? Math.max(0, deadlineMillis - now) : pausedMillis;
    }

    public boolean running(long now) {
        return deadlineMillis > 0 && now < deadlineMillis;
    }

    /** Pauses a running timer, restarts one whose time is up, and otherwise starts or continues. */
    public StepTimer toggle(long now, long durationMillis) {
        long remaining = remainingMillis(now);
        if (running(now)) return new StepTimer(0, remaining);
        long left = remaining > 0 ? remaining : durationMillis;
        return new StepTimer(now + left, left);
    }
}
