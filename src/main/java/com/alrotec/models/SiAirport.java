/*
 * Concrete airport type that adds no members of its own.
 */
package com.alrotec.models;

public class SiAirport extends SiAirportBase {

}
