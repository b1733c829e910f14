package com.jalsator.runtime;

/**
 * One of the numbered service slots; the helper binds it by the name JALSATOR_PROCESSSERVICE_ID plus
 * slot number 17.
 */
public class OMProcessService17 extends OMProcessService {}
