/*
 * Exercises the wrappers that turn an HTTP reply (status code, body text, transport exception)
 * into JSON views, together with the generic error builder and a request-body input wrapper. Each
 * output wrapper is built from a ResponseWithStatus and either exposes the body or throws an
 * IOException from its constructor. The tests check which status codes are accepted, how an error
 * body surfaces through getError, and how an array body becomes a result stream. They also check
 * that re-wrapping a wrapper's toJson text gives the same items.
 */
package cg.cz.integration.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsResultOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The Meddi answers as the callers wrap them (JsonApiCallResultWrapper through the meddi dto wrappers).
 */
class JsonApiCallResultWrapperTest {

    @Test
    void acceptsOkAndDeclaredCodesOnlyAndRethrowsTransportError() throws IOException {
        final GetPatientOutputWrapper ok = new GetPatientOutputWrapper(new ResponseWithStatus(200,
                "{\"status\":\"joined\",\"user\":{\"id\":\"u1\"}}", null));
        assertEquals(200, ok.getStatusCode());
        assertFalse(ok.getIsError());
        assertNull(ok.getError());
        assertEquals("u1", ok.toJson().getJSONObject("user").getString("id"));

        // A 404 is accepted by this wrapper rather than thrown: it is flagged as an error, and the
        // body object is available through getError.
        final GetPatientOutputWrapper notFound = new GetPatientOutputWrapper(new ResponseWithStatus(404,
                "{\"statusCode\":404,\"message\":\"Patient not found\",\"error\":\"Not Found\"}", null));
        assertEquals(404, notFound.getStatusCode());
        assertTrue(notFound.getIsError());
        assertEquals("Patient not found", notFound.getError().optString("message"));

        // 409 is not among the codes this wrapper accepts, so construction itself throws, and the
        // test requires the numeric status to appear in the message.
        final IOException refused = assertThrows(IOException.class, () -> new GetPatientOutputWrapper(
                new ResponseWithStatus(409, "{\"message\":\"conflict\"}", null)));
        assertTrue(refused.getMessage().contains("409"), refused.getMessage());

        final ConnectException transport = new ConnectException("Connection refused");
        // With status 0 and an exception present, the wrapper rethrows that very exception object
        // (assertSame), not a new IOException around it.
        assertSame(transport, assertThrows(IOException.class, () -> new GetPatientOutputWrapper(
                new ResponseWithStatus(0, null, transport))));
    }

    @Test
    void arrayBodyIsReadAsResultAndSurvivesTheCacheRoundTrip() throws IOException {
        // A 202 with an object body has no result array, so the stream is empty rather than
        // failing.
        final ImportPatientsResultOutputWrapper pending = new ImportPatientsResultOutputWrapper(new ResponseWithStatus(202,
                "{\"status\":\"processing\"}", null));
        assertEquals(202, pending.getStatusCode());
        assertEquals(0, pending.getResultStream().count());

        final ImportPatientsResultOutputWrapper done = new ImportPatientsResultOutputWrapper(new ResponseWithStatus(200,
                "[{\"status\":\"imported\",\"data\":{\"id\":\"u1\"}},{\"status\":\"conflict\",\"data\":{\"id\":\"u2\"}}]", null));
        // CachedMeddiCallerImpl stores toJson().toString() and rebuilds the wrapper from it with status 200
        final ImportPatientsResultOutputWrapper cached = new ImportPatientsResultOutputWrapper(new ResponseWithStatus(200,
                done.toJson().toString(), null));
        // The direct wrapper and the one rebuilt from its serialized text must give the items in
        // the same order, so toJson keeps the array content.
        for (ImportPatientsResultOutputWrapper result : List.of(done, cached)) {
            assertEquals(List.of("imported", "conflict"), result.getResultStream()
                    .map(PatientImportItemOutputWrapper::toJson).map(j -> j.getString("status")).collect(Collectors.toList()));
        }
    }

    @Test
    void fromExceptionMarksErrorWithMessage() {
        final GenericOutputBuilder withoutMessage = new GenericOutputBuilder();
        // An exception without a message still produces the message key, explicitly set to JSON
        // null, next to error true.
        withoutMessage.fromException(new NullPointerException());
        final JSONObject json = withoutMessage.build();
        assertTrue(json.getBoolean("error"));
        assertTrue(json.has("message") && json.isNull("message"));
    }

    @Test
    void inputWrapperReadsItsKeysFromRequestBody() {
        final ImportPatientsInputWrapper full = new ImportPatientsInputWrapper(new JSONObject(
                "{\"prac\":\"P1\",\"zam\":\"Z1\",\"sendemailinvitation\":true,\"patientrange\":\"active\",\"importrequestid\":\"r-7\"}"));
        assertTrue(full.getSendEmailInvitation());
        assertEquals("active", full.getPatientRange());
        assertEquals("r-7", full.getImportRequestId());

        // Without the optional keys the getters fall back differently: false for the invitation
        // flag, an empty string for the range and null for the request id.
        final ImportPatientsInputWrapper bare = new ImportPatientsInputWrapper(new JSONObject("{\"prac\":\"P1\",\"zam\":\"Z1\"}"));
        assertFalse(bare.getSendEmailInvitation());
        assertEquals("", bare.getPatientRange());
        assertNull(bare.getImportRequestId());
    }
}
