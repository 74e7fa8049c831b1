package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rozdíly mezi pacientem v cloudu a pacientem v AIS v polích, která umí propsat syncdiffpatient.
 * Výsledek je pole {"field", "cloud", "ais"}; prázdná hodnota a null se považují za shodné.
 */
public class PatientDiffBuilder {

    //pole, ktera prijima syncdiffpatient (SyncDiffPatientPoster.applyFields)
    private static final String[] FIELDS = new String[] {
            "firstName",
            "lastName",
            "birthNumber",
            "birthDate",
            "insuranceCompanyCode",
            "phone",
            "contactEmail",
            "street",
            "descriptiveNumber",
            "guideNumber",
            "city",
            "postCode"
    };

    public static JSONArray build(JSONObject cloudPatient, JSONObject g2Patient) {
        final JSONArray result = new JSONArray();
        for (String field : FIELDS) {
            final String cloudValue = normalize(cloudPatient, field);
            final String aisValue = normalize(g2Patient, field);
            if (!cloudValue.equals(aisValue)) {
                final JSONObject diff = new JSONObject();
                diff.put("field", field);
                diff.put("cloud", JSONHelper.NormalizeForceNull(cloudValue));
                diff.put("ais", JSONHelper.NormalizeForceNull(aisValue));
                result.put(diff);
            }
        }
        return result;
    }

    private static String normalize(JSONObject patient, String field) {
        final String result;
        if (patient.isNull(field)) {
            result = "";
        } else {
            result = patient.optString(field).trim();
        }
        return result;
    }
}
