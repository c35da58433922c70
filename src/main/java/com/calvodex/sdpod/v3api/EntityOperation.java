/*
 * The four operations an API call can ask of an entity; APIExample maps operation names to them in
 * upper case.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    ADD, UPDATE, DELETE, GET
}
