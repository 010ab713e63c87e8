package ru.lorrolix.analytics.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @Test
    void outboxKeepsOrderAndIdsAcrossReopenAndIgnoresTemporaryFiles(@TempDir Path folder) throws IOException {
        FileOutbox outbox = new FileOutbox(folder, 1024L);
        for (int index = 0; index < 12; index++) {
            outbox.append("s" + index + ":recovered-report", bytes("payload " + index));
        }
        Files.write(folder.resolve("00000000000000000000-eA.event.tmp"), bytes("half written"));
        List<OutboxEntry> pending = new FileOutbox(folder, 1024L).peek(3, 1024);
        assertEquals(Arrays.asList("s0:recovered-report", "s1:recovered-report", "s2:recovered-report"),
                Arrays.asList(pending.get(0).getEventId(), pending.get(1).getEventId(), pending.get(2).getEventId()));
        assertArrayEquals(bytes("payload 0"), pending.get(0).getPayload());
        assertEquals(2, outbox.peek(10, 18).size());
    }

    @Test
    void outboxRefusesPastItsCapAndSettlesEntries(@TempDir Path folder) throws IOException {
        FileOutbox outbox = new FileOutbox(folder, 10L);
        outbox.append("a", bytes("123456"));
        try {
            outbox.append("b", bytes("12345"));
            fail("appended past the cap");
        } catch (OutboxFullException expected) {
            // The new report is refused; the pending one stays.
        }
        assertEquals(1, outbox.peek(10, 1024).size());

        outbox.acknowledge(outbox.peek(1, 1024));
        outbox.append("b", bytes("1234567890"));
        OutboxEntry rejected = outbox.peek(1, 1024).get(0);
        outbox.reject(outbox.peek(1, 1024), "http_422");
        assertTrue(outbox.peek(10, 1024).isEmpty());
        Path quarantined = folder.resolve("quarantine").resolve(rejected.getPath().getFileName());
        assertArrayEquals(bytes("1234567890"), Files.readAllBytes(quarantined));
        assertEquals("http_422", new String(Files.readAllBytes(
                quarantined.resolveSibling(quarantined.getFileName() + ".reason")), StandardCharsets.UTF_8));
        outbox.append("c", bytes("1234567890"));
    }

    @Test
    void sessionStoreRoundTripsAndDetectsEdits(@TempDir Path folder) throws IOException {
        FileActiveSessionStore store = new FileActiveSessionStore(folder);
        Instant joined = Instant.ofEpochMilli(1_000L);
        List<SessionCheckpoint> sessions = Arrays.asList(
                new SessionCheckpoint("s1", "integration", "lobby", UUID.randomUUID(), "Steve\tTab",
                        joined, joined.plusSeconds(330), null),
                new SessionCheckpoint("s2", "integration", "lobby", UUID.randomUUID(), "Alex",
                        joined, joined.plusSeconds(90), joined.plusSeconds(60), 55L));
        store.save(sessions);
        assertEquals(sessions, new FileActiveSessionStore(folder).load());

        Path snapshot = folder.resolve("active-sessions.snapshot");
        Files.write(snapshot, new String(Files.readAllBytes(snapshot), StandardCharsets.UTF_8)
                .replace("\t55\n", "\t99\n").getBytes(StandardCharsets.UTF_8));
        try {
            store.load();
            fail("loaded an edited snapshot");
        } catch (IOException expected) {
            // The checksum no longer matches.
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
