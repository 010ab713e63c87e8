/*
 * Persists session checkpoints as a line-based text snapshot guarded by a SHA-256 checksum line.
 * save writes a version header, one tab-separated line per checkpoint and a checksum of all
 * preceding lines to a .tmp file, then moves that file over the snapshot through FileOutbox. load
 * checks the header and the checksum before decoding any line, so a damaged or truncated file
 * fails as a whole instead of yielding part of its sessions. The public methods are synchronized,
 * so calls on one instance never interleave.
 */
package ru.lorrolix.analytics.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class FileActiveSessionStore implements ActiveSessionStore {

    private static final String FILE = "active-sessions.snapshot";
    private final Path snapshot;
    private final Path temporary;


    public FileActiveSessionStore(Path directory) throws IOException {
        this.snapshot = directory.resolve(FILE);
        this.temporary = directory.resolve(FILE + ".tmp");
        Files.createDirectories(directory);
    }


    @Override
    public synchronized void save(Collection<SessionCheckpoint> sessions) throws IOException {
        // The header is always v2, but load accepts v1 or v2 and decides per line, by field count,
        // whether connected seconds are stored.
        StringBuilder body = new StringBuilder("v2\n");
        for (SessionCheckpoint session : sessions) {
            body.append(encode(session)).append('\n');
        }
        // The checksum covers the header and every session line, including their newline bytes,
        // but not itself; load rebuilds exactly these bytes. With no sessions the file holds only
        // the header and the checksum line, which loads as an empty list.
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        body.append("sha256=").append(hex(digest(payload))).append('\n');
        byte[] durable = body.toString().getBytes(StandardCharsets.UTF_8);
        FileOutbox.writeForced(temporary, durable);
        FileOutbox.moveReplace(temporary, snapshot);
    }


    @Override
    public synchronized List<SessionCheckpoint> load() throws IOException {
        if (!Files.exists(snapshot)) {
            return Collections.emptyList();
        }
        List<String> lines = Files.readAllLines(snapshot, StandardCharsets.UTF_8);
        // Fewer than two lines cannot hold a header plus a checksum, so such a file is rejected
        // rather than treated as empty.
        if (lines.size() < 2 || (!"v1".equals(lines.get(0)) && !"v2".equals(lines.get(0)))) {
            throw new IOException("Unsupported active-session snapshot");
        }
        // The last line holds the SHA-256 of everything before it.
        String checksum = lines.get(lines.size() - 1);
        if (!checksum.startsWith("sha256=")) {
            throw new IOException("Missing snapshot checksum");
        }
        StringBuilder body = new StringBuilder();
        // readAllLines drops line terminators, so each line gets its newline back to reproduce the
        // bytes that save hashed.
        for (int index = 0; index < lines.size() - 1; index++) {
            body.append(lines.get(index)).append('\n');
        }
        String actual = hex(digest(body.toString().getBytes(StandardCharsets.UTF_8)));
        // substring(7) removes the seven-character sha256= prefix before the two hex digests are
        // compared.
        if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII),
                checksum.substring(7).getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Snapshot checksum mismatch");
        }
        List<SessionCheckpoint> sessions = new ArrayList<SessionCheckpoint>();
        for (int index = 1; index < lines.size() - 1; index++) {
            if (!lines.get(index).isEmpty()) {
                sessions.add(decode(lines.get(index)));
            }
        }
        return sessions;
    }


    @Override
    public synchronized void clear() throws IOException {
        Files.deleteIfExists(snapshot);
        Files.deleteIfExists(temporary);
    }


    /**
     * Strings are Base64url-encoded without padding, so they never contain the tab or newline used
     * as separators; a null disconnect time is written as a dash.
     */
    private static String encode(SessionCheckpoint value) {
        return text(value.getSessionId()) + '\t'
                + text(value.getIntegrationId()) + '\t'
                + text(value.getServerId()) + '\t'
                + value.getPlayerUuid().toString() + '\t'
                + text(value.getNickname()) + '\t'
                + value.getJoinedAt().toEpochMilli() + '\t'
                + value.getLastCheckpointAt().toEpochMilli() + '\t'
                + (value.getDisconnectedAt() == null ? "-" : Long.toString(value.getDisconnectedAt().toEpochMilli())) + '\t'
                + value.getConnectedSeconds();
    }


    private static SessionCheckpoint decode(String line) throws IOException {
        String[] fields = line.split("\\t", -1);
        if (fields.length != 8 && fields.length != 9) {
            throw new IOException("Invalid checkpoint field count");
        }
        try {
            Instant joined = Instant.ofEpochMilli(Long.parseLong(fields[5]));
            Instant last = Instant.ofEpochMilli(Long.parseLong(fields[6]));
            // Example for an eight-field line: joined at 1000 ms, last checkpoint at 62500 ms and
            // a dash give 61 seconds, because getSeconds truncates the half second; a last time
            // before the join becomes 0 through Math.max.
            Instant disconnected = "-".equals(fields[7]) ? null
                    : Instant.ofEpochMilli(Long.parseLong(fields[7]));
            // Lines without the ninth field derive the connected time from the timestamps.
            long connected = fields.length == 9 ? Long.parseLong(fields[8])
                    : Math.max(0L, Duration.between(joined, disconnected == null ? last : disconnected)
                            .getSeconds());
            return new SessionCheckpoint(
                    untext(fields[0]),
                    untext(fields[1]),
                    untext(fields[2]),
                    UUID.fromString(fields[3]),
                    untext(fields[4]),
                    joined,
                    last,
                    disconnected,
                    connected
            );
        } catch (RuntimeException error) {
            // Number, UUID, Base64 and negative-duration errors are all runtime exceptions;
            // wrapping them makes load fail with a single checked IOException.
            throw new IOException("Invalid checkpoint", error);
        }
    }


    private static String text(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }


    private static String untext(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }


    private static byte[] digest(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }


    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 0xFF makes a negative byte format as two hex digits, so byte -1 becomes
            // ff and the digest is 64 characters.
            result.append(String.format("%02x", item & 0xFF));
        }
        return result.toString();
    }
}
