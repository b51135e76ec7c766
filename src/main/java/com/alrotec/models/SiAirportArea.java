/*
 * Concrete airport area type; all its fields and parsing are inherited.
 */
package com.alrotec.models;

public class SiAirportArea extends SiAirportAreaBase {
}
