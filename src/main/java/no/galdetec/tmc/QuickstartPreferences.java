/*
 * Defines two string constants for other code to refer to by name.
 */
package no.galdetec.tmc;

public class QuickstartPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REG_ID = "REGID";
}
