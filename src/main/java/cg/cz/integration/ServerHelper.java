/*
 * Stateless static helpers used during patient import and licence handling. They split requested
 * patient ids into new and already-imported ones, fetch user and patient data from a cgmserver,
 * read stored import problems and used doctors from the repository, and build licence property
 * keys. The id-splitting helpers return sorted TreeMaps, whose keys resolvePacientInfos queries
 * and combineAndSort matches against. combineAndSort then orders the fetched patients by name.
 * None of the methods keeps state between calls.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;
import cg.cz.integration.g2ais.dto.PatientForImport;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IDocumentRevoker;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;
import cg.cz.integration.server.meddi.pojo.PatientImportProblemFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHelper {

    private static final Logger logger = LoggerFactory.getLogger(ServerHelper.class);

    /**
     * Vybere identifikatory pacientu, ktere jeste uvnitr ophared neexistuji a je potreba je do ophared nahrat.
     */
    public static Map<String, String> resolveOpharedPacIds(String[] paciIds, Map<String, String> importedPacIds) {
        // Keeps only ids absent from importedPacIds, each mapped to null. For example, ids [b, a,
        // b] with imported {a: x} give {b: null}; repeated ids collapse, and the TreeMap returns
        // keys in sorted order.
        Map<String, String> newPatientIds = new TreeMap<>();
        for(String paciId: paciIds) {
            if(!importedPacIds.containsKey(paciId)) {
                newPatientIds.putIfAbsent(paciId,null);
            }
        }
        return newPatientIds;
    }

    /**
     * Vybere identifikatory pacientu, kteri uz jsou v ophared.
     */
    public static Map<String, String> resolveNonOpharedPacIds(String[] paciIds, Map<String, String> importedPacIds) {
        // Complement of resolveOpharedPacIds: keeps only the ids present in importedPacIds, each
        // with its stored value. For example, [b, a] with imported {a: x} gives {a: x}.
        Map<String,String> existingPatientIds = new TreeMap<>();
        for(String paciId: paciIds) {
            if(importedPacIds.containsKey(paciId)) {
                existingPatientIds.putIfAbsent(paciId, importedPacIds.get(paciId));
            }
        }
        return existingPatientIds;
    }

    private static UserWrapper getCurrentUser(String userId, GetUsersOutputWrapper getUsersOutputWrapper) {
        // Indexes the returned users by user id. Collectors.toMap throws IllegalStateException if
        // two users share an id. A missing id yields null, and that null is logged and returned.
        Map<String, UserWrapper> userMap = getUsersOutputWrapper.getUserStream().collect(Collectors.toMap(UserWrapper::getUserId, Function.identity()));
        UserWrapper currentUser = userMap.getOrDefault(userId, null);
        logger.info(String.format("currentUser|%s", currentUser));
        return currentUser;
    }

    /**
     * Vzbere data aktualniho uzivatele programu.
     */
    public static UserWrapper resolveCurrentUser(ICgmserver cgmserver, ICgmserverTenantDatabase cgmHeaderParams, String zam) throws IOException {
        GetUsersInputBuilder getUsersInputBuilder = new GetUsersInputBuilder();
        getUsersInputBuilder.setUserId(zam);
        // The auth user id is sent only when the tenant is also an ICgmHeaderParams; otherwise an
        // empty string is sent. resolvePacientInfo applies the same rule.
        String authUserId = "";
        if (cgmHeaderParams instanceof ICgmHeaderParams) {
            authUserId = ((ICgmHeaderParams)cgmHeaderParams).getAuthUserId();
        }
        getUsersInputBuilder.setAuthUserId(authUserId);
        GetUsersOutputWrapper getUsersOutputWrapper = cgmserver.GetUsers(
            cgmHeaderParams,
            getUsersInputBuilder);
        UserWrapper currentUser = getCurrentUser(zam, getUsersOutputWrapper);
        return currentUser;
    }

    /**
     * Vybere udaje o konkretnim pacientovi.
     */
    public static GetPacsIVItemOutputWrapper resolvePacientInfo(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam, String pac) throws IOException {
        GetPacsIVInputBuilder getPacsIVInputBuilder = new GetPacsIVInputBuilder();
        // Asks for the single "paci" query for exactly one patient id.
        getPacsIVInputBuilder.setQuery(new String[] { "paci" } );
        getPacsIVInputBuilder.setUserId(zam);
        getPacsIVInputBuilder.setPacs(new String[] { pac } );
        String authUserId = "";
        if (tenant instanceof ICgmHeaderParams) {
            authUserId = ((ICgmHeaderParams)tenant).getAuthUserId();
        }
        getPacsIVInputBuilder.setAuthUserId(authUserId);
        GetPacsIVOutputWrapper getPacsIVresult =
                cgmserver.GetPacsIV(
                        tenant,
                        getPacsIVInputBuilder);
        Stream<GetPacsIVItemOutputWrapper> pacStream = getPacsIVresult.getResultStream();
        Optional<GetPacsIVItemOutputWrapper> first;
        // Only the first result is used, and an empty result gives null.
        first = pacStream.findFirst();
        GetPacsIVItemOutputWrapper result;
        if (first.isPresent()) {
            result = first.get();
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Vybere udaje o zadanych pacientech s ohledem na zadany limit.
     */
    public static GetPacsIVItemOutputWrapper[] resolvePacientInfos(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam, Map<String, String> pacIds, int limit) throws IOException {
        // Converts the map keys into the id array. With a TreeMap the ids go out in sorted key
        // order, and the map values are ignored here.
        String[] pacs = pacIds.keySet().toArray( new String[pacIds.size() ] );
        GetPacsIVItemOutputWrapper[] result = CgmserverHelper.getPacsIV(cgmserver, tenant, zam, pacs, limit);

        return result;
    }

    /**
     * Vybere problemove pacienty.
     */
    public static IPatientImportProblem[] findColisions(IRepository repository, String prac, String integrationSystem) throws SQLException {
        List<JSONObject> patientProblems = repository.getPatientProblems(integrationSystem, prac);
        ArrayList<IPatientImportProblem> problems = new ArrayList<>();
        for(JSONObject patientProblem: patientProblems) {
            // optString gives an empty string for a missing "pac", and optJSONObject gives null
            // for a missing "problem". Both are passed to the factory as they are. The result
            // array keeps the repository's row order.
            String pac = patientProblem.optString("pac");
            JSONObject problem = patientProblem.optJSONObject("problem");
            IPatientImportProblem patientImportProblem = new PatientImportProblemFactory().create(integrationSystem, pac, problem);
            problems.add(patientImportProblem);
        }
        IPatientImportProblem[] result = problems.toArray( new IPatientImportProblem[problems.size() ] );
        return result;
    }

    /**
     * Spoji zadane identifikatory s nactenymi pacienty a seradi je podle prijmeni, jmena a pac.
     */
    public static PatientForImport[] combineAndSort(Map<String, String> newPatientIds, GetPacsIVItemOutputWrapper[] pacsIVItemWrappers) {
        Set<PatientForImport> resultList;
        // Orders by last name, then first name, both ignoring case, then by pac. Entries equal on
        // all three collapse to one. For example, two "Novak Jan" records with pac 2 and 1 come
        // out as pac 1 first. Names must be non-null, or compareToIgnoreCase throws.
        resultList = new TreeSet<>((e1, e2) -> {
            int r = e1.getG2PatientObject().getPatient().getLastName().compareToIgnoreCase(e2.getG2PatientObject().getPatient().getLastName());
            if(r == 0) {
                r = e1.getG2PatientObject().getPatient().getFirstName().compareToIgnoreCase(e2.getG2PatientObject().getPatient().getFirstName());
                if(r == 0) {
                    r = e1.getPac().compareTo(e2.getPac());
                }
            }
            return r;
        });
        for(GetPacsIVItemOutputWrapper pacsIVItemWrapper: pacsIVItemWrappers) {
            String pac = pacsIVItemWrapper.getPac();
            // Fetched patients whose pac is not a key of newPatientIds are dropped. The paired
            // value may be null, as it is for maps from resolveOpharedPacIds.
            if(newPatientIds.containsKey(pac)) {
                PatientForImport patientForImport = new PatientForImport(pacsIVItemWrapper, newPatientIds.getOrDefault(pac, null));
                resultList.add(patientForImport);
            }
        }
        PatientForImport[] result = new PatientForImport[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Pokud je ve vstupu nastaveno clearCache, vymaze cache dokumentu.
     */
    public static void clearCacheIfNeeded(IDocumentRevoker revoker, JSONObject inputJson) throws SQLException {
        // Does nothing when either argument is null or when clearCache is missing or false.
        if(revoker != null && inputJson != null) {
            boolean clearCache = inputJson.optBoolean("clearCache", false);
            if(clearCache) {
                logger.info("Clearing document cache...");
                revoker.ClearCache();
            }
        }
    }

    /**
     * Returns an empty array unless licenceCount is set and the repository lists more used doctors
     * than licences. For example, 3 licences and 5 used doctors return all 5 rows. Each row gets a
     * "g2doctor" object when its "zam" matches a server user.
     */
    public static JSONArray resolveUsedDoctors(IExtendedTenant cgmHeaderParams, Integer licenceCount, IRepository repository, ICgmserver cgmserver) throws SQLException, IOException {
        JSONArray usedDoctorArray = new JSONArray();
        if(licenceCount != null) {
            String integrationSystem = Helper.resolveIntegrationName(cgmHeaderParams);
            List<JSONObject> usedDoctors = repository.getUsedDoctors(integrationSystem);
            if(licenceCount < usedDoctors.size()) {
                GetUsersInputBuilder in = new GetUsersInputBuilder();
                // The builder is left without a user id, so this single call fetches the user list
                // once for matching against every used doctor.
                GetUsersOutputWrapper getUsers = cgmserver.GetUsers(cgmHeaderParams, in);
                for(JSONObject usedDoctor: usedDoctors) {
                    String zam = usedDoctor.optString("zam");
                    if(zam != null) {
                        Optional<UserWrapper> foundUser;
                        if(getUsers != null) {
                            foundUser = getUsers.getUserStream().filter(u -> zam.equals(u.getUserId())).findAny();
                        }
                        else {
                            foundUser = Optional.empty();
                        }
                        if(foundUser.isPresent()) {
                            JSONObject g2doctor = new JSONObject();
                            g2doctor.put("userId", foundUser.get().getUserId());
                            g2doctor.put("role", foundUser.get().getRole());
                            g2doctor.put("fullName", foundUser.get().getFullName());
                            g2doctor.put("icp", foundUser.get().getICP());
                            g2doctor.put("odbornost", foundUser.get().getOdbornost());
                            // Adds the key to the repository's own JSONObject. Rows with no
                            // matching user are still returned, just without "g2doctor".
                            usedDoctor.put("g2doctor", g2doctor);
                        }
                        usedDoctorArray.put(usedDoctor);
                    }
                }
            }
        }
        return usedDoctorArray;
    }

    public static String licenceProblemDateKey(String integrationName) {
        // Builds a property key prefixed with the integration name. For example, integration "abc"
        // gives "abc.licenceproblemdate"; the two methods below follow the same pattern.
        String property = String.format("%s.licenceproblemdate", integrationName);
        return property;
    }

    public static String licenceDemoDateKey(String integrationName) {
        String property = String.format("%s.licencedemodate", integrationName);
        return property;
    }

    public static String licenceOffKey(String integrationName) {
        String property = String.format("%s.licence.off", integrationName);
        return property;
    }

    public static Integer resolveLicenceCount(INccCustomerDataResolver nccCustomerDataResolver, JSONObject inputJson) throws IOException {
        Integer licenceCount = null;
        if(inputJson != null) {
            String corporateAccountSapId = inputJson.optString("corporateAccountSapId");
            // A missing account id comes back from optString as an empty string, so it leaves the
            // count null, as does a null resolver.
            if(corporateAccountSapId != null && corporateAccountSapId.length() > 0) {
                try {
                    if(nccCustomerDataResolver != null) {
                        licenceCount = nccCustomerDataResolver.resolveMeddiLicenceCount("PCDOKTOR", "dcom://localhost/", corporateAccountSapId);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    logger.error(String.format("chyba při resolveMeddiLicenceCount: %s", e.getMessage()));
                    licenceCount = null;
                }
            }
        }
        return licenceCount;
    }

    public static GetPacsIVItemOutputWrapper[] removeExcluded(GetPacsIVItemOutputWrapper[] pacsIVItemWrappers) {
        ArrayList<GetPacsIVItemOutputWrapper> patients = new ArrayList<GetPacsIVItemOutputWrapper>();
        for (GetPacsIVItemOutputWrapper pacsIVItemWrapper: pacsIVItemWrappers) {
            boolean include = true;
            // Drops only patients whose excluded flag is exactly "1". Null entries and entries
            // without a patient are kept, and the original order is preserved.
            if(pacsIVItemWrapper != null && pacsIVItemWrapper.getPatient() != null) {
                String excluded = pacsIVItemWrapper.getPatient().getExcluded();
                if("1".equals(excluded)) {
                    include = false;
                }
            }
            if(include) {
                patients.add(pacsIVItemWrapper);
            }
        }
        GetPacsIVItemOutputWrapper[] result = patients.toArray( new GetPacsIVItemOutputWrapper[patients.size()] );
        return result;
    }
}
