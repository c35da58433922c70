/*
 * The kinds of entity change an EntityEvent reports; unlike EntityOperation, it has no GET.
 */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
    ADD, UPDATE, DELETE
}
