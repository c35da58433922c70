/*
 * Runs v3 API operations against entity definitions and the in-memory DATABASE. The public
 * invokers build an APIRequest and hand it to invoke. invoke installs that request as the current
 * one in APIContext and restores the previous request afterwards, so a nested invoke hands control
 * back to the outer request. ADD and UPDATE merge input over defaults or the stored record and go
 * through save: validate, before-event, write, after-event, render. DELETE fires both events and
 * then removes the row, and GET renders one record or lists the table. Results land in the
 * request's result.er.data.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDPAPIUtil {
    /**
     * The id and operation choose the branch in invoke; listInfo matters only when listing, and
     * policy may be null.
     */
    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, ListInfo listInfo,
            boolean internal, APIRequest.RequestPolicy policy) throws Exception {
        return invoke(new APIRequest(Entity.getByName(entityName), operation, input, policy), id, listInfo);
    }

    /**
     * transientValues must be non-null because forEach is called on it; each entry is set on the
     * request before invoke runs.
     */
    public static APIRequest invokeAddAPI(String entityName, String url, JSONObject input, Map<String, Object> transientValues, Object... options) throws Exception {
        APIRequest apiRequest = new APIRequest(Entity.getByName(entityName), EntityOperation.ADD, input, null);
        transientValues.forEach(apiRequest::setTransientValue);
        return invoke(apiRequest, null, null);
    }

    // A GET returns the rows of the table named by the operation that refer to the entity's record.
    public static APIRequest invokeConvenienceOperation(String entityName, Long id, String url, EntityOperation operation, JSONObject input,
            Long userId, String operationName, Object... options) {
        // The request's entity is the one named by operationName, and entityName only names the
        // reference field used to filter rows.
        APIRequest apiRequest = new APIRequest(Entity.getByName(operationName), operation, input, null);
        apiRequest.result.er.data = DataObject.DATABASE.getRows(operationName, entityName, id).toArray(new JSONObject[0]);
        return apiRequest;
    }

    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        return EntityBeanUtil.getTempObject(entity, id).getPartialJSON();
    }

    public static boolean fromWebClient(APIRequest apiRequest) {
        return apiRequest.requestPolicy.fromWebClient;
    }

    private static NavigationInfo getNavigationInfo(Entity entity, EntityBeanObject bean) {
        Entity parent = entity.getParent();
        // A top-level entity gets null; otherwise the bean's reference field named after the
        // parent gives the id, e.g. a parent named request and a bean field request {id: 1} give
        // NavigationInfo(request, 1).
        return parent == null ? null : new NavigationInfo(parent, bean.getReferEntityID(parent.getName()));
    }

    private static EntityBeanObject render(APIRequest apiRequest, Long id) throws Exception {
        // The bean is fetched by id through EntityBeanUtil and shaped by the entity's transformer
        // with the request's navigation info and no ListInfo.
        EntityBeanObject bean = EntityBeanUtil.getTempObject(apiRequest.entity, id);
        apiRequest.entity.getTransformer().transformEntityJSON(bean, null, null, apiRequest.navigationInfo);
        return bean;
    }

    private static APIRequest invoke(APIRequest apiRequest, Long id, ListInfo listInfo) throws Exception {
        // The outer request is kept so that the finally block can restore it even when an
        // operation throws.
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            Entity entity = apiRequest.entity;
            EntityBeanObject oldBean = id == null ? null : EntityBeanUtil.getTempObject(entity, id);
            apiRequest.navigationInfo = id == null ? null : getNavigationInfo(entity, oldBean);
            if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
                // When no stored record was read, the merge starts from the entity defaults; input
                // keys then overwrite, e.g. stored {a:1,b:2} with input {b:3} gives {a:1,b:3}.
                // inputData must be non-null on this path.
                JSONObject json = oldBean == null ? entity.getDefaults() : new JSONObject(oldBean.toString());
                apiRequest.inputData.keySet().forEach(key -> json.put(key, apiRequest.inputData.get(key)));
                save(apiRequest, oldBean, entity.newBean(json));
            } else if (apiRequest.operation == EntityOperation.DELETE) {
                EntityListener listener = entity.getListener();
                EntityEvent event = new EntityEvent(EventType.DELETE, null, oldBean, apiRequest.navigationInfo);
                listener.beforeDBEvent(event);
                // The after event still sees the record, as it would inside the delete's transaction.
                listener.afterDBEvent(event);
                // The row is removed only after both events return, so a listener that throws
                // leaves the record stored.
                DataObject.DATABASE.removeRow(entity.getTable(), id);
            } else if (id != null) {
                apiRequest.result.er.data = render(apiRequest, id);
            } else {
                // A list with no ListInfo given uses one built from null.
                apiRequest.result.er.data = list(apiRequest, listInfo == null ? new ListInfo(null) : listInfo);
            }
            return apiRequest;
        } finally {
            APIContext.setAPIRequest(previous);
        }
    }

    private static void save(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject bean) throws Exception {
        Entity entity = apiRequest.entity;
        // The event type is found by the operation's name, which works for the ADD and UPDATE
        // operations that reach save.
        EventType type = EventType.valueOf(apiRequest.operation.name());
        EntityListener listener = entity.getListener();
        // Every input key is added to the bean's tracked keys before validation and events run.
        bean.getTrackedJSONKeys().addAll(apiRequest.inputData.keySet());
        // Navigation is recomputed from the new bean, so an update that changes the parent
        // reference navigates by the new value.
        apiRequest.navigationInfo = getNavigationInfo(entity, bean);
        entity.getValidator().validateAndPreProcess(oldBean, bean);
        EntityEvent event = new EntityEvent(type, bean, oldBean, apiRequest.navigationInfo);
        listener.beforeDBEvent(event);
        if (type == EventType.ADD) {
            // A new record's id is taken only after validation and the before-event have
            // succeeded; an update keeps the id copied from the stored record.
            bean.put("id", DataObject.DATABASE.nextId(entity.getTable()));
        }
        // The row is parsed anew from the bean's text, so later changes to the bean object do not
        // reach the stored row.
        DataObject.DATABASE.addRow(entity.getTable(), new JSONObject(bean.toString()));
        listener.afterDBEvent(event);
        // The response is rendered by id after the after-event, not from the bean in hand.
        apiRequest.result.er.data = render(apiRequest, bean.getId());
    }

    private static JSONObject[] list(APIRequest apiRequest, ListInfo listInfo) throws Exception {
        Entity entity = apiRequest.entity;
        List<JSONObject> rows = DataObject.DATABASE.getRows(entity.getTable());
        Map<Long, Object[]> resultObj = new LinkedHashMap<>();
        // resultObj maps each row id to a one-element array holding the row, in table order, so
        // initListRendering sees every row before any bean is transformed.
        rows.forEach(row -> resultObj.put(row.getLong("id"), new Object[] {row}));
        DefaultEntityTransformer transformer = entity.getTransformer();
        transformer.initListRendering(apiRequest, resultObj);
        JSONObject[] result = new JSONObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            EntityBeanObject bean = entity.newBean(rows.get(i));
            bean.setPartialObject(true);
            transformer.transformEntityJSON(bean, listInfo, null, getNavigationInfo(entity, bean));
            // Each bean starts partial; if the transformer leaves it partial, only its partial
            // JSON is returned, otherwise the whole bean is returned.
            result[i] = bean.isPartialObject() ? bean.getPartialJSON() : bean;
        }
        return result;
    }
}
