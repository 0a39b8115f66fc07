/*
 * Serves two requests against the object database through a session Context: writing one attribute
 * on an object, and summarizing interference-analysis progress for a list of simulation objects.
 * Both methods catch their exceptions and record them as PIMwebModelException entries on the
 * caller's PIMwebModelLogger, which the caller later turns into the response. The progress method
 * runs two select queries in sequence. The first reads each simulation's execution status and
 * context paths to find metric objects with validity status 1. The second reads those metrics'
 * type and analysis attributes and tallies them per simulation. Results are emitted only if the
 * call logged no error.
 */
package com.lanvebex.PIMwebModelModeler;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PIMwebModelDataManager {

	private static PIMwebModelDataManager INSTANCE = null;

	private final static XLogger _logger = XLoggerFactory.getXLogger(PIMwebModelDataManager.class);

	/**
	 * The three context selects below share this path prefix and return one value per matching
	 * path, so they are read back as lists.
	 */
	private static final String SELECT_CNTX_FROM_SIM = "from[SIMObjSimulationCategoryInstance].to[dsc_Result_Category_Ref].from[VPLMrel/PLMConnection/V_Owner].to";

	private static final String SELECT_SIM_EXECUTIONSTATUS = "attribute[SIMItfSimulation.V_Itf_ExecutionStatus]";

	/**
	 * Element 0 of each SemanticRelation path gives the target object; it is paired by index with
	 * the role semantics from the next select.
	 */
	private static final String SELECT_CNTX_SR_TARGET_PID_FROM_SIM = "from[SIMObjSimulationCategoryInstance].to[dsc_Result_Category_Ref].from[VPLMrel/PLMConnection/V_Owner].to[SIMItfContextOfInterference].paths[SemanticRelation].path.element[0].physicalid";	
	private static final String SELECT_CNTX_SR_ROLESEMANTICS_FROM_SIM = "from[SIMObjSimulationCategoryInstance].to[dsc_Result_Category_Ref].from[VPLMrel/PLMConnection/V_Owner].to[SIMItfContextOfInterference].paths[SemanticRelation].path.attribute[RoleSemantics]";
	private static final String SELECT_CNTX_VALIDITY_STATUS_FROM_SIM = "from[SIMObjSimulationCategoryInstance].to[dsc_Result_Category_Ref].from[VPLMrel/PLMConnection/V_Owner].to.attribute[SIMItfContextOfInterference.V_Context_Validity_Status]";

	public void PIMwebModelDataManager() {
		if (INSTANCE == null) {
			INSTANCE = new PIMwebModelDataManager();
		}
	}

	/**
	 * Runs an MQL modify that sets attrName to attrValue on the object whose physicalid is id,
	 * passing all three as $1..$3 parameters. A missing or non-string id or attrName makes
	 * getString throw, and that is logged as "Input query is not correct". Nothing is returned, so
	 * the caller learns of failures only through the logger.
	 */
	public void setInterferenceAttributeValue(Context _context, JsonObject input, PIMwebModelLogger logger) {
		try {
			String sPhysicalid = input.getString("id");
			String sAttrName = input.getString("attrName");
			String sAttrValue;
			// attrValue may be a non-string JSON value; it is then passed as its JSON text
			JsonValue vJsonValue = input.get("attrValue");
			if (vJsonValue instanceof JsonString) {
				sAttrValue = ((JsonString) vJsonValue).getString();
			} else {
				// A number 3 becomes "3" and a boolean true becomes "true". A missing attrValue
				// leaves vJsonValue null, and the resulting NullPointerException reaches the outer
				// catch.
				sAttrValue = vJsonValue.toString();
			}

			Boolean bAttrType = false;

			if (("PLMEntity.V_Name").equals(sAttrName) 
					|| ("PLMPIMMetricReference.V_Itf_User_Type").equals(sAttrName)
					|| ("PLMPIMMetricReference.V_Itf_Analysis").equals(sAttrName)
					|| ("PLMEntity.V_description").equals(sAttrName)
					|| ("SIMItfSimulation.V_ValidationState").equals(sAttrName)) {
				bAttrType = false;
			}
			if (bAttrType) {
			} else {
				try {
					MQLCommand mqlCommand = new MQLCommand();
					mqlCommand.executeCommand(_context, "modify businessobject $1 $2 $3;",
							new String[] { sPhysicalid, sAttrName, sAttrValue });
					// executeCommand reports MQL failures through getError rather than by
					// throwing, so any non-empty error text is logged as a failed modification.
					String strResult = mqlCommand.getError().trim();

					if (strResult.length() != 0) {
						PIMwebModelException exception = new PIMwebModelException(
								"Modification of attribute " + sAttrName + " on PLMEntity " + sPhysicalid + " failed",
								strResult);
						logger.log(exception);
					}

				} catch (MatrixException e) {
					PIMwebModelException exception = new PIMwebModelException(
							"MQL query failed with MatrixException", e.toString());
					logger.log(exception);
				} catch (Exception e) {
					PIMwebModelException exception = new PIMwebModelException("MQL query failed with Exception",
							e.toString());
					logger.log(exception);
				}

			}
		} catch (Exception e) {
			PIMwebModelException exception = new PIMwebModelException("Input query is not correct",
					e.toString());
			logger.log(exception);
		}
	}

	/**
	 * Returns {status: "success", output: [...]} with one entry for each string in ids, in input
	 * order and including duplicates; non-string entries are ignored. If this call logs any error,
	 * the returned object is empty and the errors are in the logger.
	 */
	public JsonObject getInterferenceAnalysisProgress(Context _context, JsonObject input, PIMwebModelLogger logger) {
		_logger.entry();

		Instant start = Instant.now();
		
		JsonObjectBuilder output = Json.createObjectBuilder();
		// Later compared with the final size so that only errors logged by this call, not earlier
		// ones on the shared logger, suppress the output.
		int logSizeAtMethodStart = logger.size();
		try {
			
			// Input
			StringList lstSimPid = new StringList();
			StringList lstSimPidExecStatusNotNull = new StringList();
			StringList lstRole = new StringList();
			StringList lstTargetPid = new StringList();
			StringList lstValStatus = new StringList();
			StringList lstMetricPid = new StringList();

			JsonArray jsonArraySimPid = input.getJsonArray("ids");
			for (int i = 0; i < jsonArraySimPid.size(); i++) {
				JsonValue jSimPid = jsonArraySimPid.get(i);
				if (jSimPid instanceof JsonString) {
					lstSimPid.add(jsonArraySimPid.getString(i));
				}
			}
			// Content
			String sSimPid = "";
			// Simitf status & Nb_ITF
			int cntSimItf = 0;
			// Maps each simulation id to its parsed execution status.
			Map<String, Integer> mSimItfExecStatus = new HashMap<String, Integer>();
			// Maps each simulation id to the number of distinct valid metrics it claimed.
			Map<String, Integer> mNbTotalItfOnSim = new HashMap<String, Integer>();
			// A metric reached from several simulations is counted only for the first one seen,
			// because later simulations find it already mapped.
			Map<String, String> mSimPidByMetricPid = new HashMap<String, String>();
			try (QueryIterator objectIt =
					QueryParams.getParams().setIds(lstSimPid)
					.setSelectStatements(StringList.create("physicalid", 
							SELECT_SIM_EXECUTIONSTATUS,
							SELECT_CNTX_SR_TARGET_PID_FROM_SIM,
							SELECT_CNTX_SR_ROLESEMANTICS_FROM_SIM,
							SELECT_CNTX_VALIDITY_STATUS_FROM_SIM))
							.exec(_context)) {
				// cntSimItf is advanced on every exit from the loop body so it tracks the current
				// result's position in lstSimPid; lstSimPid.get(cntSimItf) assumes results come
				// back in the same order as the ids.
				BusinessObjectWithSelect resultObject = null;
				while (objectIt.hasNext()) {
					resultObject = objectIt.next();

					if (resultObject != null) {
						if (!resultObject.getSelectKeys().contains("physicalid")
								|| !resultObject.getSelectKeys().contains(SELECT_SIM_EXECUTIONSTATUS)) {
							// Skip objects without physicalid or execution status
							cntSimItf++;
							continue;
						}
						sSimPid = resultObject.getSelectData("physicalid");
						// A non-numeric status throws NumberFormatException, which reaches the
						// outer catch, so the whole call returns an empty object.
						int iSimItfStatus = Integer.parseInt(resultObject.getSelectData(SELECT_SIM_EXECUTIONSTATUS));
						mSimItfExecStatus.put(sSimPid, iSimItfStatus);
						
						if (iSimItfStatus == 0) {
							// We will skip the rest in this case
							cntSimItf++;
							continue;
						}
						else {
							// lstSimPidExecStatusNotNull is used only in the error message of the
							// metric query.
							lstSimPidExecStatusNotNull.add(lstSimPid.get(cntSimItf));
						}
						
						if (!resultObject.getSelectKeys().contains(SELECT_CNTX_VALIDITY_STATUS_FROM_SIM)
								|| !resultObject.getSelectKeys().contains(SELECT_CNTX_SR_ROLESEMANTICS_FROM_SIM)
								|| !resultObject.getSelectKeys().contains(SELECT_CNTX_SR_TARGET_PID_FROM_SIM)) {
							cntSimItf++;
							continue;
						}
						
						lstRole = resultObject.getSelectDataList(SELECT_CNTX_SR_ROLESEMANTICS_FROM_SIM);
						lstValStatus = resultObject.getSelectDataList(SELECT_CNTX_VALIDITY_STATUS_FROM_SIM);
						lstTargetPid = resultObject.getSelectDataList(SELECT_CNTX_SR_TARGET_PID_FROM_SIM);
						
						int iRoleCnt = lstRole.size();
						int iVStatCnt = lstValStatus.size();
						int iTargetPidCnt = lstTargetPid.size();
						
						_logger.debug(" Simitf : " + sSimPid + ", nbRole : " + iRoleCnt + ", nbTargetPid : " + iTargetPidCnt);
						// Roles and targets come from the same paths, so equal counts let index i
						// pair a role with its target. For example, roles [X,
						// PIM_MetricReference4] with targets [a, b] yield metric b. If the counts
						// differ, no metric is taken for this simulation.
						if(iRoleCnt == iTargetPidCnt) {
							for(int iInd = 0 ; iInd < iRoleCnt ; iInd++) {
								if(lstRole.get(iInd).equals("PIM_MetricReference4")) {
									lstMetricPid.add(lstTargetPid.get(iInd));
								}
							}
						}
						
						int iMetricIdCnt = lstMetricPid.size();
						_logger.debug(" Simitf : " + sSimPid + ", nbVStat : " + iVStatCnt + ", nbMetricId : " + iMetricIdCnt);
						// Statuses are paired by index with the collected metric ids. With 2
						// metrics and statuses [1, 0], only the first metric is kept. If the
						// counts differ, none of this simulation's metrics are recorded.
						if(iMetricIdCnt == iVStatCnt) {
							for(int iInd = 0 ; iInd < iMetricIdCnt ; iInd++) {
								int iVStatus = Integer.parseInt(lstValStatus.get(iInd));
								String sMetricId =  lstMetricPid.get(iInd);
								
								_logger.debug(" Simitf : " + sSimPid + ", vStat : " + lstValStatus.get(iInd) + ", metricPid : " + sMetricId);
								
								if (iVStatus == 1 && sMetricId != null) {
									if (mSimPidByMetricPid.get(sMetricId) == null) {
										mSimPidByMetricPid.put(sMetricId, sSimPid);
										mNbTotalItfOnSim.put(sSimPid, mNbTotalItfOnSim.getOrDefault(sSimPid, 0) + 1);
									}
								}
								
							}
						}
						lstRole.clear();
						lstValStatus.clear();
						lstTargetPid.clear();
						// lstMetricPid is appended to rather than replaced, so clearing it here
						// keeps one simulation's metrics from leaking into the next.
						lstMetricPid.clear();
					}
					cntSimItf++;
				}

			} catch (MatrixException e) {
				PIMwebModelException exception = new PIMwebModelException(
						"Query V_Itf_ExecutionStatus failed with MatrixException", e.toString());
				logger.log(exception);
				_logger.error("Query V_Itf_ExecutionStatus failed with MatrixException " + e.toString() + " simitf pid : " + lstSimPid.get(cntSimItf));
			} 
			
			Instant instTmpEndQueryExecStatus = Instant.now();
			_logger.debug(" Simitfs: " + lstSimPid.toString() + " Time query V_Itf_ExecutionStatus : " + Duration.between(start, instTmpEndQueryExecStatus).toMillis() + " ms");
			// Metrics values
			Map<String, Integer> mNbOK = new HashMap<String, Integer>();
			Map<String, Integer> mNbKO = new HashMap<String, Integer>();
			Map<String, Integer> mNbNoItf = new HashMap<String, Integer>();
			Map<String, Integer> mNbNotComputed = new HashMap<String, Integer>();
			String sMetricAnalysis = "";
			String sMetricItfType = "";
			// The second query runs only if at least one valid metric was found.
			if (mSimPidByMetricPid.keySet().size() > 0) {
				try (QueryIterator objectIt =
						QueryParams.getParams().setIds(new StringList(mSimPidByMetricPid.keySet().toArray(new String[mSimPidByMetricPid.keySet().size()])))
						.setSelectStatements(StringList.create("physicalid",
								"attribute[PLMPIMMetricReference.V_Itf_Type]",
								"attribute[PLMPIMMetricReference.V_Itf_Analysis]"))
								.exec(_context)) {
					BusinessObjectWithSelect resultObject = null;
					while (objectIt.hasNext()) {
						resultObject = objectIt.next();

						if (resultObject.getSelectKeys().contains("physicalid")) {
							// Resolves the metric back to the simulation that claimed it, so the
							// counts land on that simulation.
							sSimPid = mSimPidByMetricPid.get(resultObject.getSelectData("physicalid"));
							sMetricItfType =
									resultObject.getSelectKeys().contains(
											"attribute[PLMPIMMetricReference.V_Itf_Type]")
											? resultObject.getSelectData("attribute[PLMPIMMetricReference.V_Itf_Type]")
													: "";
											sMetricAnalysis = resultObject.getSelectKeys().contains(
													"attribute[PLMPIMMetricReference.V_Itf_Analysis]")
													? resultObject.getSelectData("attribute[PLMPIMMetricReference.V_Itf_Analysis]")
															: "";
													// Compute statistics
													if (sMetricItfType != null) {
														// Type "6" adds to nbNotComputed and type "5" to
														// nbNoItf; other types add to neither.
														if (sMetricItfType.equals("6")) {
															mNbNotComputed.put(sSimPid,
																	mNbNotComputed.getOrDefault(sSimPid, 0) + 1);
														} else {
															if (sMetricItfType.equals("5")) {
																mNbNoItf.put(sSimPid, mNbNoItf.getOrDefault(sSimPid, 0) + 1);
															}
														}
													}
													if (sMetricAnalysis != null) {
															// Analysis "1" adds to nbOK and "2" to nbKO
															// independently of the type, so a single metric can
															// count in two tallies.
															if (sMetricAnalysis.equals("1")) {
																mNbOK.put(sSimPid, mNbOK.getOrDefault(sSimPid, 0) + 1);
															}
															else {
																if(sMetricAnalysis.equals("2")) {
																	mNbKO.put(sSimPid, mNbKO.getOrDefault(sSimPid, 0) + 1);
																}
															}
													}
						}
						else {
							// Skip objects without physicalid
							continue;
						}

					}
				} catch (MatrixException e) {
					PIMwebModelException exception = new PIMwebModelException(
							"Query metric attributes failed with MatrixException", e.toString());
					logger.log(exception);
					_logger.error("Query metric attributes failed with MatrixException " + e.toString() + " simPid : " + lstSimPidExecStatusNotNull.stream().distinct().collect(Collectors.joining(",")));
				} 
			}
			Instant instTmpEndQueryMetricAttr = Instant.now();
			_logger.debug(" Simitfs: " + lstSimPid.toString() + " Time query metric attributes : " + Duration.between(instTmpEndQueryExecStatus, instTmpEndQueryMetricAttr).toMillis() + " ms");
			JsonArrayBuilder jArrOutput = Json.createArrayBuilder();
			// A MatrixException in either query is logged without stopping the method; this check
			// then suppresses the partial counts.
			if (logSizeAtMethodStart == logger.size()) {
				for(String simPid : lstSimPid) {
					JsonObjectBuilder jObjResultByItf = Json.createObjectBuilder();
					
					jObjResultByItf.add("simPid", simPid);
					// Simulations with status 0 or no valid metrics report zeros, and ExecStatus
					// defaults to 0 when the first query returned no status for that id.
					jObjResultByItf.add("nbTotalItf", mNbTotalItfOnSim.getOrDefault(simPid, 0));
					jObjResultByItf.add("nbNotComputed", mNbNotComputed.getOrDefault(simPid, 0));
					jObjResultByItf.add("nbNoItf", mNbNoItf.getOrDefault(simPid, 0));
					jObjResultByItf.add("nbOK", mNbOK.getOrDefault(simPid, 0));
					jObjResultByItf.add("nbKO", mNbKO.getOrDefault(simPid, 0));
					jObjResultByItf.add("ExecStatus", mSimItfExecStatus.getOrDefault(simPid, 0));
					
					jArrOutput.add(jObjResultByItf.build());
				}
				// Return success
				output.add("status", "success");
				output.add("output", jArrOutput.build());
			}
			Instant instTmpEnd = Instant.now();
			_logger.debug(" Simitfs: " + lstSimPid.toString() + " Total time getInterferenceAnalysisProgress : " + Duration.between(start, instTmpEnd).toMillis() + " ms");
		} catch (Exception e) {
			PIMwebModelException exception = new PIMwebModelException("Input query is not correct",
					e.toString());
			logger.log(exception);
			
			_logger.error("Input query is not correct " + e.toString());
			Instant instTmpEndWithException = Instant.now();
			_logger.debug(" Total time getInterferenceAnalysisProgress : " + Duration.between(start, instTmpEndWithException).toMillis() + " ms");
		}

		_logger.exit();
		return output.build();
	}
}
