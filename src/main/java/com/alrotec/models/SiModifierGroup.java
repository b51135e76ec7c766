/*
 * Concrete modifier-group type that adds nothing to SiModifierGroupBase.
 */
package com.alrotec.models;

public class SiModifierGroup extends SiModifierGroupBase {}
