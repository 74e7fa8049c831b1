package cg.cz.integration.server.dto;

import java.util.stream.Stream;

/**
 * Result of listing treatment plans, streaming TreatmentPlan items with the common result fields.
 */
public interface GetTreatmentPlansOutput extends JsonApiCallResult {
    Stream<TreatmentPlan> getTreatmentPlanStream();
}
