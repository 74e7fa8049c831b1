/*
 * Merges several cases outputs into one. The cases of all outputs are streamed in list order,
 * while status, error, status code, prac, zam, validate and toJson come from the last output in
 * the list only.
 */
package cg.cz.integration.server;

import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.GetCasesOutput;

import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;

public class GetCasesOutputListAdaptor implements GetCasesOutput {
    private final List<GetCasesOutput> casesOutputs;

    public GetCasesOutputListAdaptor(List<GetCasesOutput> casesOutputs) {
        this.casesOutputs = casesOutputs;
    }

    /**
     * Picks the last element, so the list must not be empty; with three outputs A, B and C, every
     * status-type call is answered by C.
     */
    private GetCasesOutput inner() {
        return casesOutputs.get(casesOutputs.size() - 1);
    }

    @Override
    public Stream<Case> getCaseStream() {
        // Each output's getCaseStream is called right away in this loop, but the streams are only
        // read when the result is consumed. For outputs A, B and C, A's cases come first and C's
        // last.
        Stream<Case> result = Stream.empty();
        for (GetCasesOutput casesOutput : casesOutputs) {
            result = Stream.concat(result, casesOutput.getCaseStream());
        }
        return result;
    }

    @Override
    public String getStatus() {
        return inner().getStatus();
    }

    @Override
    public Boolean getIsError() {
        return inner().getIsError();
    }

    @Override
    public JSONObject getError() {
        return inner().getError();
    }

    @Override
    public Integer getStatusCode() {
        return inner().getStatusCode();
    }

    @Override
    public String getPrac() {
        return inner().getPrac();
    }

    @Override
    public String getZam() {
        return inner().getZam();
    }

    @Override
    public void validate() {
        inner().validate();
    }

    @Override
    public JSONObject toJson() {
        return inner().toJson();
    }
}
