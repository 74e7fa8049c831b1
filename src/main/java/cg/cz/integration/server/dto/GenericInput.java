/*
 * Adds getPrac, getZam and a validate step to Generic for inputs.
 */
package cg.cz.integration.server.dto;

public interface GenericInput extends Generic {
    String getPrac();
    String getZam();
    void validate();
}
