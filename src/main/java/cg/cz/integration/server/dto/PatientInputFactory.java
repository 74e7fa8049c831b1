/*
 * Chooses the PatientInput builder for an integration discriminator and returns a new instance on
 * every call. The private constructor keeps the class static-only.
 */
package cg.cz.integration.server.dto;

import cg.cz.integration.server.meddi.dto.PatientInputBuilder;

public class PatientInputFactory {

    private PatientInputFactory() {

    }

  /**
   * Vrátí implementaci PatientInput podle discriminatoru ("meddi" nebo "medevio").
   * @param discriminator textový identifikátor integrace
   * @return implementace PatientInput pro danou integraci
   */
  public static PatientInput create(String discriminator) {
        if (discriminator == null) {
            throw new IllegalArgumentException("Discriminator cannot be null");
        }

        // Case and surrounding spaces are ignored, so "MEDDI " picks the meddi builder. Null is
        // checked first because calling toLowerCase on it would fail.
        switch (discriminator.toLowerCase().trim()) {
            case "meddi":
                return new PatientInputBuilder();
            case "medevio":
                return new cg.cz.integration.server.medevio.dto.PatientInputBuilder();
            default:
                throw new IllegalArgumentException(
                        String.format("Unknown discriminator: '%s'. Supported values: meddi, medevio", discriminator)
                );
        }
    }
}
