/*
 * Wraps a Case so that getPrilohy reports an attachment flag fixed at construction. All other
 * methods pass straight to the inner case, toJson included, so the JSON is built by the inner case
 * without reference to this flag. GetCasesOutputAttachmentsAdaptor creates one of these for each
 * case it streams.
 */
package cg.cz.integration.server;

import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;

import java.util.stream.Stream;

import org.json.JSONObject;

public class CaseAttachementAdaptor implements Case {
    /**
     * Must not be null, because every method except getPrilohy dereferences it.
     */
    private final Case innerCase;
    private final boolean hasAttachment;

    /**
     * The flag is worked out by the caller before the case is wrapped;
     * GetCasesOutputAttachmentsAdaptor passes whether the case id is in its id set.
     */
    public CaseAttachementAdaptor(Case innerCase, boolean hasAttachment) {
        this.innerCase = innerCase;
        this.hasAttachment = hasAttachment;
    }

    @Override
    public String getId() {
        return innerCase.getId();
    }

    @Override
    public String getTitle() {
        return innerCase.getTitle();
    }

    @Override
    public String getSolved() {
        return innerCase.getSolved();
    }

    @Override
    public String getPatientId() {
        return innerCase.getPatientId();
    }

    @Override
    public String getDoctorId() {
        return innerCase.getDoctorId();
    }

    @Override
    public Stream<Link> getLinksStream() {
        return innerCase.getLinksStream();
    }

    @Override
    public String getUrl() {
        return innerCase.getUrl();
    }

    @Override
    public PatientUser getPatient() {
        return innerCase.getPatient();
    }

    @Override
    public String getCreatedAt() {
        return innerCase.getCreatedAt();
    }

    @Override
    public String getLastCaseEntryTime() {
        return innerCase.getLastCaseEntryTime();
    }

    @Override
    public String getIntegrationSystem() {
        return innerCase.getIntegrationSystem();
    }

    @Override
    public String getSolver() {
        return innerCase.getSolver();
    }

    @Override
    public String isUnread() {
        return innerCase.isUnread();
    }

    @Override
    public String isMine() {
        return innerCase.isMine();
    }

    @Override
    public String getPriority() {
        return innerCase.getPriority();
    }

    @Override
    public String getPriorityLabel() {
        return innerCase.getPriorityLabel();
    }

    @Override
    public String getDueDate() {
        return innerCase.getDueDate();
    }

    @Override
    public String getDoneAt() {
        return innerCase.getDoneAt();
    }

    @Override
    public String getStateValue() {
        return innerCase.getStateValue();
    }

    @Override
    public String getStateLabel() {
        return innerCase.getStateLabel();
    }

    @Override
    public String getSubstateName() {
        return innerCase.getSubstateName();
    }

    @Override
    public String getQueueName() {
        return innerCase.getQueueName();
    }

    @Override
    public String getPayment() {
        return innerCase.getPayment();
    }

    @Override
    public String getTags() {
        return innerCase.getTags();
    }

    @Override
    public String getInternalNotes() {
        return innerCase.getInternalNotes();
    }

    @Override
    public String getReservation() {
        return innerCase.getReservation();
    }

    /**
     * The one member that does not delegate: it ignores the inner case's own getPrilohy and
     * returns the flag given to the constructor.
     */
    @Override
    public boolean getPrilohy() {
        return hasAttachment;
    }

    /**
     * Delegated unchanged, so the JSON does not reflect the hasAttachment value held here.
     */
    @Override
    public JSONObject toJson() {
        return innerCase.toJson();
    }
}
