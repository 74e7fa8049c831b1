package cg.cz.integration.server.dto;

/**
 * One link with href, method and rel, tagged with its integration system.
 */
public interface Link extends GenericInput {
    String getIntegrationSystem();
    String getHref();
    String getMethod();
    String getRel();
}
