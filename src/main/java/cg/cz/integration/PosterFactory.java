/*
 * Picks and builds the handler object (an IPoster) for one incoming request, chosen by the
 * function name string. The factory holds seven shared dependencies, taken once in the
 * constructor. Each call to create hands a subset of them, together with the caller's header
 * parameters and input JSON, to a freshly constructed poster. Several functions first try to build
 * a request-specific cgmserver from the input JSON and use the injected one only when that yields
 * null. The factory keeps no per-request state, so one instance can serve many create calls.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.container.ILicenceResolver;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.CurrentUserDelayLoaderFactory;
import cg.cz.integration.server.meddi.ISchedulePatientSynchronization;
import cg.cz.integration.server.meddi.ISchedulePatientsImport;
import cg.cz.integration.server.meddi.posters.ActivateDemoPoster;
import cg.cz.integration.server.meddi.posters.AssignPatientPoster;
import cg.cz.integration.server.meddi.posters.AssignWorkspacePoster;
import cg.cz.integration.server.meddi.posters.DeleteEreceptPoster;
import cg.cz.integration.server.meddi.posters.DeletePatientPoster;
import cg.cz.integration.server.meddi.posters.DetailCasePoster;
import cg.cz.integration.server.meddi.posters.EnrollUserAndWorkspacePoster;
import cg.cz.integration.server.meddi.posters.FinishCasePoster;
import cg.cz.integration.server.meddi.posters.GetDoctorPoster;
import cg.cz.integration.server.meddi.posters.GetPatientConflictsPoster;
import cg.cz.integration.server.meddi.posters.GetPatientMapPoster;
import cg.cz.integration.server.meddi.posters.GetPatientPoster;
import cg.cz.integration.server.meddi.posters.GetPatientRmapPoster;
import cg.cz.integration.server.meddi.posters.GetPatientsImportStatusPoster;
import cg.cz.integration.server.meddi.posters.GetUserInvitationProposalPoster;
import cg.cz.integration.server.meddi.posters.ImportPatientPoster;
import cg.cz.integration.server.meddi.posters.ImportPatientsPoster;
import cg.cz.integration.server.meddi.posters.InvitePatientPoster;
import cg.cz.integration.server.meddi.posters.OpenCalendarPoster;
import cg.cz.integration.server.meddi.posters.RemoveUserPoster;
import cg.cz.integration.server.meddi.posters.SendUserInvitationPoster;
import cg.cz.integration.server.meddi.posters.SetAutoUpdatePoster;
import cg.cz.integration.server.meddi.posters.SetUserApiCodePoster;
import cg.cz.integration.server.meddi.posters.SyncDiffPatientPoster;
import cg.cz.integration.server.meddi.posters.UndeletePatientPoster;
import cg.cz.integration.server.meddi.posters.UpdatePatientPoster;
import cg.cz.integration.server.meddi.posters.UploadFilePoster;

import org.json.JSONObject;

public class PosterFactory {
    /**
     * Shared collaborators passed unchanged into the posters: the repository goes to almost every
     * poster, while the scheduler, clock, licence resolver and synchronization scheduler go only
     * to the few cases that use them.
     */
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final ISchedulePatientsImport schedule;
    private final NowGenerator nowGenerator;
    private final ILicenceResolver licenceResolver;
    private final ISchedulePatientSynchronization schedulePatientSynchronization;

    /**
     * Stores the dependencies as given, with no null checks. A null dependency surfaces only
     * later, inside whichever poster receives it.
     */
    public PosterFactory(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ISchedulePatientsImport schedule, NowGenerator nowGenerator, ILicenceResolver licenceResolver, ISchedulePatientSynchronization schedulePatientSynchronization) {
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.schedule = schedule;
        this.nowGenerator = nowGenerator;
        this.licenceResolver = licenceResolver;
        this.schedulePatientSynchronization = schedulePatientSynchronization;
    }

    /**
     * Returns a new poster for the given function name, or null when the name matches no case.
     * Matching is exact and case-sensitive, so "GetPatient" falls to the default. Callers must
     * check for null before using the result.
     */
    public IPoster create(String function, ICgmHeaderParams cgmHeaderParams, JSONObject inputJson) {
        IPoster result = null;

        // A switch on a String throws NullPointerException when function is null, so a null name
        // never reaches the default branch.
        switch (function) {
            case "senduserinvitation":
                // The variable cgmserverLocal is declared in this first case but is in scope for
                // the whole switch block. Each later case assigns it before reading it, which the
                // compiler requires. When the JSON-based create returns null, the injected
                // cgmserver is used instead.
                ICgmserver cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                result = new SendUserInvitationPoster(repository, meddiCaller, cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams, inputJson);
                break;
            case "enrolluserandworkspace":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                // Enrolment and the doctor lookup get the current user through a
                // CurrentUserDelayLoaderFactory built from the chosen server and header
                // parameters, rather than receiving the server directly.
                CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory = new CurrentUserDelayLoaderFactory(cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams);
                result = new EnrollUserAndWorkspacePoster(repository, meddiCaller, currentUserDelayLoaderFactory, inputJson, schedule, cgmHeaderParams);
                break;
            case "getdoctor":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                currentUserDelayLoaderFactory = new CurrentUserDelayLoaderFactory(cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams);
                result = new GetDoctorPoster(repository, meddiCaller, currentUserDelayLoaderFactory, inputJson, schedule, cgmHeaderParams);
                break;
            case "getpatientmap":
                result = new GetPatientMapPoster(repository, inputJson, cgmHeaderParams);
                break;
            case "assignworkplace":
                result = new AssignWorkspacePoster(repository, inputJson, cgmHeaderParams);
                break;
            case "removeuser":
                result = new RemoveUserPoster(repository, inputJson, cgmHeaderParams);
                break;
            case "setuserapicode":
                result = new SetUserApiCodePoster(repository, inputJson, cgmHeaderParams);
                break;
            // Both function names produce the same ImportPatientPoster with the same arguments.
            case "enrollpatient":
            case "createpatient":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                result = new ImportPatientPoster(repository, meddiCaller, cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams, inputJson);
                break;
            case "opencalendar":
                result = new OpenCalendarPoster(repository,meddiCaller, inputJson, cgmHeaderParams);
                break;
            case "assignpatient":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                // The patient assignment and update posters also receive the nowGenerator, so
                // their notion of the current time comes from the injected generator.
                result = new AssignPatientPoster(repository, meddiCaller, cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams, inputJson, nowGenerator);
                break;
            case "getpatient":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                result = new GetPatientPoster(repository,meddiCaller, cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams, inputJson);
                break;
            case "invitepatient":
                result = new InvitePatientPoster(repository,meddiCaller, inputJson, cgmHeaderParams);
                break;
            case "getuserinvitationproposal":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                result = new GetUserInvitationProposalPoster(repository, cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams, inputJson);
                break;
            case "updatepatient":
                cgmserverLocal = CgmserverClientSideImpl.create(inputJson);
                result = new UpdatePatientPoster(repository, meddiCaller, cgmserverLocal != null ? cgmserverLocal : cgmserver, cgmHeaderParams, inputJson, nowGenerator);
                break;
            case "syncdiffpatient":
                result = new SyncDiffPatientPoster(repository, meddiCaller, cgmHeaderParams, inputJson, nowGenerator);
                break;
            case "deletepatient":
                result = new DeletePatientPoster(repository, meddiCaller, cgmHeaderParams, inputJson);
                break;
            case "undeletepatient":
                result = new UndeletePatientPoster(repository, meddiCaller, cgmHeaderParams, inputJson);
                break;
            case "importpatients":
                result = new ImportPatientsPoster(repository, cgmHeaderParams, inputJson, schedule);
                break;
            case "getpatientconflicts":
                // Unlike the other server-using cases, this one always passes the injected
                // cgmserver and never tries a server built from the input JSON.
                result = new GetPatientConflictsPoster(repository, meddiCaller, cgmserver, cgmHeaderParams, inputJson);
                break;
            case "finishcase":
                result = new FinishCasePoster(repository, meddiCaller, cgmHeaderParams, inputJson);
                break;
            case "detailcase":
                result = new DetailCasePoster(repository, meddiCaller, cgmHeaderParams, inputJson);
                break;
            case "uploadfile":
                result = new UploadFilePoster(repository, meddiCaller, cgmHeaderParams, inputJson, nowGenerator);
                break;
            case "activatedemo":
                // Demo activation needs only the licence resolver and the input JSON. It gets
                // neither the repository nor the header parameters.
                result = new ActivateDemoPoster(licenceResolver, inputJson);
                break;
            case "setautoupdate":
                // Only this case receives the patient-synchronization scheduler. The two import
                // cases above and below receive the patient-import scheduler instead.
                result = new SetAutoUpdatePoster(repository, inputJson, schedulePatientSynchronization, cgmHeaderParams);
                break;
            case "getpatientsimportstatus":
                result = new GetPatientsImportStatusPoster(repository, cgmHeaderParams, inputJson, schedule);
                break;
            case "deleteerecept":
                result = new DeleteEreceptPoster(repository, meddiCaller, cgmHeaderParams, inputJson);
                break;
            case "getpatientrmap":
                result = new GetPatientRmapPoster(repository, meddiCaller, inputJson, cgmHeaderParams);
                break;
            // Unknown names leave result at its initial null, which is what create returns.
            default:
                break;
        }
        return result;
    }
}
