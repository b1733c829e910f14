/*
 * Same behaviour as OMProcessService, under a distinct class name; every callback is inherited.
 */
package com.jalsator.runtime;

public class OMProcessService11 extends OMProcessService {
    public OMProcessService11() {}
}
