/*
 * Describes one add, update or delete passed to an EntityListener: the event type, the bean after
 * the change, the earlier bean, and the navigation parent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class EntityEvent {
    /**
     * Both bean fields are public, so a listener can replace them.
     */
    public EntityBeanObject new_beanobj;
    public EntityBeanObject old_ro_beanobj;
    private final EventType type;
    private final NavigationInfo navigationInfo;

    public EntityEvent(EventType type, EntityBeanObject newBean, EntityBeanObject oldBean, NavigationInfo navigationInfo) {
        this.type = type;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
        this.navigationInfo = navigationInfo;
    }

    public EventType getType() {
        return type;
    }

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }
}
