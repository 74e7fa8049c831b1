/*
 * Servlet that, on init, looks up a shared server core through JNDI and reads configuration
 * through the deployed application's real path. It then starts a low-priority background thread
 * that runs the patient import batch job for the integration system named by the servlet. A GET
 * only asks that job to schedule. A POST builds a fresh object graph for each request: it resolves
 * the target database from request headers, wraps the outbound callers in caches backed by a
 * repository on that database, passes the parsed JSON body to the server logic and writes its JSON
 * result back. Fields set in init are read by every request, and destroy interrupts the job thread
 * and waits for it.
 */
package cg.cz.container;

import cg.cz.HostnameResolver;
import cg.cz.database.OperatingSystemOperations;
import cg.cz.integration.CgmHeaderParams;
import cg.cz.integration.CgmserverCaller;
import cg.cz.integration.ICgmserverCaller;
import cg.cz.integration.NccCustomDataResolver;
import cg.cz.integration.PatientsImportBatchJobImpl;
import cg.cz.integration.ServerImpl;
import cg.cz.integration.g2ais.CachedCgmserverImpl;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.CachedNccCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IDocumentCache;
import cg.cz.integration.server.meddi.ISchedulePatientsImport;
import cg.cz.servercore.IServerCore1;
import cg.cz.support.CachedLicenceResolver;
import cg.cz.support.CallerFactoryImpl;
import cg.cz.support.Configuration;
import cg.cz.support.HostnameResolverImpl;
import cg.cz.support.LicenceResolverAdaptor;
import cg.cz.support.LicenceResolverCache;
import cg.cz.support.WarPathResolver;

