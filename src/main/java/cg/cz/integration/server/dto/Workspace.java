package cg.cz.integration.server.dto;

/**
 * A workplace with id, name, type and an optional-looking parent workplace id.
 */
public interface Workspace extends GenericInput {
    String getId();
    String getName();
    String getType();
    String getParentWorkplaceId();
}
