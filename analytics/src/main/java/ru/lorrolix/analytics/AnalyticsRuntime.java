/*
 * Queues player join and quit notifications for one background thread. That thread turns session
 * tracker events into single-event JSON batches, appends them to a file outbox and repeatedly
 * hands the outbox to a delivery worker. start must run once before any event is submitted: it
 * first turns session checkpoints left on disk into recovered-close reports, then launches the
 * worker. Only the worker runs queued commands, ticks, checkpoints and delivery, so the tracker is
 * used from one thread. awaitIdle waits for the outbox to drain, and close lets the worker finish
 * the queue and write a last checkpoint.
 */
package ru.lorrolix.analytics;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.lorrolix.analytics.config.AnalyticsConfig;
import ru.lorrolix.analytics.http.DeliveryOutcome;
import ru.lorrolix.analytics.http.DeliveryWorker;
import ru.lorrolix.analytics.http.HttpTransport;
import ru.lorrolix.analytics.http.UrlConnectionTransport;
import ru.lorrolix.analytics.model.PlayerIdentity;
import ru.lorrolix.analytics.model.RecoveryState;
import ru.lorrolix.analytics.model.SessionClosed;
import ru.lorrolix.analytics.model.SessionEvent;
import ru.lorrolix.analytics.protocol.EventBatch;
import ru.lorrolix.analytics.session.LogicalSession;
import ru.lorrolix.analytics.session.SecureIds;
import ru.lorrolix.analytics.session.SessionTracker;
import ru.lorrolix.analytics.storage.FileActiveSessionStore;
import ru.lorrolix.analytics.storage.FileOutbox;
import ru.lorrolix.analytics.storage.SessionCheckpoint;

public final class AnalyticsRuntime implements AutoCloseable {
    /**
     * Bounds the command queue; once it is full, submit throws instead of blocking the calling
     * server thread.
     */
    private static final int COMMAND_CAPACITY = 4096;
    private static final long CHECKPOINT_INTERVAL_MILLIS = 5L * 60L * 1000L;

    private final AnalyticsConfig config;
    private final FileOutbox outbox;
    private final FileActiveSessionStore sessionStore;
    private final SessionTracker tracker;
    private final SecureIds ids = new SecureIds();
    private final SecureRandom random = new SecureRandom();
    private final DeliveryWorker delivery;
    private final BlockingQueue<Runnable> commands = new LinkedBlockingQueue<>(COMMAND_CAPACITY);
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Counts commands that are queued or running. submit raises it before offering, and the worker
     * lowers it after a command finishes, so markIdleIfNoPending cannot report idle while a
     * command is still outstanding.
     */
    private final AtomicInteger pendingCommands = new AtomicInteger();
    private final Object stateMonitor = new Object();

    private volatile boolean shutdownRequested;
    /**
     * Cleared by submit, persist and recovery. Set again when delivery reports IDLE with nothing
     * pending, or when the worker exits.
     */
    private volatile boolean idle;
    private volatile Thread worker;
    /**
     * Holds only the most recent error; each new failure overwrites the previous one.
     */
    private volatile Throwable workerFailure;

    public AnalyticsRuntime(AnalyticsConfig config, Path dataDirectory) throws IOException {
        this(config, dataDirectory, new UrlConnectionTransport());
    }

    public AnalyticsRuntime(AnalyticsConfig config, Path dataDirectory, HttpTransport transport)
            throws IOException {
        this.config = config;
        this.outbox = new FileOutbox(dataDirectory.resolve("outbox"), config.getOutboxMaximumBytes());
        this.sessionStore = new FileActiveSessionStore(dataDirectory);
        this.tracker = new SessionTracker(
                config.getIntegrationId(),
                config.getReconnectGraceSeconds(),
                ids
        );
        this.delivery = new DeliveryWorker(
                config.getEndpoint(),
                config.getIntegrationId(),
                config.getKeyId(),
                config.getSecret(),
                outbox,
                transport
        );
    }