import cz.jalmenex.meddi.support.NowGeneratorImpl;
import cz.jalmenex.meddi.support.ProxyConfig;
import cz.jalmenex.nevil.support.ServletSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationServer extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Logger logger= LoggerFactory.getLogger(IntegrationServer.class);

	/**
	 * One clock instance, handed to the licence cache, repositories and cached callers built here,
	 * so they all share the same source of the current time.
	 */
	private final NowGenerator nowGenerator = new NowGeneratorImpl();

	private IServerCore1 core;
	private ProxyConfig proxyConfig;
	private HostnameResolver hostnameResolver;
	private Integer patientSynchronizationPeriodSeconds;
	private Integer patientSynchronizationStep;
	private Thread patientsImportBatchJobThread;
	private ISchedulePatientsImport patientsImportBatchJob;
	/**
	 * Lives as long as the servlet, unlike the per-request licence resolvers wrapped around it, so
	 * cached licence data survives across POST requests.
	 */
	private LicenceResolverCache licenceCache;

	/**
	 * Resolves the core through the container's java:comp/env naming context; a missing binding
	 * surfaces as NamingException, which init turns into a ServletException.
	 */
	IServerCore1 getServerCore() throws NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		IServerCore1 result = (IServerCore1) envCtx.lookup("global/servercore");
		logger.info(String.format("JNDI IServerCore1:%s", result));
		return result;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		logger.info("+init");

		// Called first so the inherited servlet config is in place before anything else runs.
		super.init(config);

		try {
			core = getServerCore();
		} catch (NamingException e) {
			throw new ServletException("Selhalo získání servercore", e);
		}

		try {
			// Real filesystem path of the deployed application, handed to Configuration through
			// WarPathResolver.
			String warPath = config.getServletContext().getRealPath("");
			logger.debug(String.format("REALPATH|%s", warPath));
			WarPathResolver warPathResolver = new WarPathResolver();
			warPathResolver.setWarPath(warPath);
			OperatingSystemOperations operatingSystemOperations = new OperatingSystemOperations();
			Configuration configuration = new Configuration(warPathResolver, operatingSystemOperations);
			proxyConfig = configuration.getHttpsProxyConfig();
			hostnameResolver = new HostnameResolverImpl(configuration);
			patientSynchronizationPeriodSeconds = configuration.getPatientSynchronizationPeriodSeconds();
			patientSynchronizationStep = configuration.getPatientSynchronizationStep();
			licenceCache = new LicenceResolverCache(nowGenerator);

			logger.debug(String.format("REALPATH|%s", warPath));
		} catch (Exception e) {
			throw new ServletException("Selhalo získání servercore", e);
		}

		// The servlet name doubles as the integration system: it selects the hostname, names the
		// job thread and is passed to the job.
		String integrationSystem = config.getServletName();
		PatientsImportBatchJobImpl patientsImportBatchJob = new PatientsImportBatchJobImpl(core, proxyConfig,
				hostnameResolver.resolveHostname(integrationSystem),
				patientSynchronizationPeriodSeconds, patientSynchronizationStep, integrationSystem);
		this.patientsImportBatchJob = patientsImportBatchJob;
		patientsImportBatchJobThread = new Thread(patientsImportBatchJob, "patients-import-job-"+integrationSystem);
		// The thread runs at minimum priority; it is started once here and stopped only in
		// destroy.
		patientsImportBatchJobThread.setPriority(Thread.MIN_PRIORITY);
		patientsImportBatchJobThread.start();
		logger.info("-init");
	}

	@Override
	public void destroy() {
		logger.info("+destroy");
		this.core = null;
		// The interrupt comes first so the job can leave any wait; the join below waits at most
		// five seconds, and destroy returns even if the thread is still running.
		patientsImportBatchJobThread.interrupt();
		super.destroy();

		try {
			if (patientsImportBatchJobThread != null) {
				logger.info("terminating patientsImportBatchJobThread");
				patientsImportBatchJobThread.join(5000);
			}
		} catch (InterruptedException e) {
			logger.error(String.format("InterruptedException in destroy of serverJobThread: %s", e.getMessage()));
		}
		logger.info("-destroy");
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		logger.debug("+doGet");
		// Only triggers the job; nothing is written to the response, so the container's default
		// empty response is sent.
		this.patientsImportBatchJob.schedule(null);
		logger.debug("-doGet");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		logger.debug("+invoke");

		try {
			// Every collaborator from here on is created per request; only core, proxyConfig,
			// hostnameResolver, licenceCache, nowGenerator and the import job are shared between
			// requests.
			IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(proxyConfig);
			ICgmserverCaller cgmserverCallerRaw = new CgmserverCaller(null,
					new HttpServerAdaptor(httpsCaller));

			// read headers into map
			Map<String, String> headersMap = ServletSupport.headersToMap(req);
			// The servlet path supplies the integration system and function, and the headers
			// supply tenant data such as AIS type and URL.
			CgmHeaderParams cgmHeaderParams = new CgmHeaderParams(headersMap, req.getServletPath());
			CallerFactoryImpl callerFactory = new CallerFactoryImpl();
			IMeddiCaller rawMeddiCaller = callerFactory.createCaller(cgmHeaderParams.getIntegrationSystem(), httpsCaller, nowGenerator, hostnameResolver);

			logger.info(String.format("input-headers|%s", cgmHeaderParams));

			// resolve target database
			DataSource ds = null;
			try {
				ds = core.resolveDataSource("integration",
						cgmHeaderParams.getAisUrl(), cgmHeaderParams.getAisType(), null);
			} catch (NullPointerException nex) {
				// A NullPointerException from the core is treated the same as no matching database
				// and ends in the ServletException below.
				ds = null;
			}

			if (ds == null) {
				String err = String.format("Pro zvolený typ systému %s a zvolenou instanci %s není na serveru přítomna odpovídající databáze.", cgmHeaderParams.getAisType(), cgmHeaderParams.getAisUrl()); 
				throw new ServletException(err);
			}

			// All caches below share one document cache built on this request's repository, so
			// they all read from and write to the same store.
			IRepository repository = new RepositoryImpl(ds, nowGenerator);
			IDocumentCache documentCache = new DocumentCacheImpl(repository);
			ICgmserverCaller cgmserverCaller = new CachedCgmserverImpl(cgmserverCallerRaw, documentCache);
			ICgmserver cgmserver = new CgmserverImpl(cgmserverCaller);
			CachedMeddiCallerImpl meddiCaller = new CachedMeddiCallerImpl(rawMeddiCaller, documentCache, nowGenerator);
			INccCustomerDataResolver nccCustomDataResolverRaw = new NccCustomDataResolver(httpsCaller, NccCustomDataResolver.MAIN_SERVER_ID);
			CachedNccCallerImpl nccCustomDataResolver = new CachedNccCallerImpl(nccCustomDataResolverRaw, documentCache);
			
			//resolve licences and customer information
			//use cached values
			ILicenceResolver adaptor = new LicenceResolverAdaptor(repository, cgmHeaderParams.getIntegrationSystem());
			ILicenceResolver cached = new CachedLicenceResolver(adaptor, licenceCache);
 			ServerImpl server = new ServerImpl(cgmserver, repository, meddiCaller, patientsImportBatchJob,
 					nccCustomDataResolver, documentCache, nowGenerator, cached, patientsImportBatchJob);

			BufferedReader reader = req.getReader();
			JSONObject outputJson;
			try {
				// A body that is not a JSON object throws here; the finally still closes the
				// reader, and the outer catch wraps the error.
				JSONTokener jsonTokener = new JSONTokener(reader);
				JSONObject inputJson = new JSONObject(jsonTokener);
				logger.info(String.format("input-json|%s", inputJson));
				outputJson = server.post(cgmHeaderParams, inputJson);
				logger.info(String.format("output-json|%s", outputJson));
			} finally {
				reader.close();
			}

			resp.setContentType("application/json; charset=utf-8");
			// -1 marks a missing or non-numeric statusCode, in which case the container's default
			// status stays; for example {"statusCode":404} sends 404.
			int statusCode = outputJson.optInt("statusCode", -1);
			if (statusCode != -1) {
				resp.setStatus(statusCode);
			}
			PrintWriter writer = resp.getWriter();
			try {
				writer.write(outputJson.toString());
			} finally {
				writer.close();
			}
		} catch (Throwable e) {
			logger.error(String.format("-invoke.ex|%s|%s", e, e.getMessage()));
			e.printStackTrace();
			// ServletExceptions, such as the missing-database error, pass through unchanged; any
			// other Throwable, including Errors, is wrapped with its message and cause.
			if (e instanceof ServletException) {
				throw (ServletException) e;
			} else {
				throw new ServletException(e.getMessage(), e);
			}
		}
		logger.debug("-invoke");
	}
}
