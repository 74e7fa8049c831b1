/*
 * A patient that conflicts with an import, holding its PatientUser and links.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface ConflictPatient extends Generic {
    PatientUser getUser();
    Stream<Link> getLinksStream();
}