    /**
     * The compareAndSet admits one caller. If recovery throws, started is reset so start can be
     * called again; the daemon worker does not keep the JVM alive at exit.
     */
    public void start() throws IOException {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("runtime already started");
        }
        try {
            recoverPreviousSessions();
        } catch (IOException error) {
            started.set(false);
            throw error;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorker();
            }
        }, "lorrolix-analytics");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    /**
     * The PlayerIdentity is built on the calling thread, but the tracker is only touched inside
     * the command, on the worker.
     */
    public void playerJoined(UUID playerUuid, String nickname, Instant joinedAt) {
        final PlayerIdentity player = new PlayerIdentity(
                config.getIntegrationId(), config.getServerId(), playerUuid, nickname);
        submit(new Runnable() {
            @Override
            public void run() {
                persist(tracker.onJoin(player, joinedAt), joinedAt);
            }
        });
    }

    public void playerQuit(UUID playerUuid, Instant leftAt) {
        submit(new Runnable() {
            @Override
            public void run() {
                persist(tracker.onQuit(playerUuid, leftAt), leftAt);
            }
        });
    }

    /**
     * Returns true once the worker marks idle, and false when the deadline passes first. If the
     * worker has stopped or shutdown was requested, the loop ends and the current idle flag is
     * returned. timedWait releases stateMonitor while waiting, so markIdle can take it and notify.
     */
    public boolean awaitIdle(Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (stateMonitor) {
            while (!idle && isRunning()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) return false;
                TimeUnit.NANOSECONDS.timedWait(stateMonitor, remaining);
            }
            return idle;
        }
    }

    public boolean isRunning() {
        Thread value = worker;
        // Turns false as soon as shutdown is requested, even while the worker is still draining
        // the queue.
        return value != null && value.isAlive() && !shutdownRequested;
    }

    /** Last error recorded by the background worker, or null if none. */
    Throwable workerFailure() {
        return workerFailure;
    }

    @Override
    public void close() {
        // Does nothing before start. Otherwise it waits at most 3 seconds for the worker, and the
        // worker may still be running when this returns.
        if (!started.get()) return;
        shutdownRequested = true;
        Thread value = worker;
        if (value == null) return;
        try {
            value.join(3_000);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private void submit(Runnable command) {
        if (!started.get() || shutdownRequested) {
            throw new IllegalStateException("runtime is not accepting events");
        }
        // The counter increment and idle=false happen under the same monitor as
        // markIdleIfNoPending, so a new command cannot slip between its pending check and setting
        // idle.
        synchronized (stateMonitor) {
            pendingCommands.incrementAndGet();
            idle = false;
            // offer does not block; on a full queue the increment is undone before throwing.
            if (!commands.offer(command)) {
                pendingCommands.decrementAndGet();
                throw new IllegalStateException("analytics command queue is full");
            }
        }
    }

    private void runWorker() {
        long nextCheckpoint = System.currentTimeMillis() + CHECKPOINT_INTERVAL_MILLIS;
        long nextDelivery = 0L;
        int retryAttempt = 0;
        try {
            // After shutdown is requested the loop keeps going until the queue is empty, so events
            // accepted earlier are still persisted.
            while (!shutdownRequested || !commands.isEmpty()) {
                Runnable command = null;
                try {
                    // The 250 ms timeout lets ticks, checkpoints and delivery run even when no
                    // commands arrive.
                    command = commands.poll(250L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                if (command != null) {
                    try {
                        // A RuntimeException from one command is recorded and the loop continues
                        // with the next.
                        command.run();
                    } catch (RuntimeException error) {
                        workerFailure = error;
                    } finally {
                        pendingCommands.decrementAndGet();
                    }
                }

                Instant now = Instant.now();
                persist(tracker.onTick(now), now);

                if (System.currentTimeMillis() >= nextCheckpoint) {
                    checkpoint(now);
                    nextCheckpoint = System.currentTimeMillis() + CHECKPOINT_INTERVAL_MILLIS;
                }
                // RETRY raises the attempt (capped at 9) and waits a random backoff. An
                // authentication rejection waits a fixed minute without touching the attempt
                // count. Any other outcome resets both, so delivery runs again on the next
                // iteration.
                if (System.currentTimeMillis() >= nextDelivery) {
                    DeliveryOutcome outcome = deliver(now);
                    if (outcome == DeliveryOutcome.RETRY) {
                        retryAttempt = Math.min(retryAttempt + 1, 9);
                        nextDelivery = System.currentTimeMillis() + retryDelayMillis(retryAttempt);
                    } else if (outcome == DeliveryOutcome.AUTHENTICATION_REJECTED) {
                        nextDelivery = System.currentTimeMillis() + 60_000L;
                    } else {
                        retryAttempt = 0;
                        nextDelivery = 0L;
                    }
                    // Delivery reporting IDLE only counts as idle when no commands are pending.
                    if (outcome == DeliveryOutcome.IDLE) {
                        markIdleIfNoPending();
                    }
                }
            }
        } catch (Throwable failure) {
            workerFailure = failure;
        } finally {
            checkpoint(Instant.now());
            markIdle();
        }
    }

    /**
     * Every stored checkpoint becomes a SessionClosed marked RECOVERED_AFTER_CRASH. Its leave time
     * is the disconnect time if one was recorded, otherwise the last checkpoint time. Event and
     * report ids are derived from the session id, so repeating recovery yields the same ids. An
     * IOException propagates to start.
     */
    private void recoverPreviousSessions() throws IOException {
        List<SessionCheckpoint> recovered = sessionStore.load();
        List<SessionCheckpoint> remaining = new ArrayList<>(recovered);
        for (SessionCheckpoint checkpoint : recovered) {
            PlayerIdentity player = new PlayerIdentity(
                    checkpoint.getIntegrationId(), checkpoint.getServerId(),
                    checkpoint.getPlayerUuid(), checkpoint.getNickname()
            );
            Instant recoveredLeftAt = checkpoint.getDisconnectedAt() == null
                    ? checkpoint.getLastCheckpointAt() : checkpoint.getDisconnectedAt();
            SessionClosed closed = new SessionClosed(
                    checkpoint.getSessionId() + ":recovered-closed",
                    checkpoint.getSessionId(),
                    player,
                    checkpoint.getJoinedAt(),
                    recoveredLeftAt,
                    checkpoint.getConnectedSeconds(),
                    RecoveryState.RECOVERED_AFTER_CRASH
            );
            String reportId = checkpoint.getSessionId() + ":recovered-report";
            EventBatch batch = new EventBatch(
                    reportId,
                    checkpoint.getLastCheckpointAt(),
                    Collections.singletonList(closed)
            );
            outbox.append(reportId, batch.toJsonBytes());
            // A checkpoint becomes redundant as soon as its recovered close is durable.
            remaining.remove(checkpoint);
            // Rewriting the store after each append means a failure part-way through leaves only
            // the checkpoints not yet reported.
            sessionStore.save(remaining);
            idle = false;
        }
        if (!recovered.isEmpty()) sessionStore.clear();
    }

    /**
     * Each event gets its own batch with a fresh id. If one append fails, that event is dropped
     * and the rest are still written.
     */
    private void persist(List<SessionEvent> events, Instant sentAt) {
        for (SessionEvent event : events) {
            try {
                String reportId = ids.nextId();
                EventBatch batch = new EventBatch(reportId, sentAt, Collections.singletonList(event));
                outbox.append(reportId, batch.toJsonBytes());
                idle = false;
            } catch (IOException error) {
                // Recorded for diagnostics; this event is not written to the outbox.
                workerFailure = error;
            }
        }
    }

    /**
     * An IOException during delivery is handled like a RETRY outcome, so it backs off the same
     * way.
     */
    private DeliveryOutcome deliver(Instant now) {
        try {
            return delivery.deliverOnce(now.getEpochSecond(), ids.nextId());
        } catch (IOException error) {
            return DeliveryOutcome.RETRY;
        }
    }

    /**
     * Snapshots every active session with now as its last checkpoint time. Recovery later uses
     * this time when no disconnect is recorded.
     */
    private void checkpoint(Instant now) {
        List<SessionCheckpoint> checkpoints = new ArrayList<>();
        for (LogicalSession session : tracker.activeSessions()) {
            PlayerIdentity player = session.getPlayer();
            checkpoints.add(new SessionCheckpoint(
                    session.getSessionId(), player.getIntegrationId(), player.getServerId(),
                    player.getUuid(), player.getNickname(), session.getJoinedAt(), now, session.getDisconnectedAt(),
                    session.getConnectedSeconds(now)
            ));
        }
        try {
            sessionStore.save(checkpoints);
        } catch (IOException error) {
            // Server runtime remains available; the next checkpoint will retry.
        }
    }

    /**
     * Full-jitter backoff: cap = 1000 ms << (attempt-1), shifted at most 8 times and limited to
     * five minutes, and the delay is uniform in 0..cap. For example, attempt 1 gives 0..1000 ms
     * and attempt 9 gives 0..256000 ms.
     */
    private long retryDelayMillis(int attempt) {
        long cap = Math.min(5L * 60L * 1000L, (1_000L << Math.min(attempt - 1, 8)));
        return (long)(random.nextDouble() * (cap + 1));
    }

    /**
     * Sets idle without checking pending commands; it is only called when the worker exits.
     */
    private void markIdle() {
        idle = true;
        synchronized (stateMonitor) {
            stateMonitor.notifyAll();
        }
    }

    private void markIdleIfNoPending() {
        synchronized (stateMonitor) {
            if (pendingCommands.get() == 0) {
                idle = true;
                stateMonitor.notifyAll();
            }
        }
    }
}
