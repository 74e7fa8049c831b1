/*
 * Answers a request by running the poster that posterFactory picks for the header's function and
 * attaching a licence status object under "licenceStatus". post first passes the input to
 * ServerHelper.clearCacheIfNeeded, builds the licence status before or after creating the poster,
 * and only then invokes the poster. buildLicenceStatus combines licenceResolver, nowGenerator,
 * ServerHelper and repository: a server switch can report a fixed licensed state, a demo start
 * date grants 35 days, and otherwise the licence count is compared with the used doctors and a
 * licence problem date grants 14 more days.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.container.ILicenceResolver;
import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.IDocumentRevoker;
import cg.cz.integration.server.meddi.ISchedulePatientSynchronization;
import cg.cz.integration.server.meddi.ISchedulePatientsImport;
import cg.cz.support.JSONHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerImpl
{
    private static final Logger logger = LoggerFactory.getLogger(ServerImpl.class);

    /**
     * Built once in the constructor; the meddi caller and both schedulers reach the posters only
     * through this factory and are not kept here.
     */
    private final PosterFactory posterFactory;
    private final INccCustomerDataResolver nccCustomerDataResolver;
    private final ILicenceResolver licenceResolver;
    private final IRepository repository;
    private final ICgmserver cgmserver;
    private final IDocumentRevoker revoker;
    private final NowGenerator nowGenerator;

    public ServerImpl(ICgmserver cgmserver,
                      IRepository repository,
                      IMeddiCaller meddiCaller,
                      ISchedulePatientsImport schedulePatientsImport,
                      INccCustomerDataResolver nccCustomerDataResolver,
                      IDocumentRevoker revoker,
                      NowGenerator nowGenerator,
                      ILicenceResolver licenceResolver,
                      ISchedulePatientSynchronization schedulePatientSynchronization)
    {
        this.posterFactory = new PosterFactory(repository, meddiCaller, cgmserver, schedulePatientsImport, nowGenerator, licenceResolver, schedulePatientSynchronization);
        this.nccCustomerDataResolver = nccCustomerDataResolver;
        this.repository = repository;
        this.cgmserver = cgmserver;
        this.revoker = revoker;
        this.licenceResolver = licenceResolver;
        this.nowGenerator = nowGenerator;
    }

    /**
     * Returns false only for "activatedemo", so that function gets its status after its poster is
     * created; any other function returns true. A null function makes the switch throw
     * NullPointerException.
     */
    private static boolean isPreloadLicenceStatusPossible(String function)
    {
        final boolean preloadLicenceStatus;

        switch (function)
        {
            case "activatedemo":
                preloadLicenceStatus = false;
                break;
            default:
                preloadLicenceStatus = true;
                break;
        }

        return preloadLicenceStatus;
    }

    public JSONObject post(ICgmHeaderParams cgmHeaderParams, JSONObject inputJson)
        throws IOException, SQLException
    {
        // Runs before any licence lookup, so both the status and the poster see the state after
        // whatever clearing this input triggers.
        ServerHelper.clearCacheIfNeeded(revoker, inputJson);

        JSONObject licenceStatus = null;

        boolean preloadLicenceStatus = isPreloadLicenceStatusPossible(cgmHeaderParams.getFunction());

        if (preloadLicenceStatus)
        {
            licenceStatus = buildLicenceStatus(cgmHeaderParams, inputJson);
        }

        IPoster poster = posterFactory.create(cgmHeaderParams.getFunction(), cgmHeaderParams, inputJson);

        //licence status built only after the poster was created
        if (!preloadLicenceStatus)
        {
            licenceStatus = buildLicenceStatus(cgmHeaderParams, inputJson);
        }

        // In both orders the poster is invoked after the status exists, so the status reflects the
        // state before this call's work.
        JSONObject result = poster.invoke();
        // licenceStatus is never null here because exactly one of the two branches above ran.
        result.put("licenceStatus", licenceStatus);
        logger.info(result.toString());
        return result;
    }

    /**
     * Produces either a fixed licensed result when the switch is "1", or a full status with
     * demoMode, isLicenced and an expirationDate that is the later of the demo and licence problem
     * expirations.
     */
    private JSONObject buildLicenceStatus(ICgmHeaderParams cgmHeaderParams, JSONObject inputJson)
            throws IOException, SQLException
    {
        JSONObject licenceStatus = new JSONObject();

        String disableNevilMeddiLicenceCheck = null;
        String licenceDemoDateText = null;

        // Without a resolver both texts stay null, so the count based check runs with demoMode
        // none.
        if (licenceResolver != null)
        {
            disableNevilMeddiLicenceCheck = licenceResolver.getDisableNevilMeddiLicenceCheck();

            if (!"1".equals(disableNevilMeddiLicenceCheck))
            {
                //nezjistuju licenci, pokud je aplikovan parametr serveru
                licenceDemoDateText = licenceResolver.getLicenceDemoDate();
            }
        }

        // The fixed result reports 999 licences and zero used doctors and has no demoMode or
        // expirationDate keys.
        if ("1".equals(disableNevilMeddiLicenceCheck))
        {
            //additional licence parameter, when licence check is disabled
            licenceStatus.put("isLicenced", true);
            licenceStatus.put("licenceCount", 999);
            licenceStatus.put("usedDoctors", 0);
        }
        else
        {
            String expirationDateText = null;
            boolean isLicenced = false;

            //licence check
            DemoMode demoMode = DemoMode.none;
            // A missing or empty demo date skips the demo check. A present one must match
            // yyyy-MM-dd'T'HH:mm:ss, otherwise LocalDateTime.parse throws out of post.
            if (licenceDemoDateText != null && licenceDemoDateText.length() > 0)
            {
                //licence demo
                licenceStatus.put("licenceDemoDate", licenceDemoDateText);
                DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                LocalDateTime licenceDemoDate = LocalDateTime.parse(licenceDemoDateText, formater);
                // A demo that began 30 days before now expires 5 days ahead and runs; one that
                // began 40 days before now expired 5 days ago. An expiration equal to now still
                // counts as running.
                LocalDateTime demoExpirationDateTime = licenceDemoDate.plusDays(35);
                String demoExpirationDateText = formater.format(demoExpirationDateTime);
                licenceStatus.put("demoExpirationDate", demoExpirationDateText);
                //if not yet set, set # expiration date's
                if (expirationDateText == null || demoExpirationDateText.compareTo(expirationDateText) > 0)
                {
                    expirationDateText = demoExpirationDateText;
                }
                LocalDateTime now = nowGenerator.now();
                if (!demoExpirationDateTime.isBefore(now))
                {
                    demoMode = DemoMode.running;
                    isLicenced = true;
                }
                else
                {
                    demoMode = DemoMode.expired;
                }
            }
            // A running demo skips the count, used doctor and problem date lookups, so those keys
            // are absent from its status.
            if (demoMode != cg.cz.integration.ServerImpl.DemoMode.running)
            {
                //licenced
                Integer licenceCount = ServerHelper.resolveLicenceCount(nccCustomerDataResolver, inputJson);
                JSONArray usedDoctorArray = ServerHelper.resolveUsedDoctors(cgmHeaderParams, licenceCount, repository, cgmserver);
                licenceStatus.put("licenceCount", JSONHelper.NormalizeNull(licenceCount));
                licenceStatus.put("usedDoctors", usedDoctorArray);

                // A null count leaves isLicenced false. Equal counts pass: 5 licences with 5 used
                // doctors is licensed, with 6 it is not; a null doctor array counts as 0.
                if (licenceCount != null)
                {
                    int usedDoctorArrayCount = usedDoctorArray == null ? 0 : usedDoctorArray.length();
                    if (licenceCount >= usedDoctorArrayCount)
                    {
                        isLicenced = true;
                    }
                }

                // The licensed result just computed is passed to the repository, so this lookup
                // must follow the count comparison.
                String licenceProblemDateText = repository.getLicenceProblemDate(cgmHeaderParams.getIntegrationSystem(), isLicenced);
                licenceStatus.put("licenceProblemDate", JSONHelper.NormalizeNull(licenceProblemDateText));

                // The literal text "null" is treated like a missing date, as are null and empty.
                if (!"null".equals(licenceProblemDateText) && licenceProblemDateText != null && licenceProblemDateText.length() > 0)
                {
                    //licence problem
                    DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    LocalDateTime licenceProblemDate = LocalDateTime.parse(licenceProblemDateText, formater);
                    // Both dates share a fixed width pattern, so for four digit years the string
                    // comparison below orders them chronologically and the later expiration wins.
                    LocalDateTime licenceExpirationDateTime = licenceProblemDate.plusDays(14);
                    String licenceExpirationDateText = formater.format(licenceExpirationDateTime);
                    licenceStatus.put("licenceProblemExpirationDate", licenceExpirationDateText);
                    //if not yet set or licence problem expires later, set # expiration date's
                    if (expirationDateText == null || licenceExpirationDateText.compareTo(expirationDateText) > 0)
                    {
                        expirationDateText = licenceExpirationDateText;
                    }
                }
            }

            // With no demo and no problem date this is null, and org.json's put with a null value
            // leaves the key out.
            licenceStatus.put("expirationDate", expirationDateText);
            licenceStatus.put("demoMode", demoMode.toString());
            licenceStatus.put("isLicenced", isLicenced);
        }

        return licenceStatus;
    }

    /**
     * Constant names are written as the demoMode text; none means no demo date was found.
     */
    enum DemoMode
    {
        none,
        running,
        expired
    }
}
