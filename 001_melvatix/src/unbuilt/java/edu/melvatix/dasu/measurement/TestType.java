/*
 * Test kinds that a TestTask can name.
 */
package edu.melvatix.dasu.measurement;

public enum TestType {
  AZUREUS_UPNP, AZUREUS_UL, AZUREUS_DL, AZUREUS_UL_ENCRYPTION, AZUREUS_DL_ENCRYPTION, FORCE_SEEDING_THROUGH_PORT;
}
