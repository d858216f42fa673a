/*
 * Declares the native calls a page may make for image uploads, travel receipts, stored login and
 * the interface version.
 */
package no.galdetec.tmc.lib;

/**
 * Calls a page may make on window.TmcAndroidJavascriptInterface.
 */
public interface TmcJavascriptInterface {

    void projectImageUpload(String webText, String webArg);

    void deviationImageUpload(String formNum, String webText, String projectNum);

    void trvlReceiptImageUpload(String trvlHeadId);

    void saveLogin(String username, String password, String sharedKey);

    void deleteLogin();

    int jsInterfaceVersion();
}
