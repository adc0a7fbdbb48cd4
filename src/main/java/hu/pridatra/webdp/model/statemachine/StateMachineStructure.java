/*
 * Empty class with no fields or methods.
 */
package hu.pridatra.webdp.model.statemachine;

public class StateMachineStructure {}
