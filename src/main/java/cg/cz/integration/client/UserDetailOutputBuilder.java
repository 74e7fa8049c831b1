/*
 * Builds a user detail response entirely in the constructor by copying eight values from an
 * ICloudUser. Each value passes through JSONHelper.NormalizeNull, and the doctor, nurse and
 * approved flags are stored as strings, not booleans.
 */
package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

public class UserDetailOutputBuilder extends GenericOutputBuilder {

    /**
     * Uživatel cloudu (MEDDI, Medevio) tak, jak ho vrací volání "current user".
     */
    public interface ICloudUser {
        String getEmail();

        String getId();

        String getFirstName();

        String getLastName();

        String getPhone();

        String getIsDoctor();

        String getIsNurse();

        String getApproved();
    }

    /**
     * cloudUser must not be null, because every stored value is read from it. The instance is
     * complete once construction finishes.
     */
    public UserDetailOutputBuilder(ICloudUser cloudUser) {
        json.put("id", JSONHelper.NormalizeNull(cloudUser.getId()));
        json.put("email", JSONHelper.NormalizeNull(cloudUser.getEmail()));
        json.put("firstName", JSONHelper.NormalizeNull(cloudUser.getFirstName()));
        json.put("lastName", JSONHelper.NormalizeNull(cloudUser.getLastName()));
        json.put("phone", JSONHelper.NormalizeNull(cloudUser.getPhone()));
        json.put("isDoctor", JSONHelper.NormalizeNull(cloudUser.getIsDoctor()));
        json.put("isNurse", JSONHelper.NormalizeNull(cloudUser.getIsNurse()));
        json.put("approved", JSONHelper.NormalizeNull(cloudUser.getApproved()));
    }
}
