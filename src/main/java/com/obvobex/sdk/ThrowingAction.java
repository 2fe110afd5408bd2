/*
 * Action whose single execute step may fail with an MIBException.
 */
package com.obvobex.sdk;

abstract class ThrowingAction {
    abstract void execute() throws MIBException;
}
