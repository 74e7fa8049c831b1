/*
 * Builds pipe-separated string keys for cached integration data. Most keys start with the
 * integration system, then a data kind, the workplace id, a SHA-256 hex of the trimmed user token,
 * and sometimes a doctor id. Because only the token's hash enters a key, entries stay separate per
 * token without storing the raw token. Every cases-doctor key for one system starts with the same
 * prefix.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.RelatedDoctorId;

import org.apache.commons.codec.digest.DigestUtils;

public class CacheKeyHelper {

    /**
     * For system "S" this yields "S|CasesDoctor|"; buildCasesDoctorKey appends workplace, token
     * hash and doctor id to it.
     */
    public static String generateCasesDoctorPrefix(String integrationType) {
        return String.format("%s|CasesDoctor|", integrationType);
    }

    /**
     * No token hash here, so any user at the same workplace and job id maps to the same result
     * entry.
     */
    public static String buildImportPatientsResultKey(IntegrationValues values, String jobId) {
        return String.format("%s|ImportPatientsResult|%s|%s", values.getIntegrationSystem(), values.getWorkplaceId(), jobId);
    }

    public static String buildWorkplacesKey(IntegrationValues integrationValues) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|Workplaces|%s|%s", integrationValues.getIntegrationSystem(), integrationValues.getWorkplaceId(), tokenHash);
    }

    /**
     * Workplace is left out, so one token gives the same current-user key at every workplace.
     */
    public static String buildCurrentUserKey(IntegrationValues integrationValues) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|CurrentUser|%s", integrationValues.getIntegrationSystem(), tokenHash);
    }

    public static String buildMembersKey(IntegrationValues integrationValues) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|Members|%s|%s", integrationValues.getIntegrationSystem(), integrationValues.getWorkplaceId(), tokenHash);
    }

    public static String buildCalendarsKey(IntegrationValues integrationValues) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|Calendars|%s|%s", integrationValues.getIntegrationSystem(), integrationValues.getWorkplaceId(), tokenHash);
    }

    public static String buildCasesDoctorKey(IntegrationValues integrationValues, RelatedDoctorId id) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        // The id is written through its string form, so a null id becomes the segment "null".
        return generateCasesDoctorPrefix(integrationValues.getIntegrationSystem()) + String.format("%s|%s|%s", integrationValues.getWorkplaceId(), tokenHash, id);
    }

    /**
     * Yields "" when the values or the token are null, so a workplaces key for system S and
     * workplace W becomes "S|Workplaces|W|". Trimming first makes tokens that differ only in
     * surrounding whitespace share a hash.
     */
    public static String calculateUserTokenHash(IntegrationValues integrationValues) {
        String tokenHash = "";
        if (integrationValues != null && integrationValues.getUserToken() != null) {
            tokenHash = DigestUtils.sha256Hex(integrationValues.getUserToken().trim());
        }
        return tokenHash;
    }

    public static String buildEventsDoctorKey(IntegrationValues integrationValues, RelatedDoctorId id) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|EventsDoctor|%s|%s|%s", integrationValues.getIntegrationSystem(), integrationValues.getWorkplaceId(), tokenHash, id);
    }

    public static String buildTreatmentPlansDoctorKey(IntegrationValues integrationValues) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|TreatmentPlansDoctor|%s|%s", integrationValues.getIntegrationSystem(), integrationValues.getWorkplaceId(), tokenHash);
    }

    public static String buildOutboundReferencesDoctorKey(IntegrationValues integrationValues) {
        String tokenHash = calculateUserTokenHash(integrationValues);
        return String.format("%s|OutboundReferencesDoctor|%s|%s", integrationValues.getIntegrationSystem(), integrationValues.getWorkplaceId(), tokenHash);
    }

    /**
     * The system segment is the fixed "meddi", not taken from IntegrationValues, and no token hash
     * is used.
     */
    public static String buildNccMeddiLicenceCountKey(String aisType, String aisUrl, String corporateAccountSapId) {
        return String.format("%s|NccMeddiLicenceCount|%s|%s|%s", "meddi", aisType, aisUrl, corporateAccountSapId);
    }

    /**
     * Takes no input, so every caller gets the single key "cgm|GetUsers".
     */
    public static String buildGetUsersKey() {
        return String.format("%s|GetUsers", "cgm");
    }
}
