/*
 * Returns the current local date-time from the system clock in the default time zone.
 */
package cz.jalmenex.meddi.support;

import cg.cz.integration.server.common.NowGenerator;

import java.time.LocalDateTime;

public class NowGeneratorImpl implements NowGenerator {
    @Override
    public LocalDateTime now() {
        return LocalDateTime.now();
    }
}
