/*
 * Reports a user's enrollment state for an integration: whether the user and workplace are known
 * and, when a workplace still needs mapping, which MEDDI workplaces are free and which are taken.
 * post starts from not-configured defaults and reads the stored configuration. For a known user it
 * lets GetDoctorPoster fill in doctor data. For a user with role V and no workplace, it fetches
 * workplaces from MEDDI and splits them into free and taken. Exceptions are caught and set the
 * status to unexpected.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.EnrollUserAndWorkspaceInputWrapper;
import cg.cz.integration.client.EnrollUserAndWorkspaceOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.InvitationStatusOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.GetWorkplacesOutput;
import cg.cz.integration.server.dto.Workspace;
import cg.cz.integration.server.meddi.CurrentUserDelayLoader;
import cg.cz.integration.server.meddi.CurrentUserDelayLoaderFactory;
import cg.cz.integration.server.meddi.IBackgroundJobProgress;
import cg.cz.integration.server.meddi.dto.UsedWorkspaceBuilder;
import cg.cz.integration.server.meddi.dto.UsedWorkspaceWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	public class EnrollUserAndWorkspacePoster extends EnrollUserAndWorkspaceInputWrapper implements IPoster {
		private static final Logger logger = LoggerFactory.getLogger(EnrollUserAndWorkspacePoster.class);

		private final IRepository repository;
		private final IMeddiCaller meddiCaller;
		private final GetDoctorPoster getDoctorPoster;
		private final CurrentUserDelayLoader currentUserDelayLoader;
		private final ICgmHeaderParams tenant;

		public EnrollUserAndWorkspacePoster(IRepository repository, IMeddiCaller meddiCaller, CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory,
				JSONObject json, IBackgroundJobProgress backgroundJobProgress,
				ICgmHeaderParams tenant) {
			super(json);

			this.repository = repository;
			this.meddiCaller = meddiCaller;

			// The loader is created per poster with the zam read from the JSON, so the super
			// constructor must have parsed it first.
			this.currentUserDelayLoader = currentUserDelayLoaderFactory.create(getZam());
			// GetDoctorPoster gets the same JSON and dependencies, so both read one request.
			this.getDoctorPoster = new GetDoctorPoster(repository, meddiCaller, currentUserDelayLoaderFactory, json, backgroundJobProgress, tenant);
			this.tenant = tenant;
		}

		@Override
		public JSONObject invoke() throws SQLException, IOException {
			var result = post()
					.build();
			return result;
		}

		public EnrollUserAndWorkspaceOutputBuilder post() throws SQLException, IOException {
			logger.info(String.format("+post|%s", this));
			var result = new EnrollUserAndWorkspaceOutputBuilder();
			try {
				// Status is changed again only by the catch block, so a normal run returns
				// notconfigured whatever the other statuses say.
				result
						.setStatus("notconfigured"); //not configured

				//1. uživatel, abych zjistil stav
				IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());

				// Mapping status is set before the user check so it is present even for an unknown
				// user, and a stored workplace stays mapped.
				if (integrationValues.isWorkplace()) {
					result.setWorkplaceMappingStatus("mapped"); //mapped
				}
				else {
					result.setWorkplaceMappingStatus("needed"); //needed
				}
				logger.info(integrationValues.toString());

				if (integrationValues.isUser()) {
					//získat lékaře
					result.setUserStatus("tokenknown"); //known
					getDoctorPoster.execute(result, integrationValues);

					//2. do open pracoviště - získat aktuálnú roli uživatele

					if (!integrationValues.isWorkplace()) {
						//musím alespoň vědět, jestli se k tomu může zalogovat
						var currentUserWrapper = currentUserDelayLoader.get();

						//kontrola role uživatele
						if ((currentUserWrapper != null)
								&& ("V".equals(currentUserWrapper.getRole()))
						) {
							//teď dohledat pracoviště z meddi
							GetWorkplacesOutput workplaces = meddiCaller.workplaces(integrationValues);

							//všechna mínus použitá
							Workspace[] availableWorkplacesForAssign = resolveUnusedWorkplaces(workplaces);
							result.appendAvailableWorkplacesForAssign(availableWorkplacesForAssign);

							//a použitá
							UsedWorkspaceBuilder[] usedWorkplacesForAssign = resolveUsedWorkplaces(workplaces);
							result.appendUsedWorkplacesForAssign(usedWorkplacesForAssign);

							// This repeats the needed value set earlier, since only a false
							// isWorkplace reaches here.
							result
									.setWorkplaceMappingStatus("needed");
						}
						else {
							//pro uživatele je mapování nedostupné
							result
									.setWorkplaceMappingStatus("notallowed");
						}
					}
				}
				else {
					//not configured
					//zobrazit stav každého pozvání
					//neznám
					result.setUserStatus("tokenunknown");
					// An unknown token gets an empty invitation status builder.
					InvitationStatusOutputBuilder invitationStatusOutputBuilder = new InvitationStatusOutputBuilder();
					result.setInvitationStatus(invitationStatusOutputBuilder);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result.fromException(ex);
				// Set after fromException, so unexpected wins over anything fromException sets.
				result.setStatus("unexpected"); //unexpected
			}

			logger.info(String.format("-post|%s", result));
			return result;
		}

		/**
		 * Returns MEDDI workplaces that have a parent and whose id is not stored as used in this
		 * integration.
		 */
		private Workspace[] resolveUnusedWorkplaces(GetWorkplacesOutput workplaces) throws SQLException {
			List<JSONObject> usedWorkplaces = repository.getUsedWorkplaceIds(Helper.resolveIntegrationName(tenant));
			Set<String> usedWorkplaceIds = usedWorkplaces.stream()
					.map(j -> new UsedWorkspaceWrapper(j).getId())
					.collect(Collectors.toSet());
			return workplaces.getWorkplaceStream().filter(w -> filterUsedWorkspaces(w, usedWorkplaceIds)).toArray(Workspace[]::new);
		}

		/**
		 * Each resolve method queries the repository on its own, so post reads the used ids twice.
		 */
		private UsedWorkspaceBuilder[] resolveUsedWorkplaces(GetWorkplacesOutput workplaces) throws SQLException {
			//dohledat použitá pracoviště
			List<JSONObject> usedWorkplaces = repository.getUsedWorkplaceIds(Helper.resolveIntegrationName(tenant));
			// toMap throws IllegalStateException if the repository lists one id twice; post
			// catches it and reports unexpected.
			Map<String, UsedWorkspaceWrapper> usedWorkplaceMap = usedWorkplaces.stream()
					.map(j -> new UsedWorkspaceWrapper(j))
					.collect(Collectors.toMap(UsedWorkspaceWrapper::getId, Function.identity()));

			Set<String> usedWorkplaceIds = usedWorkplaceMap.keySet();
			// Keeps the complement of resolveUnusedWorkplaces: used child workplaces plus every
			// workplace without a parent id. A parentless workplace is combined with a null usage
			// wrapper unless its id is stored.
			return workplaces.getWorkplaceStream()
					.filter(w -> !filterUsedWorkspaces(w, usedWorkplaceIds))
					.map(w -> UsedWorkspaceBuilder.combine(w, usedWorkplaceMap.getOrDefault(w.getId(), null)))
					.toArray(UsedWorkspaceBuilder[]::new);
		}

		/**
		 * True means free to assign. With parent P1 and id W1, used ids {W2} give true and {W1}
		 * give false. An empty or null parent gives false before the set is checked.
		 */
		private boolean filterUsedWorkspaces(Workspace workspaceWrapper, Set<String> usedWorkplaceIds) {
			String parentWorkplaceId = workspaceWrapper.getParentWorkplaceId();
			boolean result = (parentWorkplaceId != null) && !("".equals(parentWorkplaceId));
			if (result) {
				String id = workspaceWrapper.getId();
				result = !usedWorkplaceIds.contains(id);
			}
			return result;
		}
	}
