package com.example.pregen.terrain;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.class_2680;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared locks for structure layouts that several generation workers may compute at once. */
public final class WorldgenLocks {
    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenEngine");
    /** How long acquire waits before going on without the lock. */
    private static final long WAIT_SECONDS = 30;

    /**
     * Reentrant: a thread holding a lock may acquire it again, and each successful acquire needs
     * its own release.
     */
    public static final ReentrantLock STRONGHOLD_LAYOUT = new ReentrantLock();
    public static final ReentrantLock END_CITY_LAYOUT = new ReentrantLock();
    public static final ReentrantLock NETHER_FORTRESS_LAYOUT = new ReentrantLock();
    /** Per-thread picked block state. */
    public static final ThreadLocal<class_2680> PICKED
            = new ThreadLocal<>();

    private WorldgenLocks() {
    }

    /**
     * Takes the lock, but never blocks a generation worker indefinitely: past
     * the wait it warns and runs without the lock.
     */
    public static void acquire(ReentrantLock lock, String what) {
        try {
            // After the wait the caller runs unlocked, and release then sees the lock isn't held.
            if (!lock.tryLock(WAIT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("[PreGen] Waited {}s for {}; continuing without the lock", WAIT_SECONDS, what);
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the lock was not taken.
            Thread.currentThread().interrupt();
        }
    }

    /** Releases only if this thread holds the lock — a lock skipped in acquire was never held. */
    public static void release(ReentrantLock lock) {
        // Skips unlock when acquire timed out or was interrupted; unlocking an unheld
        // ReentrantLock throws IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
