/*
 * Concrete size-map type that adds nothing to SiModifierSizeMapBase.
 */
package com.alrotec.models;

public class SiModifierSizeMap extends SiModifierSizeMapBase {}
