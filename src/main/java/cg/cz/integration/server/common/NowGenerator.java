/*
 * Supplies the current local date and time behind an interface, so code can take its clock as a
 * dependency.
 */
package cg.cz.integration.server.common;

import java.time.LocalDateTime;

public interface NowGenerator {
    LocalDateTime now();
}
