/*
 * Contract for persisting the open session checkpoints: save replaces them, load reads them back,
 * clear discards them.
 */
package ru.lorrolix.analytics.storage;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface ActiveSessionStore {

    void save(Collection<SessionCheckpoint> sessions) throws IOException;

    List<SessionCheckpoint> load() throws IOException;

    void clear() throws IOException;
}
