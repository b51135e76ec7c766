/*
 * Concrete modifier item type; all fields and parsing are inherited.
 */
package com.alrotec.models;

public class SiComesWithModifierItem extends SiComesWithModifierItemBase {
}
