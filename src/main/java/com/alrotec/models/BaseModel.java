/*
 * Empty base class with no fields or behaviour of its own.
 */
package com.alrotec.models;

public class BaseModel {
}
