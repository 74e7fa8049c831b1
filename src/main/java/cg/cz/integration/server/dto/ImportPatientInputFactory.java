/*
 * Maps an integration discriminator to a new ImportPatientInput builder, which callers fill and
 * then turn into request JSON through build(). The private constructor leaves only the static
 * method.
 */
package cg.cz.integration.server.dto;

import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;

/**
 * Factory pro vytvoření těla požadavku pro API endpoint pro import pacienta podle tagu reprezentovaném discriminator
 */
public class ImportPatientInputFactory {
  private ImportPatientInputFactory() {
  }

  public static ImportPatientInput create(String discriminator) {
    if (discriminator == null) {
      throw new IllegalArgumentException("Discriminator cannot be null");
    }

    // The value is lower-cased and then trimmed, so " Medevio " selects the medevio branch. Null
    // is rejected above, and the error message shows the raw input.
    switch (discriminator.toLowerCase().trim()) {
      case "meddi":
        return new ImportPatientInputBuilder();
      case "medevio":
        return new cg.cz.integration.server.medevio.dto.ImportPatientInputBuilder();
      default:
        throw new IllegalArgumentException(
            String.format("Unknown discriminator: '%s'. Supported values: meddi, medevio", discriminator)
        );
    }
  }
}
