/*
 * For each output type, picks between the wrapper classes of the medevio.dto package and those of
 * meddi.dto, based on the integration system name fixed at construction. Each method compares that
 * name with the exact string medevio. A match selects the medevio wrapper; anything else,
 * including null or a different letter case, selects the meddi wrapper. Treatment plans and
 * outbound references have no such choice and always use the medevio.dto wrappers.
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
import cg.cz.integration.server.medevio.dto.GetCasesOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetEventsOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetMembersOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetOutboundReferencesOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetTreatmentPlansOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetUserOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetWorkplacesOutputWrapper;

import java.io.IOException;

public class WrapperFactoryImpl implements WrapperFactory {

    /**
     * Read by the create methods and never changed after construction.
     */
    private final String intergrationSystem;

    public WrapperFactoryImpl(String intergrationSystem) {
        this.intergrationSystem = intergrationSystem;
    }

    @Override
    public GetWorkplacesOutput createGetWorkplacesOutputWrapper(final ResponseWithStatus responseWithStatus) throws IOException {
        final GetWorkplacesOutput result;
        // Calling equals on the literal means a null system name does not throw and goes to the
        // else branch.
        if ("medevio".equals(intergrationSystem)) {
            result = new GetWorkplacesOutputWrapper(responseWithStatus);
        } else {
            // Fully qualified because the simple name GetWorkplacesOutputWrapper is already
            // imported from medevio.dto; the other meddi branches use the same approach.
            result = new cg.cz.integration.server.meddi.dto.GetWorkplacesOutputWrapper(responseWithStatus);
        }

        return result;
    }

    @Override
    public GetCasesOutput createGetCasesOutputWrapper(final ResponseWithStatus responseWithStatus, NowGenerator nowGenerator) throws IOException {
        final GetCasesOutput result;
        if ("medevio".equals(intergrationSystem)) {
            // Only the medevio cases wrapper receives nowGenerator; the meddi branch does not use
            // it.
            result = new GetCasesOutputWrapper(responseWithStatus, nowGenerator);
        } else {
            result = new cg.cz.integration.server.meddi.dto.GetCasesOutputWrapper(responseWithStatus);
        }

        return result;
    }

    @Override
    public GetUserOutput createGetUserOutputWrapper(final ResponseWithStatus responseWithStatus) throws IOException {
        final GetUserOutput result;
        if ("medevio".equals(intergrationSystem)) {
            result = new GetUserOutputWrapper(responseWithStatus);
        } else {
            result = new cg.cz.integration.server.meddi.dto.GetUserOutputWrapper(responseWithStatus);
        }

        return result;
    }

    @Override
    public GetMembersOutput createGetMembersOutputWrapper(final ResponseWithStatus responseWithStatus) throws IOException {
        final GetMembersOutput result;
        if ("medevio".equals(intergrationSystem)) {
            result = new GetMembersOutputWrapper(responseWithStatus);
        } else {
            result = new cg.cz.integration.server.meddi.dto.GetMembersOutputWrapper(responseWithStatus);
        }

        return result;
    }

    @Override
    public GetTreatmentPlansOutput createGetTreatmentPlansOutputWrapper(final ResponseWithStatus responseWithStatus) throws IOException {

        // Built the same way for every integration system, unlike most methods here.
        return new GetTreatmentPlansOutputWrapper(responseWithStatus);
    }

    @Override
    public GetOutboundReferencesOutput createGetOutboundReferencesOutputWrapper(final ResponseWithStatus responseWithStatus) throws IOException {

        // As with treatment plans, there is no system check; the wrapper always comes from
        // medevio.dto.
        return new GetOutboundReferencesOutputWrapper(responseWithStatus);
    }

    @Override
    public GetEventsOutput createGetEventsOutputWrapper(final ResponseWithStatus responseWithStatus) throws IOException {
        final GetEventsOutput result;
        // Same selection rule as for workplaces, returning the events wrapper from the matching
        // package.
        if ("medevio".equals(intergrationSystem)) {
            result = new GetEventsOutputWrapper(responseWithStatus);
        } else {
            result = new cg.cz.integration.server.meddi.dto.GetEventsOutputWrapper(responseWithStatus);
        }

        return result;
    }

}
