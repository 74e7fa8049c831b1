/*
 * Holds, unchanged for its lifetime, everything a background patient import or synchronization
 * needs: the zam and prac values, the tenant database, an optional patient range, the since
 * timestamp and a request id. The constructor sets every field once, and the getters return them.
 * toString renders the request for logging and describes the tenant through
 * CgmserverHelper.tenantInfo rather than printing the tenant object.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.CgmserverHelper;
import cg.cz.integration.ICgmserverTenantDatabase;

import java.sql.Timestamp;

/**
 * Požadavek na import (since == null) nebo synchronizaci (změny od since) pacientů pracoviště, zpracovaný na pozadí.
 */
public class PatientsImportRequest {

    private final String zam;
    private final String prac;
    private final boolean sendEmailInvitation;
    private final ICgmserverTenantDatabase tenant;
    private final String patientRange;
    private final Timestamp since;
    private final String importRequestId;

    /**
     * No argument is checked, so null values are stored and returned as given.
     */
    public PatientsImportRequest(String zam, String prac, boolean sendEmailInvitation, ICgmserverTenantDatabase tenant,
            String patientRange, Timestamp since, String importRequestId) {
        this.zam = zam;
        this.prac = prac;
        this.sendEmailInvitation = sendEmailInvitation;
        this.tenant = tenant;
        this.patientRange = patientRange;
        this.since = since;
        this.importRequestId = importRequestId;
    }

    public String getZam() {
        return zam;
    }

    public String getPrac() {
        return prac;
    }

    public boolean getSendEmailInvitation() {
        return sendEmailInvitation;
    }

    public ICgmserverTenantDatabase getTenant() {
        return tenant;
    }

    public String getPatientRange() {
        return patientRange;
    }

    public Timestamp getSince() {
        return since;
    }

    public String getImportRequestId() {
        return importRequestId;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, for example patientRange='null' when no range was
        // given, and since uses the Timestamp string form.
        return "PatientsImportRequest{" +
                "zam='" + zam + '\'' +
                ", prac='" + prac + '\'' +
                ", sendEmailInvitation=" + sendEmailInvitation +
                ", " + CgmserverHelper.tenantInfo(tenant) +
                ", patientRange='" + patientRange + '\'' +
                ", since=" + since +
                ", importRequestId='" + importRequestId + '\'' +
                '}';
    }
}
