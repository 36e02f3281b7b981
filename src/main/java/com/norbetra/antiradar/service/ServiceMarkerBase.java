/*
 * Empty abstract base type with no members, state or behaviour.
 */
package com.norbetra.antiradar.service;

public abstract class ServiceMarkerBase {}
