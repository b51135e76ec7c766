/*
 * Concrete loyalty attribute; its fields and JSON parsing come from SiLoyaltyAttributeBase.
 */
package com.alrotec.models;

public class SiLoyaltyAttribute extends SiLoyaltyAttributeBase {

}
