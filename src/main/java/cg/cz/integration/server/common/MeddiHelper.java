package cg.cz.integration.server.common;

import cg.cz.integration.client.GetDoctorOutputBuilder;
import cg.cz.integration.client.UserDetailOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.GetUserOutput;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.meddi.ConsolidatedUserOutput;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pomocné funkce pro volání cloudového API (Meddi, Medevio).
 */
public final class MeddiHelper {

    private static final Logger logger = LoggerFactory.getLogger(MeddiHelper.class);

    /**
     * Výchozí počet pacientů v jedné dávce importu.
     */
    private static final int DEFAULT_LIMIT = 1000;

    /**
     * Den 0 datumu ve formátu $H (M/MUMPS): 1 = 1.1.1841.
     */
    private static final LocalDate HOROLOG_EPOCH = LocalDate.of(1840, 12, 31);

    private MeddiHelper() {
    }

    /**
     * Sestaví adresu {@code https://<hostname><path>}; parametry {@code :jmeno} v cestě i v dotazu nahradí
     * URL-kódovanou hodnotou (null jako prázdný řetězec).
     *
     * @param hostname server API
     * @param path cesta s parametry, např. {@code /workplaces/:workplaceId/calendar}
     * @param params parametry (klíč včetně dvojtečky), může být null
     * @return adresa volání
     */
    public static String buildTargetUrl(String hostname, String path, Set<Map.Entry<String, String>> params) {
        String resolvedPath = path;
        if (params != null) {
            for (Map.Entry<String, String> param : params) {
                resolvedPath = resolvedPath.replace(param.getKey(), encodeUrlValue(param.getValue()));
            }
        }
        final String result = String.format("https://%s%s", hostname, resolvedPath);
        return result;
    }

    private static String encodeUrlValue(String value) {
        final String result;
        if (value == null) {
            result = "";
        } else {
            result = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
        }
        return result;
    }

    /**
     * Maximální počet pacientů v jedné dávce importu.
     *
     * @param aisType typ AIS
     * @param aisUrl adresa AIS
     * @param step nastavení patientSynnchronizationStep, může být null
     * @return počet pacientů
     */
    public static int determineLimit(String aisType, String aisUrl, Integer step) {
        final int result = (step != null && step > 0) ? step : DEFAULT_LIMIT;
        logger.info(String.format("determineLimit|%s|%s|%s|%d", aisType, aisUrl, step, result));
        return result;
    }

    /**
     * Pořadí požadavků: nevyřešené dříve, pak podle data vytvoření.
     */
    public static int caseCompare(Case c1, Case c2) {
        final int cs1 = "true".equals(c1.getSolved()) ? 1 : 0;
        final int cs2 = "true".equals(c2.getSolved()) ? 1 : 0;

        int result = Integer.compare(cs1, cs2);
        if (result == 0) {
            result = c1.getCreatedAt().compareTo(c2.getCreatedAt());
        }
        return result;
    }

    /**
     * Klíč pro řazení problémů importu: stav a jméno kolidujícího pacienta (pokud je).
     */
    public static String determineSortKey(PatientImportItemOutputWrapper patientImportItem) {
        final JSONObject json = patientImportItem.toJson();
        final Object lastName = json.optQuery("/data/data/0/user/lastName");
        final Object firstName = json.optQuery("/data/data/0/user/firstName");
        final String result = String.format("%03d|%s|%s",
                json.optInt("status"),
                lastName != null && !JSONObject.NULL.equals(lastName) ? lastName : "",
                firstName != null && !JSONObject.NULL.equals(firstName) ? firstName : "");
        return result;
    }

    /**
     * Vytáhne id (např. workplaceId, userId) z odpovědi na pozvánku uživatele.
     *
     * @param response JSON text odpovědi
     * @param key jméno položky, hledá se na nejvyšší úrovni, pak v {@code data}
     * @return hodnota, nebo null
     */
    public static String extractIdFromInvitationResult(String response, String key) {
        String result = null;
        if (response != null) {
            try {
                final JSONObject json = new JSONObject(response);
                Object value = json.opt(key);
                if (value == null || JSONObject.NULL.equals(value)) {
                    final JSONObject data = json.optJSONObject("data");
                    value = data != null ? data.opt(key) : null;
                }
                if (value != null && !JSONObject.NULL.equals(value)) {
                    result = value.toString();
                }
            } catch (JSONException e) {
                logger.warn(String.format("extractIdFromInvitationResult|%s|%s", key, e.getMessage()));
                result = null;
            }
        }
        return result;
    }

