package cg.cz.integration.server.common;

/**
 * Lékař, ke kterému se vztahují případy a události.
 * Objekt s doctorId null znamená nepřiřazené, chybějící objekt (null) znamená všechny.
 */
public class RelatedDoctorId {

    private final String doctorId;

    public RelatedDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorId() {
        return doctorId;
    }

    @Override
    public String toString() {
        return "RelatedDoctorId{doctorId=" + doctorId + "}";
    }
}
