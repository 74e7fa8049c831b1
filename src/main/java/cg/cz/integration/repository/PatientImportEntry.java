/*
 * Holds one patient-import job as read from storage: its id, the pac values it covers, the update
 * time, prac, zam, mode and integration system. Every field is final and set in the constructor,
 * and the getters return the fields directly.
 */
package cg.cz.integration.repository;

import java.sql.Timestamp;
import java.util.Arrays;

public class PatientImportEntry {
    private final String jobId;
    /**
     * Stored as given and returned as is by getPacs, so changes made to the array by whoever
     * passed it in, or by a caller of getPacs, show up in this entry.
     */
    private final String[] pacs;
    private final Timestamp updated;
    private final String prac;
    private final String zam;
    private final String mode;
    private final String integrationSystem;

    /**
     * The first parameter becomes jobId. Nothing is checked here, so a null pacs array is kept and
     * later printed as null by toString.
     */
    public PatientImportEntry(String id, String[] pacs, Timestamp updated, String prac, String zam, String mode, String integrationSystem) {
        this.integrationSystem = integrationSystem;
        this.jobId = id;
        this.pacs = pacs;
        this.updated = updated;
        this.prac = prac;
        this.zam = zam;
        this.mode = mode;
    }

    public String getPrac() {
        return prac;
    }

    public String getZam() {
        return zam;
    }

    public String getMode() {
        return mode;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public String[] getPacs() {
        return pacs;
    }

    public String getJobId() {
        return jobId;
    }

    public String getIntegrationSystem() {
        return integrationSystem;
    }

    /**
     * Leaves out integrationSystem. Arrays.toString prints the elements of pacs, not the array's
     * identity.
     */
    @Override
    public String toString() {
        return "PatientImportEntry{" +
                "jobId='" + jobId + '\'' +
                ", pacs=" + Arrays.toString(pacs) +
                ", updated=" + updated +
                ", prac='" + prac + '\'' +
                ", zam='" + zam + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
