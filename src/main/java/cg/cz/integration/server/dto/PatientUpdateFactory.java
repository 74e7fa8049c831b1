package cg.cz.integration.server.dto;

import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.medevio.dto.PatientUpdateBuilder;

public class PatientUpdateFactory {

    private PatientUpdateFactory() {

    }

  /**
   * Vrátí implementaci PatientUpdate podle discriminatoru: pro "meddi" {@link PatientInputBuilder},
   * pro "medevio" {@link PatientUpdateBuilder}.
   * @param discriminator textový identifikátor integrace
   * @return implementace PatientUpdate pro danou integraci
   */
  public static PatientUpdate create(String discriminator) {
        // A null discriminator throws IllegalArgumentException instead of falling through to the
        // switch.
        if (discriminator == null) {
            throw new IllegalArgumentException("Discriminator cannot be null");
        }

        switch (discriminator.toLowerCase().trim()) {
            case "meddi":
                // meddi reuses its PatientInputBuilder for updates, so that class must keep
                // implementing PatientUpdate.
                return new PatientInputBuilder();
            case "medevio":
                // Only medevio has a separate update builder.
                return new PatientUpdateBuilder();
            default:
                throw new IllegalArgumentException(
                        String.format("Unknown discriminator: '%s'. Supported values: meddi, medevio", discriminator)
                );
        }
    }
}
