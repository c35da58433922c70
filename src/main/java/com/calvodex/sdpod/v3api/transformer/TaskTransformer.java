/*
 * Shapes task entities for API output after the default transformation runs. It adds custom-module
 * parent data, dependency details and an effort display value, adds a base URL and summary for
 * client calls, and removes fields according to the associated entity, list mode and request
 * settings. initListRendering stores the list's task ids on the request before rows are
 * transformed, so list dependencies can be fetched for the whole set. putInJSONObject fills
 * technician and parent reference fields differently unless auto-close or top-bottom propagation
 * is on.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer {

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj)
    {
        // The ids are kept as the "taskIDs" transient value, which the dependency lookup in
        // transformEntityJSON reads back for list rows.
        apiRequest.setTransientValue("taskIDs",  TaskUtil.getIDListFromResultObject(entity,resultObj));
    }

	public TaskTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navInfo);
        if (listInfo != null) {
            // Rows rendered in a list are flagged as full objects rather than partial ones.
            entityJSON.setPartialObject(false);
        }


		String module = entityJSON.optString("associated_entity");

		// Associated entity names starting with "cm_" are custom modules and get the parent's
		// partial data plus the module's plural names.
		if (module.startsWith("cm_")) {
			Long parentId;

			// A nested request supplies the parent id directly; otherwise it is looked up from the
			// module and task id.
			if (navInfo!= null){
				parentId = navInfo.getParentId();
			}
			else{
				parentId = TaskUtil.getInstance().getParentIdForCMTask(module, entityJSON.getId());
			}
			JSONObject cm_partial = SDPAPIUtil.getRefEntityPartialData(Entity.getByName(module), parentId);
			cm_partial.put("display_value", CustomModuleUtil.getModuleDetails(module).getDisplayPluralName());
			cm_partial.put("api_plural_name", CustomModuleUtil.getModuleDetails(module).getApiPluralName());
			entityJSON.put(module, cm_partial);
		}

		if (listInfo == null && module != null &&  module.equals("general")) {
			entityJSON.remove("group");
			entityJSON.remove("marked_group");
		}

		// List requests that ask for dependencies use the batch of ids from initListRendering,
		// while an include asks only for this task's own dependencies.
		if(listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("dependencies"))
		{
			TaskDependencyUtil.addDependencyDetails(apiRequest,(List)apiRequest.getTransientValue("taskIDs"), entityJSON);
		}

		if((apiRequest!=null)&&apiRequest.inputData.isKeyInInclude("dependencies"))
		{
			TaskDependencyUtil.addDependencyDetails(apiRequest,Arrays.asList(entityJSON.getId()), entityJSON);
		}

		if (entityJSON.has("estimated_effort")) {
			JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
			// optLong turns a missing part into 0; for example days 1 and hours 2 with no minutes
			// are passed on as 1, 2, 0.
			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");
			estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days,estimated_hours,estimated_minutes));
		}

		// Pruning runs for single-task output and for lists without explicit required fields.
		if( listInfo == null || listInfo.getRequiredFields() == null ) {
            removeNonAssociatedEntityFields(module, entityJSON);
        }

		if(entityJSON.has("estimated_effort_ms")){
			entityJSON.remove("estimated_effort_ms");
		}

        if(navInfo == null){
            // index is kept only when the task is reached through a parent.
            entityJSON.remove("index");
        }

		if ( SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.requestPolicy.fromClient) {
			if ( "task".equals(apiRequest.entity.getName()) && listInfo != null ) {
				String baseURL = "";
				TaskBean bean = (TaskBean)entityJSON;
				if( !"general".equals(module) )
				{
					Long grandParentId = null;
					if( "milestone".equals(module) )
					{
						// Milestone tasks also pass their project id, because their list URL is
						// nested under the project.
						grandParentId = bean.getReferEntityID("project");
					}
					baseURL = TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(), grandParentId) + "/";
				}
				// General tasks get plain "tasks"; others get the module's task list URL followed
				// by "/tasks".
				entityJSON.put("baseURL", baseURL + "tasks");
			}
			TaskUtil.getInstance().addSummary(entityJSON);
		}

		// site is removed unless the request set isSiteNeeded or comes from the web client.
		if ( apiRequest.getTransientValue("isSiteNeeded") == null && !SDPAPIUtil.fromWebClient(apiRequest) && entityJSON.optJSONObject("site") != null ) {
			entityJSON.remove("site");
		}

		if(listInfo != null && listInfo.getRequiredFields()!=null) {
			// For lists with required fields, actual_end_time is kept only when it was asked for.
			if(!listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")){
				entityJSON.remove("actual_end_time");
			}
		}
	}


	private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON)
    {
        List<String> associatedEntityFields = Arrays.asList("request","problem","change","release","milestone","project");
		for(String field : associatedEntityFields){
			// Example: for "milestone" the milestone and project fields stay and the other four
			// go; for "request" only request stays; for "general" all six are removed.
			if(!field.equals(associatedEntityName) && !("milestone".equals(associatedEntityName) && "project".equals(field))) {
				entityJSON.remove(field);
			}
		}
     }

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception{
		if(AutoCalculationUtil.isAutoClose() || AutoCalculationUtil.isTopBottomPropagation()) {
			super.putInJSONObject(entityJSON, field, value, listInfo);
		}
		else {
			if( "technician".equals(field.getName()) ) {
				// technician simply mirrors the owner object and skips the default handling.
				entityJSON.put(field.getName(),entityJSON.optJSONObject("owner") );
				return;
			}

			NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
			// On non-GET operations under a parent, a field whose name is a prefix of this
			// entity's name is filled from the parent bean.
			if( APIContext.getAPIRequest().operation != EntityOperation.GET && (navInfo != null) && entity.getName().startsWith(field.getName())) {
				EntityBeanObject parentBean = navInfo.getParentBean();
				// A parent bean with at most one key is replaced by a temporary object built from
				// the field's id value before partial data is taken.
				if( parentBean != JSONObject.NULL && parentBean != null && parentBean.length() <= 1){
					parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(), ((Long)value));
				}
				entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean));
				return;
			}
			super.putInJSONObject(entityJSON, field, value, listInfo);
		}
	}
}
