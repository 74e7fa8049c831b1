/*
 * Static helpers that drive server calls for patients: collecting patient IDs changed since a
 * time, paging through all patient IDs with a cursor built from the last returned record, and
 * fetching patient details in fixed-size chunks. Each call passes the tenant along and takes the
 * auth user ID from it when the tenant is an ICgmHeaderParams, otherwise sending an empty string.
 * Two lookups map a tenant's AIS type and URL to a database ID, either through the server core or
 * by scanning XML manifests.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.servercore.IServerCore1;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgmserverHelper {

	private static final Logger logger = LoggerFactory.getLogger(CgmserverHelper.class);

	/**
	 * Captures one leading academic title and the whitespace after it in group T; generateLastPat
	 * applies it case-insensitively and repeatedly.
	 */
	private static String TITLESREGEX = "^(?<T>(?:Dr\\.|MUDr\\.|MVDr\\.|RNDr\\.|JUDr\\.|THDr\\.|PhDr\\.|PeaDr\\.|"
			+ "MDDr\\.|MSDr\\.|ICDr\\.|PharmDr\\.|RSDr\\.|RCDr\\.|RTDr\\.|Dis\\.|"
			+ "Bc\\.|BcA\\.|Mgr\\.|MgA\\.|Ing\\.arch\\.|Ing\\.|"
			+ "doc\\.|prof\\.|"
			+ "Ph\\.D\\.|Th\\.D\\.|CSc\\.|DrSc\\.|DSc|"
			+ "akad\\.)\\s*).*$";

	public static String[] loadNewPatientIds(String prac, String zam, ICgmserver cgmserver,
			ICgmserverTenantDatabase inputParams, Timestamp since) throws IOException {
		List<String> paciIds = new ArrayList<>();


		GetUpdatedPacsInputBuilder input = new GetUpdatedPacsInputBuilder();
		input.setUserId(zam);
		if (inputParams instanceof ICgmHeaderParams) {
			input.setAuthUserId(((ICgmHeaderParams) inputParams).getAuthUserId());
		} else {
			input.setAuthUserId("");
		}
		input.setG2ExtendedInfo("PRACid=" + prac);
		input.setPrac(prac);
		Date date = new Date();
		date.setTime(since.getTime());
		// The since time is sent as a 14-digit yyyyMMddHHmmss string formatted in the JVM's
		// default time zone.
		String formattedSince = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		input.setRefDt(formattedSince);

		GetUpdatedPacsOutputWrapper output = cgmserver.GetUpdatedPacs(inputParams, input);
		GetUpdatedPacsItemOutputWrapper[] array = output.getResultStream()
				.toArray(GetUpdatedPacsItemOutputWrapper[]::new);
		for (GetUpdatedPacsItemOutputWrapper patItem : array) {
			String pacId = patItem.getPacId();
			// Null and empty patient IDs are dropped, so the result can be shorter than the
			// server's list.
			if (pacId != null && !"".equals(pacId)) {
				paciIds.add(pacId);
			}
		}

		String[] result = paciIds.toArray(new String[paciIds.size()]);
		return result;
	}

	public static String[] loadAllPatientIds(String prac, String zam, ICgmserver cgmserver,
			ICgmserverTenantDatabase inputParams, int limit) throws IOException {
		// An empty cursor asks for the first page; after each page it becomes the key built from
		// that page's last record.
		String lastPat = "";
		GetPacsItemOutputWrapper[] array = null;
		List<String> paciIds = new ArrayList<>();
		do {
			GetPacsInputBuilder input = new GetPacsInputBuilder();
			input.setUserId(zam);
			if (inputParams instanceof ICgmHeaderParams) {
				input.setAuthUserId(((ICgmHeaderParams) inputParams).getAuthUserId());
			} else {
				input.setAuthUserId("");
			}
			input.setG2ExtendedInfo("PRACid=" + prac);
			input.setPrac(prac);
			input.setNameFrg("");
			input.setLastPat(lastPat);
			input.setNum(Integer.toString(limit));
			input.setDirect("1");

			GetPacsOutputWrapper output = cgmserver.GetPacs(inputParams, input);
			array = output.getResultStream().toArray(GetPacsItemOutputWrapper[]::new);

			if (array.length > 0) {
				// The cursor comes from the raw result string of the last item, not from its
				// parsed ID.
				String lastPatRecord = array[array.length - 1].toJson().getString("result");
				lastPat = generateLastPat(lastPatRecord, inputParams);
			}

			for (GetPacsItemOutputWrapper patItem : array) {
				String pacId = patItem.getPacId();
				if (pacId != null && !"".equals(pacId)) {
					paciIds.add(pacId);
				}
			}

		} while (array != null && array.length == limit);

		String[] result = paciIds.toArray(new String[paciIds.size()]);
		return result;
	}

	/**
	 * Builds the paging key from a pipe-separated record: with more than four fields it is field 4
	 * then field 1, otherwise field 0 then field 1, joined by '|'; a null record gives an empty
	 * key.
	 */
	private static String generateLastPat(String lastPatRecord, ICgmserverTenantDatabase inputParams) {
		String result = "";
		if (lastPatRecord != null) {
			String[] pieces = lastPatRecord.split("\\|");
			if (pieces.length > 4) {
				result = String.join("|", new String[] { pieces[4], pieces[1] });
			} else {
				result = String.join("|", new String[] { pieces[0], pieces[1] });
				// strip leading academic titles
				if (inputParams != null && "PCDOKTOR".equals(inputParams.getAisType())) {
					// For PCDOKTOR tenants, titles are removed one at a time until none matches at
					// the start: "MUDr. Ing. X|Y" loses "MUDr. " and then "Ing. ", ending as
					// "X|Y".
					Pattern p = Pattern.compile(TITLESREGEX, Pattern.CASE_INSENSITIVE);
					boolean isFound = false;
					do {
						Matcher m = p.matcher(result);
						isFound = m.matches();
						if (isFound) {
							String t = m.group("T");
							if (t != null) {
								result = result.substring(t.length());
							}
						}
					} while (isFound);
				}
			}
		}
		return result;
	}

	public static GetPacsIVItemOutputWrapper[] getPacsIV(ICgmserver cgmserver, ICgmserverTenantDatabase tenant,
			String zam, String[] pacs, int limit) throws IOException {
		List<GetPacsIVItemOutputWrapper> resultList = new ArrayList<GetPacsIVItemOutputWrapper>();
		// Ceiling division: 250 IDs with limit 100 give count 3 and chunks 0-99, 100-199 and
		// 200-249; an empty array makes no calls and returns an empty array.
		int count = (pacs.length + limit - 1) / limit;
		for (int i = 0; i < count; i++) {
			int start = i * limit;
			int end = Math.min(start + limit, pacs.length);
			int length = end - start;
			String[] pacsChunk = Arrays.copyOfRange(pacs, start, start + length);
			//limit chunk size
			processPacsIVChunk(cgmserver, tenant, zam, pacsChunk, resultList);
		}
		GetPacsIVItemOutputWrapper[] result = resultList.toArray(new GetPacsIVItemOutputWrapper[resultList.size()]);
		return result;
	}

	/**
	 * Requests only the paci query for the given IDs and appends the items to the caller's list in
	 * the order returned; a result count that differs from the input count throws
	 * IllegalStateException, leaving earlier chunks already in the list.
	 */
	public static void processPacsIVChunk(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam,
			String[] pacs, List<GetPacsIVItemOutputWrapper> result) throws IOException {
		GetPacsIVInputBuilder getPacsIVInputBuilder = new GetPacsIVInputBuilder();
		getPacsIVInputBuilder.setQuery(new String[] { "paci" });
		getPacsIVInputBuilder.setUserId(zam);
		getPacsIVInputBuilder.setPacs(pacs);
		String authUserId = "";
		if (tenant instanceof ICgmHeaderParams) {
			authUserId = ((ICgmHeaderParams) tenant).getAuthUserId();
		}
		getPacsIVInputBuilder.setAuthUserId(authUserId);

		GetPacsIVOutputWrapper getPacsIVresult = cgmserver.GetPacsIV(tenant, getPacsIVInputBuilder);
		Stream<GetPacsIVItemOutputWrapper> pacStream = getPacsIVresult.getResultStream();
		GetPacsIVItemOutputWrapper[] pacArray = pacStream.toArray(GetPacsIVItemOutputWrapper[]::new);

		if (pacs.length != pacArray.length) {
			throw new IllegalStateException(String.format("Selhalo GetPacsIV. Nesoulad délky vstupu (%d) a výstupu (%d).", pacs.length, pacArray.length));
		}

		result.addAll(Arrays.asList(pacArray));
	}

	/**
	 * Short tenant description used in log messages; accepts null.
	 */
	public static String tenantInfo(ICgmserverTenantDatabase tenant) {
		if (tenant == null) {
			return "tenant:null";
		} else {
			return String.format("aisType:%s aisUrl:%s", tenant.getAisType(), tenant.getAisUrl());
		}
	}

	/**
	 * Asks the core for the database ID of the request's tenant; a SQLException is logged and
	 * yields null instead of propagating.
	 */
	public static String lookupDatabaseId(IServerCore1 core, PatientsImportRequest importRequest) {
		String dbid;
		try {
			dbid = core.resolveDbid("integration", importRequest.getTenant().getAisUrl(), importRequest.getTenant().getAisType(), null);
		} catch (SQLException e) {
			logger.info("[QUEUED] nepodařilo se dohledat cílovou databázi pro požadavek prac:{} zam:{} {}", importRequest.getPrac(), importRequest.getZam(), tenantInfo(importRequest.getTenant()));
			dbid = null;
		}
		return dbid;
	}
	
	/**
	 * Returns the result for the first entry, in the map's iteration order, whose XML value names
	 * the same AIS type and URL as the tenant. The ID is the key with its first three characters
	 * removed, so "ais7" gives "7", while a key of three characters or fewer gives null but still
	 * ends the search. The tenant's type and URL must be non-null.
	 */
	public static String lookupDatabaseId(ICgmserverTenantDatabase tenant, Map<String, String> databases) {
		logger.info(String.format("+lookupDatabaseId|%s|%s", tenant.getAisType(), tenant.getAisUrl()));
		String result = null;
		for (Map.Entry<String, String> entry : databases.entrySet()) {
			XmlBasedTenant manifest = new XmlBasedTenant(entry.getValue());
			if (tenant.getAisType().equals(manifest.getAisType()) && tenant.getAisUrl().equals(manifest.getAisUrl()) ) {
				if (entry.getKey() != null && entry.getKey().length() > "ais".length()) {
					result = entry.getKey().substring("ais".length());
				}
				break;
			}
		}
		logger.info(String.format("-lookupDatabaseId|%s|%s|%s", tenant.getAisType(), tenant.getAisUrl(), result));
		return result;
	}
}
