/*
 * Applies the per-patient results of a finished remote job to the local repository, pairing the
 * i-th result with the i-th stored pac. A successful import links the pac to the returned cloud
 * patient id, and a successful update records an update. Every other status records a problem
 * together with the item. When the counts differ, only the shorter prefix is applied, and the
 * mismatch is reported only by a warning.
 */
package cg.cz.integration;

import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.PatientImportEntry;
import cg.cz.integration.server.dto.ImportPatientsResultOutput;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fáze APPLYING_RESULTS: zapíše výsledky dokončené importní zakázky do lokální databáze.
 *
 * Výsledky se párují s pac zakázky podle pořadí. Úspěšný import propojí pacienta,
 * úspěšná aktualizace se zaznamená jako aktualizace, ostatní výsledky jako problém pacienta.
 */
public class PatientResultWriter
{
    private static final Logger logger = LoggerFactory.getLogger(PatientResultWriter.class);
    private final IRepository repository;
    private final String integrationSystem;

    public PatientResultWriter(final IRepository repository, final String integrationSystem)
    {
        this.repository = repository;
        this.integrationSystem = integrationSystem;
    }

    public void applyResults(final PatientImportEntry entry, final ImportPatientsResultOutput response) throws SQLException
    {
        final String[] pacs = entry.getPacs();
        final PatientImportItemOutputWrapper[] items = response.getResultStream().toArray(PatientImportItemOutputWrapper[]::new);
        logger.info("[APPLYING_RESULTS] +applyResults jobId:{} prac:{} mode:{} pacs:{} results:{}", entry.getJobId(), entry.getPrac(), entry.getMode(), pacs.length, items.length);
        if (items.length != pacs.length)
            logger.warn("[APPLYING_RESULTS] jobId:{} — number of results ({}) differs from number of patients ({})", entry.getJobId(), items.length, pacs.length);

        // Linked ids are read before any change made in this run, so for imports they lack the
        // pacs linked below; they are used only for update and problem records.
        final Map<String, String> linkedPatientIds = repository.lookupPatientIds(integrationSystem, entry.getPrac(), pacs);
        // The job's updated timestamp, not the current time, is written as the reference time.
        final Timestamp reftime = entry.getUpdated();
        final boolean isImport = "I".equals(entry.getMode());

        // Example: with 5 pacs and 3 results, the results are applied to the first 3 pacs and the
        // other 2 get no record.
        final int count = Math.min(items.length, pacs.length);
        for (int i = 0; i < count; i++)
        {
            final String pac = pacs[i];
            final PatientImportItemOutputWrapper item = items[i];
            final JSONObject itemJson = item.toJson();
            // optInt gives 0 when status is missing or unparsable, so such items are recorded as
            // problems.
            final int status = itemJson.optInt("status");

            if (status == 200 && isImport)
            {
                final String patientId = resolvePatientId(itemJson);
                // A 200 import result without data.user.id links nothing and records no problem,
                // only a warning.
                if (patientId != null && !"".equals(patientId))
                    repository.assignPatient(integrationSystem, entry.getPrac(), entry.getZam(), pac, patientId);
                else
                    logger.warn("[APPLYING_RESULTS] jobId:{} pac:{} — no patient id in result {}", entry.getJobId(), pac, itemJson);
            }
            else if (status == 200)
            {
                repository.setPatientUpdate(integrationSystem, entry.getPrac(), entry.getZam(), pac, linkedPatientIds.get(pac), reftime);
            }
            else
            {
                repository.setPatientProblem(integrationSystem, entry.getPrac(), entry.getZam(), pac, linkedPatientIds.get(pac), item, reftime, entry.getJobId());
            }
        }
        logger.info("[APPLYING_RESULTS] -applyResults jobId:{} prac:{} applied:{}", entry.getJobId(), entry.getPrac(), count);
    }

    //vysledek {status, data:{user:{id}}}
    private static String resolvePatientId(final JSONObject itemJson)
    {
        String result = null;
        final JSONObject data = itemJson.optJSONObject("data");
        if (data != null)
        {
            final JSONObject user = data.optJSONObject("user");
            if (user != null)
                result = user.optString("id", null);
        }
        return result;
    }
}