    /**
     * Role v MEDDI podle role zaměstnance v AIS ("V" lékař, "S" sestra).
     *
     * @return klíče rolí, prázdné pole pro jinou roli
     */
    public static String[] generateRoleIds(UserWrapper userWrapper) {
        final String role = userWrapper.getRole();
        final String[] result;
        if ("V".equals(role)) {
            result = new String[]{"doctor"};
        } else if ("S".equals(role)) {
            result = new String[]{"nurse"};
        } else {
            result = new String[0];
        }
        return result;
    }

    /**
     * Načte přihlášeného uživatele cloudu, zapíše jej do výstupu a doplní jeho členství na pracovišti.
     *
     * @return uživatel, nebo null, pokud uživatel nemá token nebo jej nelze načíst
     */
    public static ConsolidatedUserOutput resolveCurrentMeddiUserDetail(GetDoctorOutputBuilder outputBuilder,
            IntegrationValues integrationValues, IMeddiCaller meddiCaller) throws IOException {
        logger.info(String.format("+resolveCurrentMeddiUserDetail|%s", integrationValues));
        ConsolidatedUserOutput result = null;
        if (integrationValues.isUser()) {
            final GetUserOutput me = meddiCaller.currentUser(integrationValues);
            if (Integer.valueOf(200).equals(me.getStatusCode())) {
                outputBuilder.setUserDetail(new UserDetailOutputBuilder(me));
                Member member = null;
                if (integrationValues.isWorkplace()) {
                    final String userId = me.getId();
                    member = meddiCaller.members(integrationValues).getMemberStream()
                            .filter(m -> userId != null && userId.equals(m.getUserId()))
                            .findFirst()
                            .orElse(null);
                }
                result = new ConsolidatedUserOutput(me, member);
            }
        }
        logger.info(String.format("-resolveCurrentMeddiUserDetail|%s", result != null ? result.getId() : null));
        return result;
    }

    /**
     * Členové pracoviště, kteří jsou mezi zadanými lékaři, podle id uživatele.
     */
    public static Map<String, Member> resolveMeddiMembers(IntegrationValues integrationValues, IMeddiCaller meddiCaller,
            String[] doctorIds) throws IOException {
        final Set<String> doctorIdSet = new HashSet<>(Arrays.asList(doctorIds));
        final Map<String, Member> result = meddiCaller.members(integrationValues).getMemberStream()
                .filter(m -> doctorIdSet.contains(m.getUserId()))
                .collect(Collectors.toMap(Member::getUserId, Function.identity(), (m1, m2) -> m1));
        return result;
    }

    /**
     * Převede datum z AIS na datum MEDDI (yyyy-MM-dd).
     * Přijímá yyyyMMdd, $H (dny od 31.12.1840, případně s čárkou a časem), d.M.yyyy a ISO datum;
     * jiný text vrací beze změny.
     *
     * @param aisDate datum z AIS
     * @return datum yyyy-MM-dd, null pro prázdný vstup
     */
    public static String transformMdateToMeddidate(String aisDate) {
        String result;
        if (aisDate == null || "".equals(aisDate.trim())) {
            result = null;
        } else {
            final String value = aisDate.trim();
            try {
                if (value.matches("\\d{8}")) {
                    result = LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ISO_LOCAL_DATE);
                } else if (value.matches("\\d{1,6}(,\\d*)?")) {
                    final long days = Long.parseLong(value.split(",")[0]);
                    result = HOROLOG_EPOCH.plusDays(days).format(DateTimeFormatter.ISO_LOCAL_DATE);
                } else if (value.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
                    result = LocalDate.parse(value, DateTimeFormatter.ofPattern("d.M.uuuu")).format(DateTimeFormatter.ISO_LOCAL_DATE);
                } else if (value.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                    result = LocalDate.parse(value.substring(0, 10), DateTimeFormatter.ISO_LOCAL_DATE).format(DateTimeFormatter.ISO_LOCAL_DATE);
                } else {
                    result = value;
                }
            } catch (DateTimeParseException e) {
                logger.warn(String.format("transformMdateToMeddidate|%s|%s", aisDate, e.getMessage()));
                result = value;
            }
        }
        return result;
    }
}
