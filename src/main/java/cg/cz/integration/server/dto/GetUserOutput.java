/*
 * User detail result that is both a JsonApiCallResult and the client's ICloudUser, so one object
 * fits wherever either type is expected.
 */
package cg.cz.integration.server.dto;

import cg.cz.integration.client.UserDetailOutputBuilder;

public interface GetUserOutput extends JsonApiCallResult, UserDetailOutputBuilder.ICloudUser {
    String getEmail();
    String getId();
    String getFirstName();
    String getLastName();
    String getPhone();
    /**
     * Doctor, nurse and approved flags are returned as String values.
     */
    String getIsDoctor();
    String getIsNurse();
    String getApproved();
}
