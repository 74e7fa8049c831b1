/*
 * Holds the user token and workplace id found for one integration system and tells whether each is
 * present. A value counts as present only when it is neither null nor the empty string. The fields
 * are final and set once in the constructor, so an instance never changes after it is built.
 */
package cg.cz.integration.g2ais;

import cg.cz.support.LoggingHelper;

public class IntegrationValues {

    private final String integrationSystem;
    private final String userToken;
    private final String workplaceId;


    public IntegrationValues(String integrationSystem, String userToken, String workplaceId) {
        this.userToken = userToken;
        this.workplaceId = workplaceId;
        this.integrationSystem = integrationSystem;
    }

    /**
     * True only when both the token and the workplace id are non-empty, so it matches isUser() &&
     * isWorkplace(); for example, a non-empty token with a null workplace id gives false.
     */
    public boolean isConfigured() {
        boolean isUser = userToken != null && !"".equals(userToken);
        boolean isWorkplace = workplaceId != null && !"".equals(workplaceId);
        boolean result = isUser && isWorkplace;
        return result;
    }

    public String getIntegrationSystem() {
        return integrationSystem;
    }

    /**
     * The token goes through LoggingHelper.anonymizeUserToken instead of being printed as stored,
     * while the system name and workplace id appear unchanged.
     */
    @Override
    public String toString() {
        return "IntegrationValues{" +
                "integrationSystem='" + integrationSystem + '\'' +
                ", userToken='" + LoggingHelper.anonymizeUserToken(userToken) + '\'' +
                ", workplaceId='" + workplaceId + '\'' +
                '}';
    }

    public String getUserToken() {
        return userToken;
    }

    public String getWorkplaceId() {
        return workplaceId;
    }


    public boolean isWorkplace() {
        boolean result = getWorkplaceId() != null  && !"".equals(getWorkplaceId() );
        return result;
    }

    public boolean isUser() {
        boolean result = getUserToken() != null  && !"".equals(getUserToken() );
        return result;
    }



}
