package cg.cz.integration.server.dto;

/**
 * A role with id, key and display name.
 */
public interface Role extends GenericInput {
    String getId();
    String getKey();
    String getName();
}
