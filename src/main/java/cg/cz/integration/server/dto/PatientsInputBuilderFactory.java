package cg.cz.integration.server.dto;

public class PatientsInputBuilderFactory {
  private PatientsInputBuilderFactory() {

  }
  /**
   * Vrátí implementaci builderu dle typu kontextu.
   * @param discriminator jednoznačný textový identifikátor kontextu
   * @return implementace builderu pro daný kontext
   */
  public static PatientsInputBuilder create(String discriminator) {
    // A null discriminator throws IllegalArgumentException. Each call returns a new, empty
    // builder.
    if (discriminator == null) {
      throw new IllegalArgumentException("Discriminator cannot be null");
    }

    // Trimmed and lowercased, so case and surrounding spaces do not matter. Any other value
    // throws.
    switch (discriminator.toLowerCase().trim()) {
      case "meddi":
        return new cg.cz.integration.server.meddi.dto.PatientsInputBuilder();
      case "medevio":
        return new cg.cz.integration.server.medevio.dto.PatientsInputBuilder();
      default:
        throw new IllegalArgumentException(
            String.format("Unknown discriminator: '%s'. Supported values: meddi, medevio", discriminator)
        );
    }
  }
}
