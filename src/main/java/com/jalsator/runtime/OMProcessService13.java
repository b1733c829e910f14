package com.jalsator.runtime;

/**
 * One of the numbered service slots; the helper binds it by the name JALSATOR_PROCESSSERVICE_ID plus
 * slot number 13.
 */
public class OMProcessService13 extends OMProcessService {}
