/*
 * Declares how raw responses, given as ResponseWithStatus, become the typed output objects for
 * workplaces, cases, users, members, treatment plans, outbound references and events. An
 * implementation chooses the concrete wrapper class, and each method may throw IOException while
 * building it.
 */
package cg.cz.integration.server.meddi.posters.support;

import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.integration.server.dto.GetMembersOutput;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.dto.GetUserOutput;
import cg.cz.integration.server.dto.GetWorkplacesOutput;

import java.io.IOException;

public interface WrapperFactory {

    GetWorkplacesOutput createGetWorkplacesOutputWrapper(ResponseWithStatus responseWithStatus) throws IOException;

    /**
     * Only the cases method also receives a NowGenerator, which an implementation may pass on to
     * the wrapper it builds.
     */
    GetCasesOutput createGetCasesOutputWrapper(ResponseWithStatus responseWithStatus, NowGenerator nowGenerator) throws IOException;

    GetUserOutput createGetUserOutputWrapper(ResponseWithStatus responseWithStatus) throws IOException;

    GetMembersOutput createGetMembersOutputWrapper(ResponseWithStatus responseWithStatus) throws IOException;

    GetTreatmentPlansOutput createGetTreatmentPlansOutputWrapper(ResponseWithStatus responseWithStatus) throws IOException;

    GetOutboundReferencesOutput createGetOutboundReferencesOutputWrapper(ResponseWithStatus responseWithStatus) throws IOException;

    GetEventsOutput createGetEventsOutputWrapper(ResponseWithStatus responseWithStatus) throws IOException;
}
