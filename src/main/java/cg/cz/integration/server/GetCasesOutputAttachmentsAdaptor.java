/*
 * Wraps a cases output so that each streamed case reports whether its id is in a given set, by
 * wrapping it in CaseAttachementAdaptor. Status, error, prac, zam and validate are forwarded to
 * the inner output unchanged.
 */
package cg.cz.integration.server;

import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.GetCasesOutput;

import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;

public class GetCasesOutputAttachmentsAdaptor implements GetCasesOutput {
    private final GetCasesOutput innerCasesOutput;
    /**
     * May be null, in which case every case is reported as having no attachment.
     */
    private final Set<String> ids;

    public GetCasesOutputAttachmentsAdaptor(GetCasesOutput innerCasesOutput, Set<String> ids) {
        this.innerCasesOutput = innerCasesOutput;
        this.ids = ids;
    }

    @Override
    public Stream<Case> getCaseStream() {
        // The mapping is lazy, so the id set is read as the stream is consumed. For example, with
        // ids {"7"} and cases with ids "7" and "8", the wrapped cases report true and then false.
        Stream<Case> result = innerCasesOutput.getCaseStream().map(c -> new CaseAttachementAdaptor(c, ids != null ? ids.contains(c.getId()) : false));
        return result;
    }

    @Override
    public String getStatus() {
        return innerCasesOutput.getStatus();
    }

    @Override
    public Boolean getIsError() {
        return innerCasesOutput.getIsError();
    }

    @Override
    public JSONObject getError() {
        return innerCasesOutput.getError();
    }

    @Override
    public Integer getStatusCode() {
        return innerCasesOutput.getStatusCode();
    }

    @Override
    public String getPrac() {
        return innerCasesOutput.getPrac();
    }

    @Override
    public String getZam() {
        return innerCasesOutput.getZam();
    }

    @Override
    public void validate() {
        innerCasesOutput.validate();
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
