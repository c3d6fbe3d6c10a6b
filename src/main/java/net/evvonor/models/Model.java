/*
 * Empty abstract base for the model classes; declares no members.
 */
package net.evvonor.models;

public abstract class Model {}
