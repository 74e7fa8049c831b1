package cg.cz.integration.server.meddi.posters.support;

import java.io.IOException;

/**
 * Úloha, která může skončit chybou komunikace.
 */
@FunctionalInterface
public interface RunnableWithException {
    void run() throws IOException;
}
