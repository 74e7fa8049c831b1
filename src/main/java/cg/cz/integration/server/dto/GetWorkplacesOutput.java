package cg.cz.integration.server.dto;

import java.util.stream.Stream;

/**
 * Result of listing workplaces, streaming Workspace items with the common result fields.
 */
public interface GetWorkplacesOutput extends JsonApiCallResult {
    Stream<Workspace> getWorkplaceStream();
}
